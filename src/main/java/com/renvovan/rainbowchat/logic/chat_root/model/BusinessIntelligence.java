package com.renvovan.rainbowchat.logic.chat_root.model;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/** Facts about the device and the app, sent with the login (serialised through the getters). */
public class BusinessIntelligence {
	private final String manufacturer = Build.MANUFACTURER;
	private final String model = Build.MODEL;
	private final String osVersion = Build.VERSION.RELEASE;
	private final int sdkInt = Build.VERSION.SDK_INT;
	private final String language = Locale.getDefault().toString();
	private final String appPackage;
	private String appVersionName;
	private int appVersionCode;
	private final int screenWidth;
	private final int screenHeight;

	public BusinessIntelligence(Activity activity) {
		appPackage = activity.getPackageName();
		try {
			PackageInfo pi = activity.getPackageManager().getPackageInfo(appPackage, 0);
			appVersionName = pi.versionName;
			appVersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			appVersionName = null;
		}
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public int getSdkInt() {
		return sdkInt;
	}

	public String getLanguage() {
		return language;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public String getAppVersionName() {
		return appVersionName;
	}

	public int getAppVersionCode() {
		return appVersionCode;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}
}
