/*
 * Performs the two-stage login: an HTTP login, then a long-connection login to the IM server. It
 * also reads the installed version at class load. Two async tasks handle the HTTP part:
 * visitorLogin takes a user name, and Login$CheckUpdateAsyc takes full LoginInfo2 credentials and
 * also checks the server for a newer APK. On a successful HTTP login, each task stores the token,
 * posts a user-info request, records the local user and calls doLoginIMServer. doLoginIMServer
 * sends the IM login and registers a timeout observer and a result observer. On IM success the
 * caller's observer runs; afterLoginIMServerSucess then opens the portal, logs into the
 * audio/video provider and finishes the activity.
 */
package com.renvovan.rainbowchat.logic.main.loginimpl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.AutoUpdateDaemon;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.selsatec.framework.dto.LoginInfo2;
import com.google.gson.Gson;
import com.normerex.BaseViewModel;
import com.normerex.network.ErrorCode;
import com.normerex.network.HttpClient;
import com.normerex.network.bean.User;
import com.normerex.network.request.BaseRequest;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.common.dto.AutoUpdateInfoFromServer;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VVP2PProvider;
import com.renvovan.rainbowchat.logic.chat_root.model.BusinessIntelligence;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.x52im.mobileimsdk.android.core.LocalDataSender;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

public class LoginHelper
{
	public static final String TAG = "LoginHelper";
	
	/**
	 * These stay at 0 and "" when the application instance is not yet available or the package
	 * lookup fails.
	 */
	private static int versionCode = 0;			// 程序版本号
	private static String versionName = "";		// 程序版本名

	// 程序类加载完成后的初始化
	// 初始化程序版本信息相关变量
	static
	{
		initProgrammVersion();
	}
	
	/** 读取APP更新相关的信息，用于和服务器上的APP数据作对比 */
	private static void initProgrammVersion()
	{
		try
		{
			// The static block runs when the class is first used; a null application instance
			// there leaves the version fields at their defaults.
			Context context = MyApplication.getInstance2();
			if (context != null)
			{
				PackageManager pm = context.getPackageManager();
				PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
				versionCode = info.versionCode;
				versionName = info.versionName;

			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.d(TAG, "读程序版本信息时出错," + e.getMessage(), e);
		}
	}


	public static int getAPKVersionCode() {
		return versionCode;
	}

	public static String getAPKVersionName() {
		return versionName;
	}
	
	/**
	 * 开始实施IMServer的登陆操作：如果指令已成功送出，则设置登陆超时及登陆结果的处理，否则显示相应的错误提示信息。
	 *
	 * @param loginUserId 登陆用户的uid
	 * @param loginToken 登陆token
	 * @param afterLoginIMServerSucessObs socket通信成功后要触发的动作
	 */
	public static void doLoginIMServer(final Activity parentActivity, final String loginUserId, String loginToken, final Observer afterLoginIMServerSucessObs)
	{
		// Each call builds a new PLoginInfo and a new send task, so the retry button can call this
		// method again with the same arguments.
		PLoginInfo user = new PLoginInfo(loginUserId, loginToken);
		
		new LocalDataSender.SendLoginDataAsync(user)
		{
		    private String $$(int paramInt)
		    {
		        return parentActivity.getResources().getString(paramInt);
		    }

			@Override
			protected void fireAfterSendLogin(int code)
			{
				// A code of 0 means the login command was sent. The outcome arrives later through
				// the observers registered below; any other code ends the attempt here.
				if(code == 0)
				{
					// 登陆IM服务器超时后的处理
					Observer timeoutObs = new Observer()
					{
						@Override
						public void update(Observable o, Object arg)
						{
							// 执行到此方法时，意味着IM的登录失败或超时
							new AlertDialog.Builder(parentActivity)
								.setCancelable(false)
								.setTitle($$(R.string.login_form_connect_to_chatserver_timeout_title))
								.setMessage($$(R.string.login_form_connect_to_chatserver_timeout_content))
								.setPositiveButton($$(R.string.login_form_connect_to_chatserver_timeout_retry), new DialogInterface.OnClickListener()
						         { public void onClick(DialogInterface dialog, int whichButton)
					             {
					            	 doLoginIMServer(parentActivity, loginUserId, loginToken, afterLoginIMServerSucessObs);
					             }
								})
								.setNegativeButton($$(R.string.general_cancel), new DialogInterface.OnClickListener()
						        { public void onClick(DialogInterface dialog, int whichButton)
					            {
					            	OnLoginIMServerDialogProgress.getInstance(parentActivity).showProgressDialogForPairing(false);
					            }
								})
								.show();
						}
					};
					// 当登陆IM服务器成功后要干的活
					Observer loginOkForLaunchObserver = new Observer()
					{
						public void update(Observable o, Object arg)
						{
							OnLoginIMServerDialogProgress.getInstance(parentActivity).showProgressDialogForPairing(false);
							
							// 处理登陆IM服务器的结果
							int code = ((Integer) arg).intValue();
							
							// 成功登陆
							if(code == 0)
							{
								if(afterLoginIMServerSucessObs != null)
									afterLoginIMServerSucessObs.update(null, null);
							}
							// 处理登陆失败的情况
							else
							{
								// 显示socket握手失败的对话框
								new AlertDialog.Builder(parentActivity)
									.setCancelable(false)
									.setTitle(R.string.general_error)
									.setMessage("Connected to chat server failure("+code+")")
									.setPositiveButton(R.string.general_ok, null)
									.show();
							}
						}
					};
					// Both observers are installed only after the command was sent, so a send
					// failure leaves neither in place.
					OnLoginIMServerDialogProgress.getInstance(parentActivity).setObsrver(timeoutObs);
					MyApplication.getInstance(parentActivity).getIMClientManager().getBaseEventListener().setLoginOkForLaunchObserver(loginOkForLaunchObserver);
					Log.d(TAG, "登陆IM长连接服务器的指令已成功发出！");
				}
				else
				{
					// Send failure: a toast, the progress dialog is hidden, and no retry dialog is
					// offered.
					WidgetUtils.showToast(parentActivity, "socket长连接失败，请检查您的网络！", WidgetUtils.ToastType.ERROR);
					OnLoginIMServerDialogProgress.getInstance(parentActivity).showProgressDialogForPairing(false);
				}
			}
		}.execute();

	}

    /**
     * The portal is started before the audio/video login. Any exception from that login is only
     * logged, so the portal still opens and the calling activity is finished last.
     */
    public static void afterLoginIMServerSucess(Activity parentActivity){
		Intent intent = IntentFactory.createPortalIntent(parentActivity);
		parentActivity.startActivity(intent);

		try {
			// Reads the uid the login tasks stored with setLocalUserInfo before calling
			// doLoginIMServer.
			VVP2PProvider.getInstance(MyApplication.getInstance(parentActivity)).login(MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid());
		} catch (Exception e) {
			Log.w(TAG, "音视频服务登录失败，" + e.getMessage(), e);
		}
		parentActivity.finish();
	}

	/**
	 * The device info is the BusinessIntelligence object as formatted JSON. The client version is
	 * the version code as a decimal string, so 42 becomes "42". The OS type is "0" and the
	 * password is stored as given.
	 */
	public static LoginInfo2 constructLoginInfo(Activity parentActivity, String currentUserName, String currentUserPwd){
		// 采集业务信息
		String intel = JSON.toJSONString(new BusinessIntelligence(parentActivity),true);

		// 组织登录信息
		LoginInfo2 loginInfo = new LoginInfo2();
		loginInfo.setLoginName(currentUserName);
		loginInfo.setLoginPsw(currentUserPwd);
		loginInfo.setClientVersion(LoginHelper.getAPKVersionCode()+"");
		loginInfo.setDeviceInfo(intel);
		loginInfo.setOsType("0");
		return loginInfo;
	}
	
	/**
	 * 游客登陆专用异步任务。
	 */
	public static class visitorLogin extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		private Boolean isSave = null;
		/**
		 * Called with null arguments once the IM login succeeds.
		 */
		private Observer afterLoginIMServerSucessObs = null;
		private Observer afterLoginHttpServerFailObs = null;
		private String userName = null;
		
		public visitorLogin(Activity context, String userName, Observer afterLoginIMServerSucessObs)
		{
			// Unlike Login$CheckUpdateAsyc, this passes true as the second argument of
			// DataLoadingAsyncTask.
			super(context, true);
			this.afterLoginIMServerSucessObs = afterLoginIMServerSucessObs;
			this.userName = userName;
		}

		private String $$(int paramInt)
		{
			return this.context.getResources().getString(paramInt);
		}
		
		@Override
		protected DataFromServer doInBackground(Object... paramVarArgs)
		{
			// userName may be "" when SplashActivity starts a visitor login without a saved
			// account.
			return HttpRestHelper.visitorLoginToServer(userName);
		}
		
		@Override
		protected void onPostExecuteImpl(Object paramObject)
		{
			// A String result is the success payload; anything else goes to onPostExecuteFailImpl.
			if(paramObject instanceof String)
			{
				RosterElementEntity me = HttpRestHelper.parseLoginFromServer((String)paramObject);

				// Saves the server's mail address with an empty password; SplashActivity reads the
				// empty password as a visitor account on the next start.
				PreferencesToolkits.saveDefaultLoginName(context, new LoginInfoToSave(me.getUser_mail(), ""));

				// The token is set before the user-info request is posted. That request runs on
				// its own, and the IM login below does not wait for it.
				MyApplication.token = me.getToken();

				BaseViewModel.Companion.doPost(
						HttpClient.getApi().getUserInfo(new BaseRequest()),
						new Function1<User, Unit>() {
							@Override
							public Unit invoke(User user) {
								MyApplication.user = user;
								MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().refreshData();
								return null;
							}
						}
				);
				// Must come before doLoginIMServer: afterLoginIMServerSucess reads the uid from
				// this local user info.
				MyApplication.getInstance(context).getIMClientManager().setLocalUserInfo(me);

				// 开始实施登陆IM服务器
				LoginHelper.doLoginIMServer(getParentActivity(), me.getUser_uid(), me.getToken(), afterLoginIMServerSucessObs);
			}
			else
				onPostExecuteFailImpl(paramObject);
		}
		@Override
		protected void onPostExecuteFailImpl(Object paramObject)
		{
			// With no failure observer (none is set for visitors) the user is told as other requests do.
			if(afterLoginHttpServerFailObs != null)
				afterLoginHttpServerFailObs.update(null, null);
			else
				super.onPostExecuteFailImpl(paramObject);
		}
	}
	/**
	 * 登陆操作专用异步任务（含新版本检查）。
	 */
	public static class Login$CheckUpdateAsyc extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		/**
		 * Built by constructLoginInfo; its name and password are saved for auto-login after a
		 * successful HTTP login.
		 */
		private LoginInfo2 loginInfo = null;
		private Boolean isSave = null;
		private Observer afterLoginIMServerSucessObs = null;
		private Observer afterLoginHttpServerFailObs = null;
		
		public Login$CheckUpdateAsyc(Activity context, LoginInfo2 loginInfo, boolean isSave, Observer afterLoginHttpServerFailObs, Observer afterLoginIMServerSucessObs)
		{
			// Passes false as the second argument of DataLoadingAsyncTask, unlike visitorLogin.
			super(context, false);
			this.loginInfo = loginInfo;
			this.isSave = isSave;
			this.afterLoginHttpServerFailObs = afterLoginHttpServerFailObs;
			this.afterLoginIMServerSucessObs = afterLoginIMServerSucessObs;
		}

		private String $$(int paramInt)
		{
			return this.context.getResources().getString(paramInt);
		}
		
		@Override
		protected DataFromServer doInBackground(Object... args)
		{
			/** 完全使用rest框架进行登陆操作 */
    		return HttpRestHelper.submitLoginToServer(loginInfo);

		}
		
		@Override
		protected void onPostExecuteImpl(Object paramObject)
		{
		    if (paramObject instanceof String) {
                // A successful reply is JSON with "update_info" and "authed_info"; a missing
                // "authed_info" is treated as rejected credentials.
                JSONObject json = JSONObject.parseObject((String) paramObject);
                String updateInfoJson = json.getString("update_info");
                String authedInfoJson = json.getString("authed_info");

                System.out.println("服务端返回>>updateInfoJson=" + updateInfoJson + ", userInfoJson=" + authedInfoJson);

                if (authedInfoJson == null) {
                    Activity activity = getParentActivity();
                    // Both the error dialog and the failure observer are skipped when the activity
                    // is gone or finishing.
                    if (activity != null && !activity.isFinishing()) {
                        new AlertDialog.Builder(context).setTitle(R.string.login_form_error_psw_tip).setMessage(R.string.login_form_error_psw_message).setPositiveButton(R.string.general_ok, null).show();
                        if(afterLoginHttpServerFailObs != null)
                            afterLoginHttpServerFailObs.update(null, null);
                    }
                } else {
                    // HTTP登陆成功，保存登陆信息
                    // begin 自动登陆------

                    if (loginInfo != null) {
                        // Saving the name and password makes SplashActivity attempt auto-login
                        // with them on later launches.
                        PreferencesToolkits.saveDefaultLoginName(context, new LoginInfoToSave(loginInfo.getLoginName(), loginInfo.getLoginPsw()));
                    }
                    // end 自动登陆------

                    // 解析服务器返回的验证更新相关信息
                    Gson gson = new Gson();
                    // Parsed before the update check below, which reads isNeedUpdate and the
                    // latest APK code, size and URL from it.
                    final AutoUpdateInfoFromServer autoUpdateInfo = gson.fromJson(updateInfoJson, AutoUpdateInfoFromServer.class);
                    // 解析服务器返回的用户身份信息
                    final RosterElementEntity userAuthedInfo = HttpRestHelper.parseLoginFromServer(authedInfoJson);

                    // The token is set before the user-info request is posted, and the IM login
                    // does not wait for that request.
                    MyApplication.token = userAuthedInfo.getToken();

                    BaseViewModel.Companion.doPost(
                            HttpClient.getApi().getUserInfo(new BaseRequest()),
                            new Function1<User, Unit>() {
                                @Override
                                public Unit invoke(User user) {
                                    MyApplication.user = user;
                                    MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().refreshData();
                                    return null;
                                }
                            }
                    );

                    // 检查是否服务器上有可用的新APK并提示用户更新之
                    if (autoUpdateInfo.isNeedUpdate()) {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(context).setCancelable(false).setTitle($$(R.string.login_form_have_latest_version)).setMessage($$(R.string.login_form_have_latest_version_descrption)).setPositiveButton($$(R.string.login_form_have_latest_version_update_now), (dialog, which) -> {
                            Activity activity = getParentActivity();
                            if (activity != null) {
                                // Starts the download from the server's version code, file size
                                // and URL; any exception becomes an error toast plus a log entry.
                                AutoUpdateDaemon aud = new AutoUpdateDaemon(activity, autoUpdateInfo.getLatestClientAPKVercionCode(), autoUpdateInfo.getLatestClientAPKFileSize(), autoUpdateInfo.getLatestClientAPKURL());
                                try {
                                    // 开始更新
                                    aud.doUpdate();
                                } catch (Exception e) {
                                    WidgetUtils.showToast(context, $$(R.string.login_form_version_error), WidgetUtils.ToastType.ERROR);
                                    Log.d(TAG, "新版下载时遇到错误，" + e.getMessage(), e);
                                }
                            }
                        });
                        // The ignore button is added only when the installed version code is at
                        // least the server's latest. For example, installed 12 with latest 12
                        // offers it, while latest 13 leaves only the update button.
                        if (LoginHelper.getAPKVersionCode() >= CommonUtils.getIntValue(autoUpdateInfo.getLatestClientAPKVercionCode())) {
                            dlg.setNegativeButton($$(R.string.login_form_have_latest_version_ignore), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (autoUpdateInfo != null && autoUpdateInfo.getLatestClientAPKVercionCode() != null) {
                                        int newVersionCode = CommonUtils.getIntValue(autoUpdateInfo.getLatestClientAPKVercionCode());
                                        String filterMustDesc = userAuthedInfo.getMustVersionDesc4A();
                                        if (LoginHelper.getAPKVersionCode() < newVersionCode) {
                                            Activity activity = getParentActivity();
                                            if (activity != null) {
                                                new AlertDialog.Builder(activity).setTitle("您必须更新此版本").setMessage(filterMustDesc).setPositiveButton("确认", null).show();
                                            }
                                            return;
                                        }
                                    }

                                    // The ignore path continues just as the no-update branch does:
                                    // it stores the local user, then starts the IM login.
                                    MyApplication.getInstance(context).getIMClientManager().setLocalUserInfo(userAuthedInfo);
                                    // 登陆IM服务器
                                    LoginHelper.doLoginIMServer(getParentActivity(), userAuthedInfo.getUser_uid(), userAuthedInfo.getToken(), afterLoginIMServerSucessObs);
                                }
                            });
                        }
                        dlg.show();
                    } else {
                        MyApplication.getInstance(context).getIMClientManager().setLocalUserInfo(userAuthedInfo);
                        // 登陆IM服务器
                        LoginHelper.doLoginIMServer(getParentActivity(), userAuthedInfo.getUser_uid(), userAuthedInfo.getToken(), afterLoginIMServerSucessObs);
                    }

                }
            } else {
                Activity activity = getParentActivity();
                if (activity != null && !activity.isFinishing()) {
                    // A non-String result is read as a map whose "code" entry is a Double, as
                    // parsed JSON numbers are. It is truncated to an int and turned into an error
                    // text.
                    new AlertDialog.Builder(context).setTitle(R.string.login_form_error_psw_tip).setMessage(ErrorCode.Companion.getErrorDesc(((Double)((Map) paramObject).get("code")).intValue())).setPositiveButton(R.string.general_ok, null).show();
                    if(afterLoginHttpServerFailObs != null)
                        afterLoginHttpServerFailObs.update(null, null);
                }
            }

		}
		@Override
		protected void onPostExecuteFailImpl(Object paramObject)
		{
			// This override only calls the failure observer; without one, nothing else happens
			// here.
			if(afterLoginHttpServerFailObs != null)
				afterLoginHttpServerFailObs.update(null, null);
		}
	}
}
