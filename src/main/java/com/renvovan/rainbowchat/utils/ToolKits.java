package com.renvovan.rainbowchat.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.selsatec.android.widget.WidgetUtils;

import java.io.File;
import java.util.Locale;

public class ToolKits {
	/** The uid of the system administrator's account; ordinary accounts never get it. */
	public static final String SYSTEM_ADMIN_UID = "10000";

	public static boolean isSystemAdmin(String uid) {
		return SYSTEM_ADMIN_UID.equals(uid);
	}

	/** Whether the app shows Simplified Chinese: the language its resources use, else the device's. */
	public static boolean isChinese_SimplifiedChinese() {
		Context app = MyApplication.getInstance2();
		Locale locale = app != null ? app.getResources().getConfiguration().locale : Locale.getDefault();
		if (!"zh".equals(locale.getLanguage()))
			return false;
		String country = locale.getCountry();
		return !"Hant".equals(locale.getScript())
				&& !"TW".equals(country) && !"HK".equals(country) && !"MO".equals(country);
	}

	/** Logs out without asking, closes every screen and opens the login screen. */
	public static void exitAndGotoLogin(Context context) {
		final Context app = context.getApplicationContext();
		LoginActivity.doLogoutNoConfirm(app, false, (observable, data) ->
				app.startActivity(IntentFactory.createLoginIntent(app)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)));
	}

	/** The app's own folder on external storage (no permission needed), else its internal files folder. */
	public static File getDefaultCacheDir() {
		Context app = MyApplication.getInstance2();
		File dir = app.getExternalFilesDir(null);
		return dir != null ? dir : app.getFilesDir();
	}

	public static long getTimeStamp() {
		return System.currentTimeMillis();
	}

	public static void showCommonTosat(Context context, boolean ok, int resId, int duration) {
		showCommonTosat(context, ok, context.getString(resId), duration);
	}

	public static void showCommonTosat(Context context, boolean ok, String text, int duration) {
		WidgetUtils.ToastType type = ok ? WidgetUtils.ToastType.OK : WidgetUtils.ToastType.ERROR;
		if (duration == Toast.LENGTH_LONG)
			WidgetUtils.showToastLong(context, text, type);
		else
			WidgetUtils.showToast(context, text, type);
	}
}
