/*
 * Sends and subscribes to three app-internal broadcasts. Each SEND method builds an Intent for its
 * action, limits it to the app's own package and adds string extras. Each REGISTER method passes a
 * receiver to one shared helper that filters on that single action. Receivers registered here are
 * released through the matching UNREGISTER, which survives being called twice or with null.
 */
package com.renvovan.rainbowchat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 * The app's own broadcasts, delivered only inside the app.
 */
public class BroadcastToolKits {
	private static final String TAG = "BroadcastToolKits";
	private static final String ACTION_FRIEND_REMARK_CHANGED = "com.renvovan.rainbowchat.FRIEND_REMARK_CHANGED";
	private static final String ACTION_LOCATION_MSG_PREVIEW_IMG_UPLOADED = "com.renvovan.rainbowchat.LOCATION_MSG_PREVIEW_IMG_UPLOADED";
	private static final String ACTION_REVOKE_CMD_RECIEVED = "com.renvovan.rainbowchat.REVOKE_CMD_RECIEVED";

	/** Extras: "friend_uid" and "friend_nickname_with_remark". */
	public static void friendRemarkChanged_SEND(Context context, String friendUid, String friendNicknameWithRemark) {
		// setPackage limits delivery to receivers in this app's package, so other apps with a
		// matching filter never get the uid and remark extras.
		context.sendBroadcast(new Intent(ACTION_FRIEND_REMARK_CHANGED)
				.setPackage(context.getPackageName())
				.putExtra("friend_uid", friendUid)
				.putExtra("friend_nickname_with_remark", friendNicknameWithRemark));
	}

	public static void friendRemarkChanged_REGISTER(Context context, BroadcastReceiver receiver) {
		register(context, receiver, ACTION_FRIEND_REMARK_CHANGED);
	}

	/**
	 * No action is needed here: unregistering removes the receiver from every filter it was
	 * registered with, so all three UNREGISTER methods behave the same.
	 */
	public static void friendRemarkChanged_UNREGISTER(Context context, BroadcastReceiver receiver) {
		unregister(context, receiver);
	}

	public static void locationMsgPreviewImgUploaded_REGISTER(Context context, BroadcastReceiver receiver) {
		register(context, receiver, ACTION_LOCATION_MSG_PREVIEW_IMG_UPLOADED);
	}

	public static void locationMsgPreviewImgUploaded_UNREGISTER(Context context, BroadcastReceiver receiver) {
		unregister(context, receiver);
	}

	/** A revoke command was confirmed (sent) or received. Extras: "fp_for_revoke_cmd" and "fp_for_message". */
	public static void revokeCMDRecieved_SEND(Context context, String fpForRevokeCmd, String fpForMessage) {
		context.sendBroadcast(new Intent(ACTION_REVOKE_CMD_RECIEVED)
				.setPackage(context.getPackageName())
				.putExtra("fp_for_revoke_cmd", fpForRevokeCmd)
				.putExtra("fp_for_message", fpForMessage));
	}

	public static void revokeCMDRecieved_REGISTER(Context context, BroadcastReceiver receiver) {
		register(context, receiver, ACTION_REVOKE_CMD_RECIEVED);
	}

	public static void revokeCMDRecieved_UNREGISTER(Context context, BroadcastReceiver receiver) {
		unregister(context, receiver);
	}

	private static void register(Context context, BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter(action);
		// From Android 13 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED stops
		// broadcasts from other apps for this action from reaching the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
	}

	/** A receiver that is null or not registered is ignored. */
	private static void unregister(Context context, BroadcastReceiver receiver) {
		if (receiver == null)
			return;
		// unregisterReceiver throws IllegalArgumentException for a receiver not registered on this
		// context, such as on a second call; it is logged as a warning instead of reaching the
		// caller.
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, e.getMessage());
		}
	}
}
