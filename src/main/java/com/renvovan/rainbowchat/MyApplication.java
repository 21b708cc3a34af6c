/*
 * Sets up process-wide state when the app starts: it reads the packaging channel from manifest
 * metadata, starts an Api instance with a key, installs a crash handler, initialises crash
 * reporting and creates the IMClientManager. Static fields hold the current settings, user,
 * channel and token so any component can read them. The static helpers rely on self, which is only
 * set in onCreate, so they must not run before the application is created. The language helpers
 * store the chosen locale through LanUtil and reapply it to the shared Resources configuration
 * before strings are resolved.
 */
package com.renvovan.rainbowchat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.dun.clinkapi.Api;
import com.normerex.LanUtil;
import com.normerex.network.bean.ServiceSetting;
import com.normerex.network.bean.User;
import com.tencent.bugly.crashreport.CrashReport;
import com.renvovan.rainbowchat.logic.main.LoginActivity;

import java.util.Locale;

/**
 * 用于主要用户获取全局Application环境下的Context对象。
 */
public class MyApplication extends MultiDexApplication {

    //当前context
    private static MyApplication self;

    //当前启动后用户app的基本信息
    public static ServiceSetting serviceSetting = new ServiceSetting();
    public static User user = new User();
    //当前app应用包打包的“渠道”参数
    public static String channel = null;
    public static String token = null;
    public static String Language = "Language";
    public static int appHearthCheckFlag = -1;

    //系统默认UncaughtExceptionHandler缓存
    private Thread.UncaughtExceptionHandler defaultSystemUncaughtExceptionHandler = null;

    /**
     * Logs the throwable, runs LoginActivity.systemExit with this application as context, then
     * passes the same thread and throwable to the handler that was the default before onCreate
     * replaced it.
     */
    private Thread.UncaughtExceptionHandler rainbowChatUncaughtExceptionHandler
            = (thread, ex) -> {
                if(ex != null)
                {
                    Log.e("_unCaughtExHandler", ex.getMessage(), ex);
                }

                // 系统级的异常，执行重置操作
                LoginActivity.systemExit(this, true);

                defaultSystemUncaughtExceptionHandler.uncaughtException(thread, ex);
    };

    // IMCore全局管理对象
    private IMClientManager imClientManager = null;
    Api api=null;
    String dunkey="YOUR_DUN_KEY";
    /**
     * Each of these three getters asks api for the TCP port currently mapped for a local address
     * and port, so api must already have been created in onCreate.
     */
    public  int getPort82()
    {
       return api.dunGetCurrentTCPPort("127.0.0.1", 10882);
    }
    public  int getPort83()
    {
        return  api.dunGetCurrentTCPPort("127.0.0.1", 10883);
    }
    public  int getPort9903()
    {
        return  api.dunGetCurrentTCPPort("127.0.0.1", 18903);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        // If the package lookup fails, the stack trace is printed and channel stays null.
        try {
            //获取app当前应用包打包的“渠道”参数
            channel = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        //云盾连接
        api = new Api();
        // The start result code is only logged, and startup continues whatever its value.
        int code = api.start(dunkey);
        Log.i("12", "云盾连接code: " + code);

        // 全局UncaughtException处理
        defaultSystemUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default is saved on the line before, so the custom handler can chain to it.
        Thread.setDefaultUncaughtExceptionHandler(rainbowChatUncaughtExceptionHandler);

        // 崩溃管理器
        CrashReport.initCrashReport(this.getApplicationContext(), "##############", false);

        imClientManager = new IMClientManager(this);
    }

    public IMClientManager getIMClientManager()
    {
        return imClientManager;
    }

    /**
     * Casts the application context, so any Context from this app works here, while getInstance2
     * returns the static field instead.
     */
    public static MyApplication getInstance(Context ctx)
    {
        return (MyApplication)ctx.getApplicationContext();
    }
    public static MyApplication getInstance2()
    {
        return self;
    }

    /**
     * 切换语言
     */
    public static void switchLanguage(Locale locale) {
        //保存设置语言的类型
        LanUtil.saveData(self, Language, locale.getLanguage());

        // Changes the shared configuration in place, so later resource lookups use the new locale.
        Resources resources = self.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        self.getResources().updateConfiguration(config, self.getResources().getDisplayMetrics());
    }

    public static String getLocalString(int i){
        // 首先，获取配置
        if (LanUtil.contains(self ,Language)) {
            // When a language has been saved, it is reapplied before each lookup; for example, a
            // saved "en" builds new Locale("en"), and the string is resolved against it.
            Configuration configuration = self.getResources().getConfiguration();
            String language = LanUtil.getStringData(self, Language);
            Locale locale = new Locale(language);
            configuration.setLocale(locale);

            self.getResources().updateConfiguration(configuration, null);
            return self.getResources().getString(i);
        }
        else
        return self.getString(i);
    }
}
