/*
 * Collects the registration form, checks it in fireSave, and then sends it on. When SMS codes are
 * switched on in MyApplication.serviceSetting it goes to PhoneActivity first; otherwise
 * RegisterSubmitAsyncTask sends it to the server. A server reply with a real new uid opens the
 * success page and starts the avatar upload for that uid. registerData holds the last form
 * snapshot, which onActivityResult reads when request code 3 returns RESULT_OK to give the caller
 * a login intent. The invite field and avatar are shown or hidden by serviceSetting flags.
 */
package com.renvovan.rainbowchat.logic.register;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.normerex.LanUtil;
import com.normerex.ToastMessage;
import com.normerex.activity.PhoneActivity;
import com.normerex.network.ErrorCode;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarWrapper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.UserRegister;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

public class RegisterActivity extends DataLoadableActivity {

    private static final int TAKE_BIG_PICTURE = 991;
    private static final int CROP_BIG_PICTURE = 993;
    private static final int CHOOSE_BIG_PICTURE2 = 996;

    private TextView txtNickname = null;
    private TextView txtEmail = null;
    private TextView txtPassword = null;
    private TextView txtConformPassword = null;
    private ImageView ivHead = null;
    private EditText etInvite = null;
    private RadioButton cbMan = null;
    private RadioButton cbWomen = null;
    private CheckBox cbAgreeLisence = null;
    private Button btnLookCaluse = null;
    private View btnSubmit = null;
    private TextView btnCancel = null;
    private AvatarWrapper avatarWrapper = null;
    /**
     * Set in fireSave and again in doInBackground. It must be non-null by the time request code 3
     * comes back, because onActivityResult reads it then.
     */
    private UserRegister registerData = null;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        this.customeTitleBarResId = R.id.register_form_titleBar;

        // 初始化视图
        setContentView(R.layout.register_form);

        // 设置页标题
        this.setTitle(R.string.register_form_title);
        // No initial load is needed; queryData returns null in any case.
        this.setLoadDataOnCreate(false);

        txtNickname = (TextView) this.findViewById(R.id.resigter_form_nicknameEdit);
        txtEmail = (TextView) this.findViewById(R.id.register_form_emailEdit);
        txtPassword = (TextView) this.findViewById(R.id.register_form_passwordEdit);
        etInvite=(EditText)this.findViewById(R.id.etInvite);
        cbMan = (RadioButton) this.findViewById(R.id.register_form_manCb);
        cbWomen = (RadioButton) this.findViewById(R.id.register_form_womanCb);
        cbAgreeLisence = (CheckBox) this.findViewById(R.id.register_form_agreeLisenseCb);
        btnLookCaluse = (Button) this.findViewById(R.id.register_form_to_clause);
        btnSubmit = this.findViewById(R.id.register_form_submitBtn);
        ivHead = (ImageView)findViewById(com.qingliao20240715.app.R.id.ivHead);
        // 设置按钮的背景色
        LanUtil.setGradientColor(btnCancel = (TextView) this.findViewById(R.id.register_form_cancelBtn), 0xff29a5c9, 0xff3953fc);
        // The invite field is visible only when getInvalid_state() is 1. getFormData still reads
        // it when it is hidden.
        findViewById(R.id.etInvite).setVisibility(MyApplication.serviceSetting.getInvalid_state()==1?View.VISIBLE:View.GONE);
        // The avatar is required only while this view is visible. fireSave checks ivHead's tag,
        // where the chosen bitmap is kept.
        ivHead.setVisibility(MyApplication.serviceSetting.getRegister_state()==1? View.VISIBLE:View.GONE);
        // AvatarWrapper is given ivHead and receives the picker results that onActivityResult
        // routes to it.
        avatarWrapper = new AvatarWrapper(this, ivHead);
    }

    @Override
    protected void initListeners() {
        btnLookCaluse.setOnClickListener(view -> {
                // Simplified-Chinese locales get the Chinese agreement page; all others get the
                // English one.
                String URL = ToolKits.isChinese_SimplifiedChinese() ? Const.RBCHAT_REGISTER_AGREEMENT_CN_URL : Const.RBCHAT_REGISTER_AGREEMENT_EN_URL;
                startActivity(IntentFactory.createCommonWebActivity2Intent(this, URL, $$(R.string.register_form_view_look_caluse_simple), true));
       });

        btnSubmit.setOnClickListener((s)-> fireSave() );

        btnCancel.setOnClickListener((s)->{ finish(); });
    }

    public static boolean checkEmail(String email){
        return email.matches("^[a-z0-9A-Z]+$");
    }

    public UserRegister getFormData() {
        UserRegister registerData = new UserRegister();
        registerData.setNickname(String.valueOf(txtNickname.getText()));
        // The account is lowercased here, so "Abc123" passes fireSave's check and is sent as
        // "abc123".
        registerData.setUser_mail(String.valueOf(txtEmail.getText()).toLowerCase());
        registerData.setUser_psw(String.valueOf(txtPassword.getText()));
        // Sex is "1" when the man button is checked and "0" otherwise, including when neither
        // button is checked.
        registerData.setUser_sex((cbMan.isChecked()) ? "1":"0");
        registerData.setInvalid(etInvite.getText().toString()
        );
        return registerData;
    }

    private void fireSave() {
        // 用户昵称不得为空字符串
        if (String.valueOf(txtNickname.getText()).trim().length() <= 0) {
            // A nickname error returns at once. The later checks form an else-if chain, so only
            // the first failing field gets an error.
            txtNickname.setError($$(R.string.register_form_valid_nick_name));
            return;
        }
        //检验账号：去掉空格后须为6-18位，且至少含一个数字和一个小写字母
        txtEmail.setText(txtEmail.getText().toString().replaceAll(" ", ""));
        // After spaces are removed, the account must be 6 to 18 characters with at least one digit
        // and one lowercase letter. "ab 12 34" becomes "ab1234" and passes; "ABC123" fails because
        // this check runs before getFormData lowercases it.
        if (!txtEmail.getText().toString().trim().matches("^(?=.*\\d)(?=.*[a-z]).{6,18}$")) {
            txtEmail.setError($$(R.string.register_form_valid_mail));
        } else if (ivHead.getVisibility() == View.VISIBLE && ivHead.getTag() == null){
            ToastMessage.show(getString(R.string.head_empty));
        }
        // 用户密码不得为空字符串
        else if (String.valueOf(txtPassword.getText()).trim().length() <= 0) {
            // The password only has to be non-blank; no length or match check is made.
            txtPassword.setError($$(R.string.register_form_valid_psw));
        }
        //检测用户有没有勾选协议
        else if (!cbAgreeLisence.isChecked()) {
            cbAgreeLisence.setError($$(R.string.register_form_valid_agree_role));
        }
        // 验证码方式
        else{
            // Captured here so onActivityResult can build the login intent on the SMS path too,
            // where the submit task never runs.
            registerData = getFormData();
            if(MyApplication.serviceSetting.is_sms_code()==1) {
                // PhoneActivity gets its own fresh snapshot of the form.
                startActivityForResult(PhoneActivity.Companion.getIntent(this, getFormData()), 3);
            } else
            new RegisterSubmitAsyncTask().execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 is used for both PhoneActivity and the success page. On RESULT_OK the caller then
        // gets a login intent with the account and password. Other codes go to the avatar picker.
        if (requestCode == 3){
            if (resultCode == RESULT_OK){
                setResult(RESULT_OK, IntentFactory.createLoginIntent(this,  registerData.getUser_mail(),registerData.getUser_psw()));
                finish();
            }
        } else {
            avatarWrapper.onParantActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected DataFromServer queryData(String... params) {
        return null;
    }

    @Override
    protected void refreshToView(Object data) {

    }

    protected class RegisterSubmitAsyncTask extends DataLoadingAsyncTask2<String, Integer, DataFromServer> {
        public RegisterSubmitAsyncTask() {
            super(RegisterActivity.this, $$(R.string.general_submitting));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled while the request runs, so repeat taps cannot send a second registration;
            // onPostExecute enables it again.
            btnSubmit.setEnabled(false);
        }

        @Override
        protected DataFromServer doInBackground(String... params) {
            // Re-read from the form, so the stored snapshot matches what is sent.
            registerData = RegisterActivity.this.getFormData();
            return HttpRestHelper.submitRegisterToServer(registerData);
        }

        @Override
        protected void onPostExecute(DataFromServer dataFromServer) {
            super.onPostExecute(dataFromServer);
            btnSubmit.setEnabled(true);
        }

        @Override
        protected void onPostExecuteImpl(Object result) {
            // result is read as a JSON string. A new_uid of "0" means the account already exists,
            // and any other non-empty new_uid is success. A failed parse, or a missing or empty
            // new_uid, falls through to the error dialog. That dialog shows the description for
            // the reply's "code" field, or the general failure text.
            final JSONObject dataObj = JSONObject.parseObject((String) result);
            if (dataObj != null) {
                String new_uid = dataObj.getString("new_uid");
                // ** 如果uid有效（注册成功）
                if (!CommonUtils.isStringEmpty(new_uid)) {
                    if (new_uid.equals("0")) {
                        // 弹出错误提示对话框
                        new AlertDialog.Builder(RegisterActivity.this).setTitle(R.string.general_error)
                                .setMessage(R.string.register_form_error_mail_exist).setPositiveButton(R.string.general_ok, null)
                                .setNegativeButton(R.string.general_cancel, null).show();
                    } else {
                        //注册成功
                        registerData.setUser_uid(txtEmail.getText().toString());
                        // The success page is opened with request code 3, so its RESULT_OK also
                        // returns the login intent to this page's caller.
                        Intent intent = IntentFactory.createRegisterSuccessIntent(RegisterActivity.this, registerData);
                        startActivityForResult(intent, 3);
                        // The upload uses the new uid and the bitmap kept in ivHead's tag, which
                        // is null if no avatar was picked.
                        avatarWrapper.processAvatarUpload(new_uid, (Bitmap) ivHead.getTag());
                    }
                    return;
                }
            }
            // 弹出错误提示对话框
            new AlertDialog.Builder(RegisterActivity.this).setTitle(R.string.general_error)
                    .setMessage(dataObj == null ? $$(R.string.general_faild) : ErrorCode.Companion.getErrorDesc(Integer.parseInt(dataObj.getString("code"))))
                    .setPositiveButton(R.string.general_ok, null).setNegativeButton(R.string.general_cancel, null).show();
        }
    }
}
