/*
 * Lets a user request a password reset by email. A click on the next button checks that the
 * trimmed address is non-empty and a valid email address. SendInviteMail then posts it to the
 * server through HttpRestHelper while a sending message is shown. When the task completes, a
 * notice dialog appears, and its OK button closes the page. The screen loads no data through the
 * DataLoadableActivity query path, so queryData and refreshToView do nothing.
 */
package com.renvovan.rainbowchat.logic.register;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

public class ForgetPassWordActivity extends DataLoadableActivity
{
    private EditText emailEditText = null;
    private Button nextButton = null;
    
    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        this.customeTitleBarResId = R.id.forget_password_title_bar;
        
        // 初始化视图
        setContentView(R.layout.forget_password);
        
        emailEditText = (EditText)findViewById(R.id.forget_password_edit_text);
        nextButton = (Button)findViewById(R.id.forget_password_next_btn);
        
        this.setTitle(R.string.forget_password_title);
        super.initViews(savedInstanceState);
    }
    
    @Override
    protected void initListeners()
    {
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // 邮件地址不得为空字符串
                if (String.valueOf(emailEditText.getText()).trim().length() <= 0)
                {
                    // Checks run in order and stop at the first failure. For input "  " the
                    // trimmed length is 0, so the empty-address error shows instead of the format
                    // error.
                    emailEditText.setError($$(R.string.forget_password_mail_address));
                }
                // 邮件地址须合法
                else if(!ToolKits.isEmail(String.valueOf(emailEditText.getText()).trim()))
                {
                    emailEditText.setError($$(R.string.forget_password_mail_address_invalid));
                }
                else
                {
                    // Only input that passes both checks reaches the server.
                    new SendInviteMail().execute();
                }
            }
        });
    }

    @Override
    protected DataFromServer queryData(String... params)
    {
        return null;
    }

    @Override
    protected void refreshToView(Object data)
    {

    }
    
    private class SendInviteMail extends DataLoadingAsyncTask<String, Integer, DataFromServer>
    {
        public SendInviteMail()
        {
            super(ForgetPassWordActivity.this, $$(R.string.general_send));
        }
    	
        @Override
        protected DataFromServer doInBackground(String... params)
        {
        	// The field is read and trimmed again here, so the address sent is whatever is on
        	// screen when the task runs.
        	return HttpRestHelper.submitForgotPasswordToServer(String.valueOf(emailEditText.getText()).trim());
        }
         
        /**
         * The same notice is shown whatever result holds, and the page finishes only when the user
         * taps OK.
         */
        @Override
        protected void onPostExecuteImpl(Object result)
        {
            // 显示密码发送结果对话框
        	new AlertDialog.Builder(ForgetPassWordActivity.this)
    		.setTitle(R.string.general_tip)
    		.setMessage(R.string.forget_password_send_request_message)
    		.setNegativeButton(R.string.general_ok, new DialogInterface.OnClickListener()
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int whichButton)
    			{
    				ForgetPassWordActivity.this.finish();
    			}
    		}).show();
        }
    }
}
