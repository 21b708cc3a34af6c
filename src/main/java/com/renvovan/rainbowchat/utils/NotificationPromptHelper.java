/*
 * Posts status-bar notifications for chat events through one shared path. Each public method picks
 * a tag, an id (a friend's uid, a group id or none), a title and a text, and passes them to show.
 * By default the target is the portal intent; the two call requests supply their own. show makes
 * sure the high-importance channel exists on Android O and later, wraps the target in a
 * PendingIntent whose request code is the id's hash, and posts it under the tag and that same
 * hash. A later notification with the same tag and id therefore replaces the earlier one, and
 * cancalAllNotification clears everything this app has posted.
 */
package com.renvovan.rainbowchat.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;

/**
 * The status bar notifications; a tap on one opens the main screen, on a voice call request the chat being called,
 * on a video call request the incoming video call screen.
 */
public class NotificationPromptHelper {
	/**
	 * Used both when the channel is created and when each notification is built, so the two uses
	 * must stay equal.
	 */
	private static final String CHANNEL_ID = "chat_prompts";

	/**
	 * Tags keep kinds apart: one friend uid under TAG_FRIEND_MESSAGE and under TAG_NEW_FRIEND
	 * gives two notifications, not a replacement.
	 */
	private static final String TAG_FRIEND_MESSAGE = "friend_message";
	private static final String TAG_GROUP_MESSAGE = "group_message";
	private static final String TAG_ADD_FRIEND_ERROR = "add_friend_error";
	private static final String TAG_ADD_FRIEND_REQUEST = "add_friend_request";
	private static final String TAG_NEW_FRIEND = "new_friend";
	private static final String TAG_ADD_FRIEND_REJECTED = "add_friend_rejected";
	private static final String TAG_GROUP_INVITED = "group_invited";
	/**
	 * Voice and video requests share this tag, so a new request of either kind from a friend
	 * replaces that friend's pending one.
	 */
	private static final String TAG_CALL_REQUEST = "call_request";

	public static void cancalAllNotification(Context context) {
		manager(context).cancelAll();
	}

	public static void showRecievedFriendMessageNotivication(Context context, String friendUid, String friendNickname, String msgTip) {
		show(context, TAG_FRIEND_MESSAGE, friendUid, friendNickname, msgTip);
	}

	/** "nickname: message" under the group's name; the message as the conversation list previews it. */
	public static void showAGroupChatMsgNotivication(Context context, boolean isWorldChat, int msgType, String msgContent,
			String senderNickname, String gid, String groupName) {
		// A null group name falls back to the app name, so the title is never null.
		show(context, TAG_GROUP_MESSAGE, gid, groupName != null ? groupName : context.getString(R.string.app_name),
				senderNickname + ": " + MessageExt.parseMessageContentPreview(context, msgContent, msgType));
	}

	public static void showAddFriendRequest_RESPONSE$FOR$ERROR_SERVER$TO$ANotivication(Context context, String errorMessage) {
		// With no id the key is the tag plus 0, so each new error replaces the previous one.
		show(context, TAG_ADD_FRIEND_ERROR, null, context.getString(R.string.app_name), errorMessage);
	}

	public static void showAddFriendRequestNotivication(Context context, RosterElementEntity requester) {
		// Keyed by the requester's uid, so a repeated request from the same user replaces the
		// older notification instead of adding one.
		show(context, TAG_ADD_FRIEND_REQUEST, requester.getUser_uid(), context.getString(R.string.app_name),
				context.getString(R.string.notification_add_friend_request, requester.getNickname()));
	}

	public static void showNewFriendAddSucessNotivication(Context context, String friendNickname, String friendUid) {
		show(context, TAG_NEW_FRIEND, friendUid, context.getString(R.string.app_name),
				context.getString(R.string.notification_new_friend, friendNickname));
	}

	public static void showAddFriendBeRejectNotivication(Context context, RosterElementEntity rejecter) {
		show(context, TAG_ADD_FRIEND_REJECTED, rejecter.getUser_uid(), context.getString(R.string.app_name),
				context.getString(R.string.notification_add_friend_rejected, rejecter.getNickname()));
	}

	public static void showMyselfBeInvitedGroupNotivication(Context context, String groupName, String gid) {
		show(context, TAG_GROUP_INVITED, gid, context.getString(R.string.app_name),
				context.getString(R.string.notification_group_invited, groupName));
	}

	public static void showVoiceAndVideoRequestNotivication(Context context, String friendUid, String friendName) {
		show(context, TAG_CALL_REQUEST, friendUid, context.getString(R.string.app_name),
				context.getString(R.string.notification_video_call_request, friendName),
				IntentFactory.createVideoCallComeIntent(context, friendUid));
	}

	public static void showRealTimeVoiceRequestNotivication(Context context, String friendUid, String friendName) {
		// The time is taken when the notification is posted, not when it is tapped.
		show(context, TAG_CALL_REQUEST, friendUid, context.getString(R.string.app_name),
				context.getString(R.string.notification_voice_call_request, friendName),
				IntentFactory.createChatIntent(context, friendUid, true, System.currentTimeMillis()));
	}

	/** One notification per tag and id: a newer one replaces the older. */
	private static void show(Context context, String tag, String id, String title, String text) {
		// Taps open the portal intent.
		show(context, tag, id, title, text, IntentFactory.createPortalIntent(context));
	}

	private static void show(Context context, String tag, String id, String title, String text, Intent target) {
		NotificationManager nm = manager(context);
		// Channels exist only from Android O on. Creating the channel on every call does no harm:
		// an existing channel keeps its importance, and only its name can be updated.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH));

		// addFlags changes the given intent and returns it. CLEAR_TOP with SINGLE_TOP brings an
		// existing instance forward instead of stacking a copy.
		Intent intent = target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// UPDATE_CURRENT makes a matching PendingIntent carry the newest extras, since intents
		// that differ only in extras count as the same.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// FLAG_IMMUTABLE exists from API 23. From Android 12 on, a PendingIntent must state
		// whether it is mutable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		// The request code is the id's hash (0 for null), so different ids get separate
		// PendingIntents with their own extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id == null ? 0 : id.hashCode(), intent, flags);

		// The notification key is tag plus hashed id. Auto-cancel removes the notification once it
		// is tapped.
		nm.notify(tag, id == null ? 0 : id.hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build());
	}

	private static NotificationManager manager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
