/*
 * Runs the login screen and holds static logout and exit routines that other screens can call. The
 * form is pre-filled from saved credentials or from the registration screen's result. A tap then
 * starts an asynchronous login task, either with the entered name and password or as a visitor.
 * Each login path passes an Observer that hands control to LoginHelper.afterLoginIMServerSucess.
 * Logout tells the HTTP and IM servers when connected, then releases the IM SDK and closes
 * activities or the whole app.
 */
package com.renvovan.rainbowchat.logic.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.android.AppManager;
import com.selsatec.android.widget.Action;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.android.x.XToolKits;
import com.selsatec.framework.dto.LoginInfo2;
import com.selsatec.framework.dto.LogoutInfo;
import com.normerex.LanUtil;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rainbowchat.logic.main.loginimpl.LoginInfoToSave;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

public class LoginActivity extends ActivityRoot
{
	public static final String TAG = "LoginActivity";

	/**
	 * The view fields are bound in initViews and read by initAutoLogin, doLogin and
	 * onActivityResult, so they must be bound before those run.
	 */
	private TextView txtUid = null;
	private TextView txtLoginPsw = null;
	private CheckBox cbSaveDefaultLoginName = null;
	private View btnSubmit = null;
	private Button btnRegister = null;
	private View btnForgot = null;  // 忘记密码

	private View loginBg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, ahead of the base class's own setup.
		XToolKits.setStatusBarTranslucent(this, true);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init(Bundle savedInstanceState)
	{
		super.init(savedInstanceState);

		// initAutoLogin reads txtUid and txtLoginPsw, so the views must already be bound when this
		// runs.
		initAutoLogin();
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.login_form);
		this.txtUid = (TextView) this.findViewById(R.id.login_form_uidEdit);
		this.txtLoginPsw = (TextView)this.findViewById(R.id.login_form_passwordEdit);
		this.cbSaveDefaultLoginName = (CheckBox) this.findViewById(R.id.login_form_rememberPswCb);
		this.btnSubmit = this.findViewById(R.id.login_form_submigBtn);
		this.btnForgot = this.findViewById(R.id.login_form_forgotPswBtn);
		loginBg = findViewById(R.id.login_form_bg);
		TextView manager = findViewById(R.id.tvManager);
		// With no service settings, the support link's visibility and the visitor button keep
		// their layout defaults.
		if (MyApplication.serviceSetting != null) {
			manager.setVisibility(LanUtil.isNullOrEmpty(MyApplication.serviceSetting.getCustomer()) ? View.GONE : View.VISIBLE);
			manager.setText(MyApplication.serviceSetting.getCustomer());
			// Only a landfall state of exactly 1 shows the visitor button; any other value hides
			// it.
			findViewById(R.id.btnVisitor).setVisibility(MyApplication.serviceSetting.getLandfall_state() == 1 ? View.VISIBLE : View.GONE);
		}
		manager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Any exception, such as a missing setting, a missing link or no app able to open
				// it, is swallowed, so the tap simply does nothing.
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(MyApplication.serviceSetting.getCustomer_link()));
					startActivity(intent);
				} catch (Exception ignored) {
				}
			}
		});
		TextView tvVersion = findViewById(R.id.tvVersion);
		tvVersion.setText("Version " + LoginHelper.getAPKVersionName());
		setTitle(getText(R.string.app_name));
		startBgAnimation();
	}

	@Override
	protected void initListeners()
	{
		this.btnSubmit.setOnClickListener((v)-> doLogin());
		findViewById(R.id.btnVisitor).setOnClickListener((v) -> visitorLogin());

		// The result comes back through onActivityResult under REQUEST_CODE_FOR_REGISTER.
		this.findViewById(R.id.login_form_registerBtn).setOnClickListener((v)-> startActivityForResult(IntentFactory.createRegisterIntent(self()), LoginActivity.this.REQUEST_CODE_FOR_REGISTER));

		this.btnForgot.setOnClickListener((v)-> startActivity(new Intent(LoginActivity.this, com.normerex.network.ForgetActivity.class)));
	}

	/**
	 * 尝试自动填充用户上次登录输入的登录名和密码，方便用户重连时不用再重新手动输入密码的麻烦
	 */
	protected void initAutoLogin()
	{
		// 仅在登录名输入框为空时才用保存的登录名和密码填充，避免覆盖已填入的内容（如从注册界面返回时）
		if(this.txtUid.getText().length() <= 0) {
			// Returns null when nothing was saved, and the form is then left empty.
			LoginInfoToSave defaultLoginName = PreferencesToolkits.getDefaultLoginName(this);
			if (defaultLoginName != null) {
				this.txtUid.setText(defaultLoginName.getLoginName());
				this.txtLoginPsw.setText(defaultLoginName.getLoginPsw());
				//如果自动填充的密码不是空的，则光标自动定位到密码输入框去，方便用户后续直接输入密码登陆
				if (this.txtLoginPsw.length() > 0) {
					this.txtLoginPsw.requestFocus();
					((EditText) this.txtLoginPsw).setSelection(this.txtLoginPsw.length());
				}
			}
		}
	}

	private void doLogin()
	{
		// The login name is trimmed before the check, so a name of only spaces counts as empty.
		boolean validateWork = String.valueOf(this.txtUid.getText()).trim().length() > 0;
		if (!validateWork)
		{
			this.txtUid.setError(this.$$(R.string.login_form_validate_login_name_empty));
		}
		else if (this.txtLoginPsw.getText().length() > 0)
		{
			// The name is trimmed and lowercased, so " Alice " is sent as "alice"; the password is
			// only trimmed, and case is kept.
			String uid = String.valueOf(this.txtUid.getText()).trim().toLowerCase();
			String psw = String.valueOf(this.txtLoginPsw.getText()).trim();
			// Handed to the login task; when that task notifies it, post-login handling runs with
			// this activity.
			Observer o =new Observer() {
				public void update(Observable observable, Object data) {
					LoginHelper.afterLoginIMServerSucess(self());
				}
			};
			LoginInfo2 info = LoginHelper.constructLoginInfo(this, uid, psw);
			// Passes whether the remember box is checked along with the constructed login info.
			new LoginHelper.Login$CheckUpdateAsyc(this, info, cbSaveDefaultLoginName.isChecked(), null, o).execute();
		} else
		{
			// The only password check is that it is not empty; no minimum length is enforced here.
			this.txtLoginPsw.setError(this.$$(R.string.login_form_validate_login_psw_length_less_six));
		}
	}


	private void visitorLogin() {
		Observer o = new Observer() {
			public void update(Observable observable, Object data) {
				LoginHelper.afterLoginIMServerSucess(self());
			}
		};
		// A visitor login needs no form input: it passes an empty string and the same post-login
		// observer.
		new LoginHelper.visitorLogin(this, "", o).execute();
	}


	private void startBgAnimation() {
		Animation translateAnim = AnimationUtils.loadAnimation(self(), R.anim.login_bg_translate_anim);
		loginBg.startAnimation(translateAnim);
	}

	/**
	 * 为使本界面能实现后退键退出掉App应用的目的，特重写退后处理逻辑。
	 *
	 * @see android.app.Activity#onBackPressed()
	 * @see LoginActivity#doLogout(android.app.Activity, boolean, Observer)
	 */
	@Override
	public void onBackPressed()
	{
		// 执行真正的退出账号处理逻辑
		doLogout(this, true, null);
	}

	/**
	 * 接收注册界面返回的结果：注册成功时将返回的登录名和密码填入登录表单。
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @see LoginActivity#REQUEST_CODE_FOR_REGISTER
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 注册页面返回的结果
		if (requestCode == this.REQUEST_CODE_FOR_REGISTER)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Index 0 holds the login name and index 1 the password.
				ArrayList<String> resultData = IntentFactory.parseLoginFormIntent(data);
				txtUid.setText(resultData.get(0));
				txtLoginPsw.setText(resultData.get(1));
			}
		}
	}

	// 打开注册界面时使用的请求码
	public static final int REQUEST_CODE_FOR_REGISTER = 3;


	public static void doLogout(Activity activity, boolean exitApp, Observer o) {
		// Delegates with a null Action.
		doLogout(activity, null, exitApp, o);
	}

	/*
		登出
	 */
	public static void doLogout(final Activity activity, Action noThingTodo, final boolean exitApp, final Observer outerO) {
		// Nothing happens until the user confirms; Cancel just closes the dialog, and OK runs the
		// full logout.
		new AlertDialog.Builder(activity)
				.setTitle(activity.getResources().getString(R.string.general_are_u_sure))
				.setMessage(activity.getResources().getString(R.string.login_form_exit_app_tip))
				.setPositiveButton(activity.getResources().getString(R.string.general_ok),
						(dialog, which) -> doLogoutNoConfirm(activity, exitApp,outerO))
				.setNegativeButton(activity.getResources().getString(R.string.general_cancel), null).show();
	}

	/*
		不需要确认的登出
	 */
	public static void doLogoutNoConfirm(final Context context, final boolean exitApp, final Observer outerO) {
		// 已连接服务端时，先向服务端提交注销信息
		if(ClientCoreSDK.getInstance().isConnectedToServer()){
			// The HTTP logout is fire-and-forget on a background thread. The IM logout below does
			// not wait for it.
			new AsyncTask<Object, Integer, Object>() {
				@Override
				protected Object doInBackground(Object... objects) {
					// If no local user is known, no logout request is sent.
					RosterElementEntity le = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
					if(le != null){
						LogoutInfo logoutInfo = new LogoutInfo();
						logoutInfo.setUid(le.getUser_uid());
						// Fixed device and OS values are sent; only the uid depends on the user.
						logoutInfo.setDeviceInfo("just in android!");
						logoutInfo.setOsType("0");
						
						HttpRestHelper.submitLogoutToServer(logoutInfo);
					}
					return null;
				}
			}.execute();
		}

		// Wraps the exit so it always happens before the caller's observer is notified; both
		// receive null arguments.
		Observer oo = (observable, data) -> {
			LoginActivity.systemExit(context, exitApp);
			if(outerO != null)
				outerO.update(null, null);
		};

		// Connectivity is checked again here rather than reusing the first result.
		if(ClientCoreSDK.getInstance().isConnectedToServer())
		{
			// oo is handed to the IM logout rather than run here.
			IMClientManager.doLogoutIMServer(context, oo);
		}
		else
		{
			// When not connected, the SDK is released directly. A failure is only logged, so exit
			// and the callback still happen right away on this thread.
			try {
				MyApplication.getInstance2().getIMClientManager().releaseMobileIMSDK();
			} catch (Exception e) {
				Log.e(TAG, "错误发生于logoutMobileIMSDK:!isConnectedToServer:releaseMobileIMSDK()时："+e.getMessage(), e);
			}
			oo.update(null, null);
		}

		// 清空大文件下载管理器
		MyApplication.getInstance2().getIMClientManager().getBigFileDownloadManager().clear();
	}

	/**
	 * 关闭App的处理.
	 */
	public static void systemExit(Context context, boolean exitApp) {
		// 清除全部未读提示
		NotificationPromptHelper.cancalAllNotification(context);
		// When exitApp is true, the whole app is shut down; otherwise only activities are
		// finished, and any failure there is logged as a warning.
		if(exitApp) {
			// 关闭全局的所有Activity并退出系统
			AppManager.getAppManager().AppExit(context);
		}else{
			try {
				AppManager.getAppManager().finishAllActivity();
			} catch (Exception e) {
				Log.w(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Left empty, so this screen configures no dark status bar text.
	 */
	@Override
	protected void configStatusBarTextColorDark() {
		// 不需要
	}
}
