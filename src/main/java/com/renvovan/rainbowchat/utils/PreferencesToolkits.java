package com.renvovan.rainbowchat.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvovan.rainbowchat.logic.main.loginimpl.LoginInfoToSave;

/**
 * The app's settings kept in SharedPreferences.
 */
public class PreferencesToolkits {
	private static final String PREFS_NAME = "chat_prefs";
	private static final String KEY_DEFAULT_LOGIN = "default_login";
	private static final String KEY_CHAT_MSG_TONE_OPEN = "chat_msg_tone_open_";
	private static final String KEY_GROUP_SHOW_NICK = "group_show_nick_";
	private static final String KEY_FRIEND_REQ_READ_TIMESTAMP = "friend_req_read_timestamp";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The login saved by the last successful login, or null. */
	public static LoginInfoToSave getDefaultLoginName(Context context) {
		String json = prefs(context).getString(KEY_DEFAULT_LOGIN, null);
		return json == null ? null : LoginInfoToSave.fromJSON(json);
	}

	public static void saveDefaultLoginName(Context context, LoginInfoToSave loginInfo) {
		prefs(context).edit().putString(KEY_DEFAULT_LOGIN, LoginInfoToSave.toJSON(loginInfo)).apply();
	}

	/** Changes the auto-login flag of the saved login; does nothing when none is saved. */
	public static void setAutoLogin(Context context, boolean autoLogin) {
		LoginInfoToSave loginInfo = getDefaultLoginName(context);
		if (loginInfo != null) {
			loginInfo.setAutoLogin(autoLogin);
			saveDefaultLoginName(context, loginInfo);
		}
	}

	/** Whether messages from this friend or group play a tone; true until turned off. */
	public static boolean isChatMsgToneOpen(Context context, String id) {
		return prefs(context).getBoolean(KEY_CHAT_MSG_TONE_OPEN + id, true);
	}

	public static void setChatMsgToneOpen(Context context, boolean open, String id) {
		prefs(context).edit().putBoolean(KEY_CHAT_MSG_TONE_OPEN + id, open).apply();
	}

	/** Whether the group chat shows the members' nicknames; true until turned off. */
	public static boolean isGroupShowNick(Context context, String gid) {
		return prefs(context).getBoolean(KEY_GROUP_SHOW_NICK + gid, true);
	}

	public static void setGroupShowNick(Context context, boolean show, String gid) {
		prefs(context).edit().putBoolean(KEY_GROUP_SHOW_NICK + gid, show).apply();
	}

	/** The time up to which the friend requests count as read. */
	public static void setHasReadLatestFriendReqTimestamp(Context context, long timestamp) {
		prefs(context).edit().putLong(KEY_FRIEND_REQ_READ_TIMESTAMP, timestamp).apply();
	}
}
