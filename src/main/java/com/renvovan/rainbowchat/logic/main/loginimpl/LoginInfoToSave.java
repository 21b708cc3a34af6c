/*
 * Holds a login name, password and auto-login flag for automatic login, and converts them to and
 * from a JSON string with Gson. The flag starts as true unless a caller clears it.
 */
package com.renvovan.rainbowchat.logic.main.loginimpl;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 自动登陆时的登陆信息记录。
 */
public class LoginInfoToSave implements Serializable {
	public static final String TAG = "LoginInfoToSave";
	private String loginName;
	private String loginPsw;
	private boolean autoLogin = true;

	public LoginInfoToSave(String loginName, String loginPsw) {
		this.loginName = loginName;
		this.loginPsw = loginPsw;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setLoginPsw(String loginPsw) {
		this.loginPsw = loginPsw;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getLoginPsw() {
		return loginPsw;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}
	
	public static String toJSON(LoginInfoToSave lits) {
		return new Gson().toJson(lits);
	}
	
	/**
	 * A Gson parse exception is logged as a warning and turned into a null return rather than
	 * thrown, so callers must handle null.
	 */
	public static LoginInfoToSave fromJSON(String jsonObj) {
		try {
			return new Gson().fromJson(jsonObj, LoginInfoToSave.class);
		} catch(Exception e) {
			Log.w(TAG, e);
		}
		return null;
	}
}
