/*
 * Shows the new account's UID and email after registration, then hands back a login intent as this
 * screen's result. The account data is parsed from the launching intent into u, and initViews and
 * the button handler both read it, so the data step must run before them. The single button sets
 * the result and closes the screen.
 */
package com.renvovan.rainbowchat.logic.register;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.UserRegister;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 用户注册成功后的新用户UID、EMAIL等信息列表页面。
 */
public class RegisterSuccessActivity extends ActivityRoot {

    // 显示用户UID的文本控件
    private TextView uidTextView;
    // 显示用户EMAIL等的文本控件
    private TextView mailTextView;
    
    // UID和EMAIL等
    private UserRegister u;

    // 当前及唯一的操作按钮：马上去登陆按钮
    private Button goButton;

    @Override
    protected void initDataFromIntent() {
        u = IntentFactory.parseRegisterSuccessIntent(getIntent());
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.register_success);	

        uidTextView = findViewById(R.id.register_sucess_uid_text);
        mailTextView = findViewById(R.id.register_sucess_email_text);
        
        // When the intent held no registration data, u is null and both text views keep whatever
        // text the layout gives them.
        if(u != null) {
        	uidTextView.setText(u.getUser_uid());
        	mailTextView.setText(u.getUser_mail());
        }
        
        // 在唯一的按钮事件里跳入登陆页面，为了避免回退到上一页，这里关闭本Activity
        goButton = findViewById(R.id.register_success_go_btn);
    }

    @Override
    protected void initListeners() {
        goButton.setOnClickListener(
             v ->{
                 // 返回带上登陆的uid和密码
                 // 返回码为RESULT_OK说明是一次操作
                 setResult(RESULT_OK
                         , u == null ? IntentFactory.createLoginIntent(this) : IntentFactory.createLoginIntent(this, u.getUser_uid(), u.getUser_psw()));
                 // Finishing right after setting the result hands the result back and removes this
                 // page from the back stack.
                 finish();
             }
		);
    }
}
