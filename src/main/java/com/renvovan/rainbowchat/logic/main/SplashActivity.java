/*
 * Runs the launch screen: it asks the server for settings while a 2-second fade-in plays, and
 * requests storage permission once the fade ends. The settings callbacks and the permission
 * callback each set their own flag and then call redirectTo. redirectTo proceeds only after both
 * flags are set and no version dialog is open (isStop false). It then chooses one path: auto-login
 * with the saved account, visitor login, or the login screen. If a launcher intent reaches an
 * activity that is not the task root, the activity closes at once so the running task is shown
 * instead.
 */
package com.renvovan.rainbowchat.logic.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.android.x.XToolKits;
import com.selsatec.framework.dto.LoginInfo2;
import com.normerex.BaseViewModel;
import com.normerex.LanUtil;
import com.normerex.network.HttpClient;
import com.normerex.network.bean.ServiceSetting;
import com.normerex.network.request.BaseRequest;
import com.normerex.network.response.ShieldResponse;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rainbowchat.logic.main.loginimpl.LoginInfoToSave;
import com.renvovan.rainbowchat.permission2.PermissionManager;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.util.List;
import java.util.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 程序启动页面.
 */
public class SplashActivity extends BaseActivity {
    /**
     * Name of the private preferences file that redirectTo reads the "isFirstIn" key from.
     */
    public static String SHAREDPREFERENCES_NAME = "first_pref";// 是否第一次打开该应用

    /**
     * True while the version dialog from checkVersion is showing; redirectTo returns early until
     * the ignore button clears it.
     */
    boolean isStop = false;
    /** The settings request has answered (or failed), and the storage permission has been granted: redirectTo waits for both. */
    boolean settingsAnswered = false, permitted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A launcher tap while the app's task already exists lands here as a non-root activity.
        // super.onCreate must still run before finish(), because an Activity may not skip it.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                super.onCreate(savedInstanceState);
                finish();
                return;
            }
        }
        MyApplication.appHearthCheckFlag = 1;
        // Both the code callback and the ServiceSetting callback set settingsAnswered and call
        // redirectTo, so startup is released whichever one runs. In the code path
        // MyApplication.serviceSetting stays unset, which later sends redirectTo to the login
        // screen instead of a visitor login.
        BaseViewModel.Companion.doPost(
                HttpClient.getApi().systemSetting(new BaseRequest()), () -> false
                , code -> {
                    settingsAnswered = true;
                    redirectTo();
                    return null;
                },
                new Function1<ServiceSetting, Unit>() {
                    @Override
                    public Unit invoke(ServiceSetting serviceSetting) {
                        if(serviceSetting != null){
                            // checkVersion runs before the redirectTo call below and sets isStop,
                            // so that call returns early. The flow then waits on the dialog's
                            // buttons.
                            if (serviceSetting.getNeed_update() == 1){
                                checkVersion(serviceSetting);
                            }
                            MyApplication.serviceSetting = serviceSetting;
                            // The shield list is fetched again only when the server's sensitive
                            // version differs from the saved one. The new version is saved before
                            // that fetch finishes.
                            if (!LanUtil.getStringData(SplashActivity.this,"shield_version").equals(serviceSetting.getSensitive_version())){
                                LanUtil.saveData(SplashActivity.this,"shield_version",serviceSetting.getSensitive_version());
                                BaseViewModel.Companion.doPost(HttpClient.getApi().getShield(new BaseRequest()), () -> false
                                        , integer -> null, response -> {
                            // Titles are joined with "|". For example, "a" and "b" give "a|b|",
                            // which is cut to "a|b". An empty list saves "".
                            StringBuilder builder = new StringBuilder();
                            for (ShieldResponse.Shield shield : response) {
                                builder.append(shield.getTitle()).append("|");
                            }
                            // 去掉末尾多余的分隔符
                            LanUtil.saveData(SplashActivity.this,"shield",builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "");
                            return null;
                        });
                            }
                        }
                        settingsAnswered = true;
                        redirectTo();
                        return null;
                    }
                }
        );
        XToolKits.setStatusBarTranslucent(this,true);
        super.onCreate(savedInstanceState);

        View view = View.inflate(this, R.layout.main_splash_activity, null);
        setContentView(view);
        // Goes from 30% to full opacity over 2000 ms. The permission request waits for the
        // animation to end, so no redirect can happen sooner.
        AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(2000);

        view.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // 请求存储空间读取权限
                PermissionManager.requestPermission_STORAGE(SplashActivity.this,
                        // 授权成功的回调
                        (observable, o) ->
                        {
                            // Whichever of this callback and the settings callback finishes last
                            // is the one whose redirectTo call gets past the guard.
                            permitted = true;
                            redirectTo();
                        },
                        // 授权失败的回调
                        (observable, o) ->
                        {
                            // The deny callback receives the denied permission names, which are
                            // put into the message. The dialog cannot be cancelled, and its only
                            // button finishes the activity, so startup stops without the
                            // permission.
                            @SuppressWarnings("unchecked")
                            List<String> denyPermissionList = (List<String>) o;
                            String tips = ToolKits.i18n(SplashActivity.this, R.string.rb_permission_fail_to_exite
                                    , ToolKits.getAppName(SplashActivity.this)
                                    , denyPermissionList);
                            new AlertDialog.Builder(SplashActivity.this).setCancelable(false).setTitle(
                                    $$(R.string.common_permission_alert)
                            ).setMessage(tips).setPositiveButton(
                                    $$(R.string.general_got_it)
                                    , (dialog, which) ->
                                    {
                                        SplashActivity.this.finish();
                                    }).show();
                        }, false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }
    /**
     * Shows a non-cancelable update dialog. The update button opens the android_version_url in a
     * viewer and finishes this activity 1000 ms later.
     */
    private void checkVersion(ServiceSetting serviceSetting) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(SplashActivity.this).setCancelable(false).setTitle(
                $$(R.string.login_form_have_latest_version)
        ).setMessage(
                $$(R.string.login_form_have_latest_version_descrption)
        ).setPositiveButton(
                $$(R.string.login_form_have_latest_version_update_now),
                (dialog, which) -> {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(serviceSetting.getAndroid_version_url())));
                    new Handler().postDelayed(this::finish
                            , 1000);
                });
        // The ignore button exists only when force_update is 0. With any other value, the update
        // button is the only way out and redirectTo is never released.
        if (serviceSetting.getForce_update() == 0) {
            dlg.setNegativeButton(
                    $$(R.string.login_form_have_latest_version_ignore),
                    (dialog, which) -> {
                        // Clears the block and retries; the settings and permission flags still
                        // decide whether the redirect goes ahead.
                        isStop = false;
                        redirectTo();
                    });
        }
        dlg.show();
        isStop = true;
    }
    /**
     * 根据本地保存的登录信息自动登录，或跳转到登录界面。
     */
    private void redirectTo() {

        // All four callers set their flag before calling, so this guard turns every call into a
        // no-op until settings have answered, permission is granted and no version dialog is
        // pending.
        if(isStop || !settingsAnswered || !permitted){
            return;
        }

        SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
        if (preferences.contains("isFirstIn")) {
            preferences.getBoolean("isFirstIn", true);
        }
        // 跳转登录主界面
        final Observer afterLoginHttpServerFailObs = (observable, o) ->
        {
            Intent launch = IntentFactory.createLoginIntent(SplashActivity.this);
            startActivity(launch);
            finish();
        };
        // Runs after the IM server accepts the login; afterLoginIMServerSucess opens the portal
        // and finishes this activity.
        final Observer afterLoginIMServerSucessObs = (observable, o) ->
        {
            LoginHelper.afterLoginIMServerSucess(SplashActivity.this);
        };
        // 读取本地保存的登录信息（如果有的话）
        LoginInfoToSave lits = PreferencesToolkits.getDefaultLoginName(SplashActivity.this);
        if (lits != null) {
            String loginName = lits.getLoginName();
            String loginPsw = lits.getLoginPsw();
            // 要求自动登陆时才执行自动登陆
            if (loginName != null && loginPsw != null && lits.isAutoLogin()) {

                LoginInfo2 li = LoginHelper.constructLoginInfo(SplashActivity.this, loginName, loginPsw);
                //如果本地密码为空，则为匿名登陆
                if (loginPsw.isEmpty()) {
                    new LoginHelper.visitorLogin(this, loginName, afterLoginIMServerSucessObs).execute();
                } else {
                    // Passes isSave as false and supplies both observers, so an HTTP failure leads
                    // back to the login screen.
                    new LoginHelper.Login$CheckUpdateAsyc(this, li, false, afterLoginHttpServerFailObs, afterLoginIMServerSucessObs).execute();
                }
            } else {
                // A visitor login with an empty name happens only when settings were received and
                // auto_login_state is 1; a failed settings request leaves serviceSetting null and
                // goes to the login screen.
                if (MyApplication.serviceSetting != null && MyApplication.serviceSetting.getAuto_login_state() == 1) {
                    new LoginHelper.visitorLogin(this, "", afterLoginIMServerSucessObs).execute();
                } else {
                    // 跳转登录主界面
                    Intent launch = IntentFactory.createLoginIntent(SplashActivity.this);
                    startActivity(launch);
                    finish();
                }
            }
        } else {
            if (MyApplication.serviceSetting != null && MyApplication.serviceSetting.getAuto_login_state() == 1) {
                new LoginHelper.visitorLogin(this, "", afterLoginIMServerSucessObs).execute();
            } else {
                // 跳转登录主界面
                Intent launch = IntentFactory.createLoginIntent(SplashActivity.this);
                startActivity(launch);
                finish();
            }
        }
    }

    @Override
    protected void configStatusBarTextColorDark() {

    }
}
