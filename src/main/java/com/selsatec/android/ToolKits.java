/*
 * Static helpers that wrap Android system services, media APIs and formatting for screens; each
 * method stands alone, shares no state with the others and needs no particular call order.
 */
package com.selsatec.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selsatec.epc.common.file.FileHelper;

import java.text.MessageFormat;
import java.util.Locale;

public class ToolKits {
	public static void hideInputMethod(Activity activity, View view) {
		// Nothing happens when the service is missing or no view is given, because the window
		// token to hide from comes from the view.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** The string resource formatted as a MessageFormat pattern ({0}, {1} ...). */
	public static String i18n(Context context, int resId, Object... args) {
		// MessageFormat treats a single quote as the start of a quoted span, so a quote in the
		// resource text must be doubled to appear and to keep later {n} arguments substituted.
		return MessageFormat.format(context.getString(resId), args);
	}

	public static void copyTextToClipborad(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null)
			cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/** Same lowercase hex as {@link FileHelper#getFileMD5(String)}. */
	public static String getFileMD5(String path) throws Exception {
		return FileHelper.getFileMD5(path);
	}

	/** The video's first frame, or null if it cannot be read. */
	public static Bitmap getFirstFrameForVideo(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// The one-argument form takes a key frame near time 0 in microseconds and can itself
			// return null.
			return retriever.getFrameAtTime(0);
		} catch (RuntimeException e) {
			// A path that cannot be opened makes setDataSource throw IllegalArgumentException, a
			// RuntimeException, so the caller gets null instead of a crash.
			return null;
		} finally {
			try {
				// Release runs on both the success and failure paths; its own exception is dropped
				// so it cannot replace the returned frame.
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static boolean isEmail(String s) {
		return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}

	/** Seconds as "mm:ss", e.g. 75 gives "01:15". */
	public static String durationFormatToString(int seconds) {
		// Minutes are not capped at 59: 3725 seconds gives "62:05". Locale.ROOT keeps the digits
		// ASCII whatever the device language.
		return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
