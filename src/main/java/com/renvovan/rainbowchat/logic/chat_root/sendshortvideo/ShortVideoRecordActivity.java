/*
 * Turns one button into a start/stop toggle around a timed recording. The first press stores the
 * start time and schedules an automatic stop at Const.SHORT_VIDEO_RECORD_MAX_TIME. A second press,
 * or that timer, calls stopRecording, which works out the duration and writes a file sized by it
 * into the short-video folder. It then finishes with the path, the duration and whether the
 * maximum was reached. startedAt is the state shared by the button and the timer, and onDestroy
 * cancels a timer that is still pending.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendshortvideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.R;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The short-video recorder. The camera is a stand-in: between start and stop (or the maximum
 * length) nothing is filmed, and a small file standing for the video is written into the
 * short-video folder. The result carries "path", "duration" (long, ms) and "reachedMaxRecordTime".
 */
public class ShortVideoRecordActivity extends ActivityRoot {
	private static final String TAG = ShortVideoRecordActivity.class.getSimpleName();
	/**
	 * The result Intent uses these keys; the caller reads the duration as a long in milliseconds.
	 */
	public static final String RESULT_PATH = "path";
	public static final String RESULT_DURATION = "duration";
	public static final String RESULT_REACHED_MAX_RECORD_TIME = "reachedMaxRecordTime";

	/**
	 * Bound to the main looper, so the automatic stop runs on the UI thread, where it may change
	 * views and call finish.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable maxTimeReached = () -> stopRecording(true);
	/**
	 * Holds -1 while idle; any other value is the elapsedRealtime at which recording started.
	 */
	private long startedAt = -1;
	private TextView statusView;
	private Button recordButton;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.short_video_record_titleBar;
		setContentView(R.layout.chatting_short_video_record);
		setTitle(R.string.chat_media_video_record_title);
		statusView = findViewById(R.id.short_video_record_statusView);
		recordButton = findViewById(R.id.short_video_record_recordBtn);
	}

	@Override
	protected void initListeners() {
		recordButton.setOnClickListener(v -> {
			// Because startedAt is the only state, a press while idle starts and any other press
			// stops.
			if (startedAt < 0)
				startRecording();
			else
				stopRecording(false);
		});
	}

	private void startRecording() {
		startedAt = SystemClock.elapsedRealtime();
		statusView.setText(R.string.chat_media_recording);
		recordButton.setText(R.string.chat_media_record_stop);
		handler.postDelayed(maxTimeReached, Const.SHORT_VIDEO_RECORD_MAX_TIME);
	}

	private void stopRecording(boolean reachedMax) {
		// Removing the timer first means a manual stop is never followed by a second stop when the
		// timer fires.
		handler.removeCallbacks(maxTimeReached);
		// The timer path always reports exactly the maximum. A tap is capped at the maximum too,
		// so a press that lands just after the limit cannot report more; for example, a tap 4500
		// ms after the start gives 4500.
		long duration = reachedMax ? Const.SHORT_VIDEO_RECORD_MAX_TIME
				: Math.min(SystemClock.elapsedRealtime() - startedAt, Const.SHORT_VIDEO_RECORD_MAX_TIME);
		// The state returns to idle before the file is written, so a failure still leaves the
		// toggle consistent.
		startedAt = -1;
		// The wall-clock milliseconds in the name give each recording its own file in the
		// received-short-video folder.
		File file = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + "record_" + System.currentTimeMillis() + ".mp4");
		try {
			writeVideo(file, duration);
		} catch (IOException e) {
			// On a write failure the user sees an error toast and the caller gets RESULT_CANCELED
			// with no data.
			Log.w(TAG, "Writing " + file + " failed", e);
			WidgetUtils.showToast(this, $$(R.string.chat_media_record_failed), WidgetUtils.ToastType.ERROR);
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		setResult(Activity.RESULT_OK, new Intent()
				.putExtra(RESULT_PATH, file.getAbsolutePath())
				.putExtra(RESULT_DURATION, duration)
				.putExtra(RESULT_REACHED_MAX_RECORD_TIME, reachedMax));
		finish();
	}

	/** An MP4 "ftyp" box, then a "free" box (about 1 KB a second) naming when it was recorded. */
	private static void writeVideo(File file, long durationMs) throws IOException {
		// The result of mkdirs is not checked; if the folder cannot be made, the FileOutputStream
		// below throws an IOException instead.
		file.getParentFile().mkdirs();
		byte[] note = ("recorded " + System.currentTimeMillis() + ", " + durationMs + " ms").getBytes(StandardCharsets.US_ASCII);
		// The size counts the 8-byte box header, the note and about 1024 bytes per second. For
		// example, a 40-byte note and 2000 ms give 8 + 40 + 2048 = 2096.
		int freeSize = 8 + note.length + (int) (durationMs * 1024 / 1000);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
			// The box size is written as four big-endian bytes followed by the box type, and that
			// size includes these 8 header bytes.
			out.write(new byte[]{(byte) (freeSize >>> 24), (byte) (freeSize >>> 16), (byte) (freeSize >>> 8), (byte) freeSize, 'f', 'r', 'e', 'e'});
			out.write(note);
			// Zero bytes pad the box so that its length on disk matches freeSize.
			out.write(new byte[freeSize - 8 - note.length]);
		}
	}

	@Override
	protected void onDestroy() {
		// A timer left pending would call stopRecording, and with it setResult and finish, on an
		// activity that is already destroyed.
		handler.removeCallbacks(maxTimeReached);
		super.onDestroy();
	}
}
