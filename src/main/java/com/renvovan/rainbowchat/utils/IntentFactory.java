package com.renvovan.rainbowchat.utils;

import android.content.Context;
import android.content.Intent;

import com.normerex.activity.H5Activity;
import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.logic.register.RegisterActivity;
import com.renvovan.rainbowchat.logic.register.RegisterSuccessActivity;
import com.renvovan.rainbowchat.network.http.UserRegister;

import java.util.ArrayList;

/**
 * The Intents that open the app's screens, and the readers of the extras they carry.
 */
public class IntentFactory {
	private static final String EXTRA_LOGIN_NAME = "__login_name__";
	private static final String EXTRA_LOGIN_PSW = "__login_psw__";
	private static final String EXTRA_USER_REGISTER = "__user_register__";

	public static Intent createLoginIntent(Context context) {
		return new Intent(context, LoginActivity.class);
	}

	/** Also the result data that fills the login form; read it with parseLoginFormIntent. */
	public static Intent createLoginIntent(Context context, String loginName, String loginPsw) {
		return createLoginIntent(context)
				.putExtra(EXTRA_LOGIN_NAME, loginName)
				.putExtra(EXTRA_LOGIN_PSW, loginPsw);
	}

	/** [0] the login name, [1] the password. */
	public static ArrayList<String> parseLoginFormIntent(Intent intent) {
		ArrayList<String> data = new ArrayList<>();
		data.add(intent.getStringExtra(EXTRA_LOGIN_NAME));
		data.add(intent.getStringExtra(EXTRA_LOGIN_PSW));
		return data;
	}

	public static Intent createRegisterIntent(Context context) {
		return new Intent(context, RegisterActivity.class);
	}

	public static Intent createRegisterSuccessIntent(Context context, UserRegister userRegister) {
		return new Intent(context, RegisterSuccessActivity.class).putExtra(EXTRA_USER_REGISTER, userRegister);
	}

	/** Null when the Intent carries no registration. */
	public static UserRegister parseRegisterSuccessIntent(Intent intent) {
		return (UserRegister) intent.getSerializableExtra(EXTRA_USER_REGISTER);
	}

	/**
	 * The main screen, logic.main.MainActivity. Named rather than referenced, so that the screens
	 * before login compile without the main screen's many dependencies.
	 */
	public static Intent createPortalIntent(Context context) {
		return new Intent().setClassName(context, "com.renvovan.rainbowchat.logic.main.MainActivity");
	}

	/** The video call screen calling friendUid; read it with parseVideoCallIntent. */
	public static Intent createVideoCallOutIntent(Context context, String friendUid) {
		return new Intent(context, com.renvovan.rainbowchat.logic.chat_friend.vv.VideoCallActivity.class)
				.putExtra("__video_call_friend_uid__", friendUid)
				.putExtra("__video_call_is_caller__", true);
	}

	/** The video call screen called by friendUid, offering to answer. */
	public static Intent createVideoCallComeIntent(Context context, String friendUid) {
		return createVideoCallOutIntent(context, friendUid).putExtra("__video_call_is_caller__", false);
	}

	/** [0] the friend's uid, [1] Boolean: whether this side calls. */
	public static ArrayList<Object> parseVideoCallIntent(Intent intent) {
		ArrayList<Object> data = new ArrayList<>();
		data.add(intent.getStringExtra("__video_call_friend_uid__"));
		data.add(intent.getBooleanExtra("__video_call_is_caller__", true));
		return data;
	}

	/** The chat with a friend, logic.chat_friend.FriendChattingActivity (named, as createPortalIntent). */
	public static Intent createChatIntent(Context context, String friendUid) {
		return createChatIntent(context, friendUid, false, 0L);
	}

	/** The chat with a friend, opened for an incoming voice call (beCalling) pushed at callTime (ms). */
	public static Intent createChatIntent(Context context, String friendUid, boolean beCalling, long callTime) {
		return new Intent().setClassName(context, "com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity")
				.putExtra("__chat_friend_uid__", friendUid)
				.putExtra("__chat_be_calling__", beCalling)
				.putExtra("__chat_call_time__", callTime);
	}

	/** [0] the friend's uid (String), [1] being called (Boolean), [2] the call's time (Long). */
	public static ArrayList parseChatIntent(Intent intent) {
		ArrayList<Object> data = new ArrayList<>();
		data.add(intent.getStringExtra("__chat_friend_uid__"));
		data.add(intent.getBooleanExtra("__chat_be_calling__", false));
		data.add(intent.getLongExtra("__chat_call_time__", 0L));
		return data;
	}

	/** The group chat (gid "-1": the world channel), logic.chat_group.GroupChattingActivity. */
	public static Intent createGroupChatIntent(Context context, String gid, String gname) {
		return new Intent().setClassName(context, "com.renvovan.rainbowchat.logic.chat_group.GroupChattingActivity")
				.putExtra("__chat_gid__", gid)
				.putExtra("__chat_gname__", gname);
	}

	/** [0] the gid, [1] the group's name. */
	public static ArrayList<String> parseBBSChatIntent(Intent intent) {
		ArrayList<String> data = new ArrayList<>();
		data.add(intent.getStringExtra("__chat_gid__"));
		data.add(intent.getStringExtra("__chat_gname__"));
		return data;
	}

	/** The temp chat with a user who is not a friend, logic.chat_guest.TempChattingActivity. */
	public static Intent createTempChatIntent(Context context, String uid, String nickname) {
		return new Intent().setClassName(context, "com.renvovan.rainbowchat.logic.chat_guest.TempChattingActivity")
				.putExtra("__chat_temp_uid__", uid)
				.putExtra("__chat_temp_nickname__", nickname);
	}

	/** [0] the user's uid, [1] the nickname. */
	public static ArrayList<String> parseTempChatIntent(Intent intent) {
		ArrayList<String> data = new ArrayList<>();
		data.add(intent.getStringExtra("__chat_temp_uid__"));
		data.add(intent.getStringExtra("__chat_temp_nickname__"));
		return data;
	}

	/** A web page under the title; H5Activity always shows its title, so showTitle changes nothing. */
	public static Intent createCommonWebActivity2Intent(Context context, String url, String title, boolean showTitle) {
		return new Intent(context, H5Activity.class)
				.putExtra("title", title)
				.putExtra("url", url);
	}

	private static final String EXTRA_BIG_FILE_NAME = "__big_file_name__";
	private static final String EXTRA_BIG_FILE_DIR = "__big_file_dir__";
	private static final String EXTRA_BIG_FILE_MD5 = "__big_file_md5__";
	private static final String EXTRA_BIG_FILE_LENGTH = "__big_file_length__";
	private static final String EXTRA_BIG_FILE_NEED_DOWNLOAD = "__big_file_need_download__";
	private static final String EXTRA_VIEW_LOCATION = "__view_location__";

	/** The file fileDir/fileName of a file message; needDownload: a received file, fetched from the server by its MD5. */
	public static Intent createBigFileViewerIntent(Context context, String fileName, String fileDir, String fileMd5
			, long fileLength, boolean needDownload) {
		return new Intent(context, com.renvovan.rainbowchat.logic.chat_root.sendfile.BigFileViewerActivity.class)
				.putExtra(EXTRA_BIG_FILE_NAME, fileName)
				.putExtra(EXTRA_BIG_FILE_DIR, fileDir)
				.putExtra(EXTRA_BIG_FILE_MD5, fileMd5)
				.putExtra(EXTRA_BIG_FILE_LENGTH, fileLength)
				.putExtra(EXTRA_BIG_FILE_NEED_DOWNLOAD, needDownload);
	}

	/** [0] the file name, [1] its dir, [2] its MD5 (Strings), [3] its length (Long), [4] needDownload (Boolean). */
	public static ArrayList<Object> parseBigFileViewerIntent(Intent intent) {
		ArrayList<Object> data = new ArrayList<>();
		data.add(intent.getStringExtra(EXTRA_BIG_FILE_NAME));
		data.add(intent.getStringExtra(EXTRA_BIG_FILE_DIR));
		data.add(intent.getStringExtra(EXTRA_BIG_FILE_MD5));
		data.add(intent.getLongExtra(EXTRA_BIG_FILE_LENGTH, 0));
		data.add(intent.getBooleanExtra(EXTRA_BIG_FILE_NEED_DOWNLOAD, false));
		return data;
	}

	/** Started for result: the chosen place comes back as the LocationMeta extra "selected_location". */
	public static Intent createGetLocationActivityIntent(Context context) {
		return new Intent(context, com.renvovan.rainbowchat.logic.chat_root.sendlocation.GetLocationActivity.class);
	}

	public static Intent createViewLocationActivityIntent(Context context, com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta location) {
		return new Intent(context, com.renvovan.rainbowchat.logic.chat_root.sendlocation.ViewLocationActivity.class)
				.putExtra(EXTRA_VIEW_LOCATION, location);
	}

	public static com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta parseViewLocationActivityIntent(Intent intent) {
		return (com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta) intent.getSerializableExtra(EXTRA_VIEW_LOCATION);
	}

	/** Started for result: the extras "path" (String), "duration" (long, ms) and "reachedMaxRecordTime" (boolean) come back. */
	public static Intent createShortVideoRecordActivityIntent(Context context) {
		return new Intent(context, com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ShortVideoRecordActivity.class);
	}

	// Groups, profile and help screens (sns_group, profile, more).

	private static final String EXTRA_GROUP_MEMBER_USED_FOR = "__group_member_used_for__";
	private static final String EXTRA_GROUP_MEMBER_GID = "__group_member_gid__";
	private static final String EXTRA_GROUP_MEMBER_IS_OWNER = "__group_member_is_owner__";
	private static final String EXTRA_GROUP_MEMBER_DEFAULT_UID = "__group_member_default_uid__";
	private static final String EXTRA_USER_CHOOSE_USED_FOR = "__user_choose_used_for__";
	private static final String EXTRA_USER_CHOOSE_CHAT_TYPE = "__user_choose_chat_type__";
	private static final String EXTRA_USER_CHOOSE_TO_ID = "__user_choose_to_id__";
	private static final String EXTRA_GROUPS_GO_HOME_ON_BACK = "__groups_go_home_on_back__";
	private static final String EXTRA_JOIN_GROUP_DATA = "__join_group_data__";
	private static final String EXTRA_GROUP_INFO = "__group_info__";

	/** usedFor: 0 create a group, 1 view or remove members, 2 invite friends, 3 transfer; gid null when creating. */
	public static Intent createGroupMemberActivityIntent(Context context, int usedFor, String gid, boolean isGroupOwner, String defaultSelectedUid) {
		return new Intent(context, com.renvovan.rainbowchat.logic.sns_group.GroupMemberActivity.class)
				.putExtra(EXTRA_GROUP_MEMBER_USED_FOR, usedFor)
				.putExtra(EXTRA_GROUP_MEMBER_GID, gid)
				.putExtra(EXTRA_GROUP_MEMBER_IS_OWNER, isGroupOwner)
				.putExtra(EXTRA_GROUP_MEMBER_DEFAULT_UID, defaultSelectedUid);
	}

	/** [0] usedFor (int), [1] gid, [2] isGroupOwner (boolean), [3] the preselected uid. */
	public static ArrayList<Object> parseGroupMemberActivityIntent(Intent intent) {
		ArrayList<Object> data = new ArrayList<>();
		data.add(intent.getIntExtra(EXTRA_GROUP_MEMBER_USED_FOR, 0));
		data.add(intent.getStringExtra(EXTRA_GROUP_MEMBER_GID));
		data.add(intent.getBooleanExtra(EXTRA_GROUP_MEMBER_IS_OWNER, false));
		data.add(intent.getStringExtra(EXTRA_GROUP_MEMBER_DEFAULT_UID));
		return data;
	}

	/** Chooses users for usedFor (0 a contact card to send) in the chat of chatType with toId. */
	public static Intent createUserChooseActivityIntent(Context context, int usedFor, String chatType, String toId) {
		return new Intent(context, com.renvovan.rainbowchat.logic.chat_root.UserChooseActivity.class)
				.putExtra(EXTRA_USER_CHOOSE_USED_FOR, usedFor)
				.putExtra(EXTRA_USER_CHOOSE_CHAT_TYPE, chatType)
				.putExtra(EXTRA_USER_CHOOSE_TO_ID, toId);
	}

	/** [0] usedFor (int), [1] chatType, [2] toId. */
	public static ArrayList parseUserChooseActivityIntent(Intent intent) {
		ArrayList<Object> data = new ArrayList<>();
		data.add(intent.getIntExtra(EXTRA_USER_CHOOSE_USED_FOR, 0));
		data.add(intent.getStringExtra(EXTRA_USER_CHOOSE_CHAT_TYPE));
		data.add(intent.getStringExtra(EXTRA_USER_CHOOSE_TO_ID));
		return data;
	}

	/** [0] whether back goes to the home screen, when the Intent says; empty otherwise. */
	public static ArrayList parseGroupsIntent(Intent intent) {
		ArrayList<Object> data = new ArrayList<>();
		if (intent != null && intent.hasExtra(EXTRA_GROUPS_GO_HOME_ON_BACK))
			data.add(intent.getBooleanExtra(EXTRA_GROUPS_GO_HOME_ON_BACK, true));
		return data;
	}

	/** gidAndSharerUid: the join-group QR code's data, "gid_uid" (uid: who shared the code). */
	public static Intent createJoinGroupIntent(Context context, String gidAndSharerUid) {
		return new Intent(context, com.renvovan.rainbowchat.logic.sns_group.JoinGroupActivity.class)
				.putExtra(EXTRA_JOIN_GROUP_DATA, gidAndSharerUid);
	}

	/** [0] the "gid_uid" text. */
	public static ArrayList parseJoinGroupIntent(Intent intent) {
		ArrayList<Object> data = new ArrayList<>();
		data.add(intent.getStringExtra(EXTRA_JOIN_GROUP_DATA));
		return data;
	}

	public static Intent createGroupInfoIntent(Context context, com.normerex.network.bean.GroupEntity group) {
		return new Intent(context, com.renvovan.rainbowchat.logic.sns_group.GroupInfoActivity.class)
				.putExtra(EXTRA_GROUP_INFO, group);
	}

	/** [0] the GroupEntity. */
	public static ArrayList<Object> parseGroupInfoIntent(Intent intent) {
		ArrayList<Object> data = new ArrayList<>();
		data.add(intent.getSerializableExtra(EXTRA_GROUP_INFO));
		return data;
	}

	/** The user's profile photos, to view; canManage: no screen adds or deletes them, so it changes nothing. */
	public static Intent createPhotosViewActivityIntent(Context context, String uid, boolean canManage) {
		return new Intent(context, com.renvovan.rainbowchat.logic.profile.photo.PhotosViewActivity.class)
				.putExtra(com.renvovan.rainbowchat.logic.profile.photo.PhotosViewActivity.EXTRA_UID, uid);
	}

	/** The user's profile voice intros, to play; canManage as for the photos. */
	public static Intent createPVoiceViewActivityIntent(Context context, String uid, boolean canManage) {
		return new Intent(context, com.renvovan.rainbowchat.logic.profile.voice.PVoiceViewActivity.class)
				.putExtra(com.renvovan.rainbowchat.logic.profile.voice.PVoiceViewActivity.EXTRA_UID, uid);
	}

	/** The help and FAQ page; page 0 is the only one there is. showTitle shows the title bar. */
	public static Intent createHelpActivityIntent(Context context, int page, boolean showTitle) {
		return new Intent(context, com.renvovan.rainbowchat.logic.more.HelpActivity.class)
				.putExtra(com.renvovan.rainbowchat.logic.more.HelpActivity.EXTRA_SHOW_TITLE, showTitle);
	}

	// Friends, friend requests, chat info and QR codes (sns_friend, qrcode).

	private static final String EXTRA_FRIEND_INFO = "__friend_info__";
	private static final String EXTRA_FRIEND_UID = "__friend_uid__";
	private static final String EXTRA_FRIEND_NICKNAME = "__friend_nickname__";
	private static final String EXTRA_QRCODE_GID = "__qrcode_gid__";

	/** The profile of the user (a friend or not). */
	public static Intent createFriendInfoIntent(Context context, com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity user) {
		return new Intent(context, com.renvovan.rainbowchat.logic.sns_friend.FriendInfoActivity.class)
				.putExtra(EXTRA_FRIEND_INFO, user);
	}

	/** [0] the RosterElementEntity. */
	public static ArrayList<Object> parseFriendInfoIntent(Intent intent) {
		ArrayList<Object> data = new ArrayList<>();
		data.add(intent.getSerializableExtra(EXTRA_FRIEND_INFO));
		return data;
	}

	public static Intent createFindFriendIntent(Context context) {
		return new Intent(context, com.renvovan.rainbowchat.logic.sns_friend.FindFriendActivity.class);
	}

	public static Intent createVerificationRemindersActivityIntent(Context context) {
		return new Intent(context, com.renvovan.rainbowchat.logic.sns_friend.VerificationRemindersActivity.class);
	}

	/** The editor of the local user's remark, mobile number and description of the friend; it returns RESULT_OK once saved. */
	public static Intent createFriendRemarkEditIntent(Context context, String friendUid) {
		return new Intent(context, com.renvovan.rainbowchat.logic.sns_friend.FriendRemarkEditActivity.class)
				.putExtra(EXTRA_FRIEND_UID, friendUid);
	}

	/** [0] the friend's uid. */
	public static ArrayList<String> parseFriendRemarkEditIntent(Intent intent) {
		ArrayList<String> data = new ArrayList<>();
		data.add(intent.getStringExtra(EXTRA_FRIEND_UID));
		return data;
	}

	/** The info screen of the chat with the friend; it returns 2002 when the friend was deleted. */
	public static Intent createChatInfoIntent(Context context, String friendUid, String friendNickname) {
		return new Intent(context, com.renvovan.rainbowchat.logic.sns_friend.ChatInfoActivity.class)
				.putExtra(EXTRA_FRIEND_UID, friendUid)
				.putExtra(EXTRA_FRIEND_NICKNAME, friendNickname);
	}

	/** [0] the friend's uid, [1] the nickname shown until the roster has the friend. */
	public static ArrayList<String> parseChatInfoIntent(Intent intent) {
		ArrayList<String> data = new ArrayList<>();
		data.add(intent.getStringExtra(EXTRA_FRIEND_UID));
		data.add(intent.getStringExtra(EXTRA_FRIEND_NICKNAME));
		return data;
	}

	/** The scanner, started for result: a hit comes back as CameraScan.SCAN_RESULT. */
	public static Intent createQRCodeScanIntent(Context context) {
		return new Intent(context, com.renvovan.rainbowchat.logic.qrcode.QRCodeScanActivity.class);
	}

	/** The local user's add-user QR code; null when nobody is logged in. */
	public static Intent createQRCodeGenerateMyIntent(Context context) {
		if (com.renvovan.rainbowchat.MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() == null)
			return null;
		return new Intent(context, com.renvovan.rainbowchat.logic.qrcode.QRCodeGenerateActivity.class);
	}

	/** The group's join QR code, shared by the local user. */
	public static Intent createQRCodeGenerateGroupIntent(Context context, String gid) {
		return new Intent(context, com.renvovan.rainbowchat.logic.qrcode.QRCodeGenerateActivity.class)
				.putExtra(EXTRA_QRCODE_GID, gid);
	}

	/** [0] the gid, null for the local user's own code. */
	public static ArrayList<String> parseQRCodeGenerateIntent(Intent intent) {
		ArrayList<String> data = new ArrayList<>();
		data.add(intent.getStringExtra(EXTRA_QRCODE_GID));
		return data;
	}
}
