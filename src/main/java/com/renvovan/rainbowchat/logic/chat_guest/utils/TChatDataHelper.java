package com.renvovan.rainbowchat.logic.chat_guest.utils;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.PromtHelper;
import com.selsatec.epc.common.util.CommonUtils;

/**
 * Keeps the messages of the temp chats (chats with someone who is not a friend): in the
 * conversation of the other user's uid (the same store as the friend chats) and in its
 * conversation-list entry (type 8, the user's avatar file name as its extra).
 */
public class TChatDataHelper {
	private static final String TAG = TChatDataHelper.class.getSimpleName();
	private static final int ALARM_TYPE_TEMP_CHAT = 8;

	/**
	 * A temp-chat message arrived (fingerPrint: its protocol fingerprint; time: when sent, 0 or less
	 * for now): stored and listed; a revoke (91) revokes the message it names. playTone and
	 * showNotification allow the message tone and the status-bar notification.
	 */
	public static void addChatMessageData_incoming(Context context, String fingerPrint, TMessageHelper.MsgBody4Guest body
			, long time, boolean playTone, boolean showNotification) {
		if (body == null || body.getF() == null)
			return;
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		boolean fromLocalUser = imc.isLocalUser(body.getF());
		String peerUid = fromLocalUser ? body.getT() : body.getF();
		if (peerUid == null)
			return;
		String peerNickName = fromLocalUser ? null : body.getNickName();
		String peerAvatar = fromLocalUser ? null : body.getAvatar();
		int ty = body.getTy();
		String preview = MessageExt.parseMessageContentPreview(context, body.getM(), ty);

		if (ty == 91) {
			ChatDataHelper.processRevokeMessage_incoming(1, fingerPrint, peerUid, body.getM());
			addTempChatMessageAlarm(context, peerUid, peerNickName, peerAvatar, preview, 0);
			return;
		}
		if (ty == 92)
			return;

		Message m = MessageExt.prepareChatMessageData_incoming(body.getF(), body.getNickName(), body.getM(), context, time, ty);
		m.setFingerPrintOfProtocal(fingerPrint);
		m.setSendStatus(1);
		if (!imc.getMessagesProvider().putMessage(context, peerUid, m)) {
			Log.d(TAG, "Temp chat message " + fingerPrint + " already stored");
			return;
		}
		boolean toneOpen = PreferencesToolkits.isChatMsgToneOpen(context, peerUid);
		if (playTone && toneOpen)
			PromtHelper.messagePromt(context);

		int unread = 0;
		if (!fromLocalUser && !peerUid.equals(imc.getCurrentFrontChattingUserUID())) {
			if (showNotification && toneOpen)
				NotificationPromptHelper.showRecievedFriendMessageNotivication(context, peerUid, peerNickName, preview);
			unread = 1;
		}
		addTempChatMessageAlarm(context, peerUid, peerNickName, peerAvatar, preview, unread);
	}

	/** Stores a message the local user sent in the temp chat with toUid. */
	public static Message addChatMessageData_outgoing(Context context, String toUid, Message message) {
		MyApplication.getInstance2().getIMClientManager().getMessagesProvider().putMessage(context, toUid, message);
		return message;
	}

	/**
	 * The conversation entry of uid gets the preview as its content, now as its time and
	 * unreadIncrement more unread; nickName and avatar (when not null) become its title and extra.
	 * A uid that has become a friend keeps the friend-chat entry instead.
	 */
	static void addTempChatMessageAlarm(Context context, String uid, String nickName, String avatar, String preview, int unreadIncrement) {
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		AlarmsProvider alarms = imc.getAlarmsProvider();
		RosterElementEntity friend = imc.getFriendsListProvider().getFriendInfoByUid2(uid);
		if (friend != null) {
			alarms.addChatMessageAlarm(context, uid, friend.getNickNameWithRemark(), preview, unreadIncrement);
			return;
		}
		AlarmDto a = alarms.getAlarmDto(ALARM_TYPE_TEMP_CHAT, uid);
		if (a == null) {
			a = new AlarmDto();
			a.setAlarmType(ALARM_TYPE_TEMP_CHAT);
			a.setDataId(uid);
			a.setTitle(uid);
			a.setFlagNum("0");
		}
		if (nickName != null)
			a.setTitle(nickName);
		if (avatar != null)
			a.setExtraString1(avatar);
		a.setAlarmContent(preview);
		a.setDate(System.currentTimeMillis());
		int unread = CommonUtils.isStringEmpty(a.getFlagNum(), true) ? 0 : Integer.parseInt(a.getFlagNum().trim());
		a.setFlagNum(String.valueOf(unread + unreadIncrement));
		// Puts the entry (listed or not) in its place by its time and tells the list's observers.
		alarms.setAlwaysTop(context, a.isAlwaysTop(), a);
	}
}
