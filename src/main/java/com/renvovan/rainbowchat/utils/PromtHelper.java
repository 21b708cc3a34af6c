package com.renvovan.rainbowchat.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.util.Log;

/**
 * The prompt sounds. The app ships no tone of its own, so each plays the device's notification sound.
 */
public class PromtHelper {
	private static final String TAG = "PromtHelper";

	public static void messagePromt(Context context) {
		play(context);
	}

	public static void newFriendAddSucessPromt(Context context) {
		play(context);
	}

	public static void tixintPromt(Context context) {
		play(context);
	}

	public static void voiceSendPromt(Context context) {
		play(context);
	}

	/** A device without a playable sound stays silent. */
	private static void play(Context context) {
		try {
			Ringtone tone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (tone != null)
				tone.play();
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());
		}
	}
}
