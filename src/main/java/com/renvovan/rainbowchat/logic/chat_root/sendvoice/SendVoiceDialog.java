/*
 * Shows a small record dialog for a voice message. Its one button toggles between startRecording,
 * which stores the start time and arms an automatic stop at SendVoiceHelper.MAX_DURATION_FOR_SEND,
 * and stopAndSend. stopAndSend writes an AMR file of NO_DATA frames sized by the elapsed time and
 * passes it to SendVoiceProcessor. startedAt and the pending timer are the shared state, and hide,
 * dismiss and reset each clear the timer.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;
import com.selsatec.android.widget.WidgetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Records a voice message and sends it with SendVoiceProcessor. The microphone is a stand-in: the
 * recording is silence as long as the time between start and stop (at most
 * SendVoiceHelper.MAX_DURATION_FOR_SEND), written as an AMR file.
 */
public class SendVoiceDialog extends Dialog {
	private static final String TAG = SendVoiceDialog.class.getSimpleName();
	/** AMR-NB frames last 20 ms; a NO_DATA frame is its one header byte. */
	private static final int AMR_FRAME_MS = 20;
	private static final byte AMR_NO_DATA_FRAME = 0x7C;

	private final Activity activity;
	private final String toId;
	private final String usedFor;
	/**
	 * Runs the automatic stop on the main thread, so stopAndSend may touch the dialog and show
	 * toasts.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable maxTimeReached = this::stopAndSend;
	/**
	 * Holds -1 while idle; any other value is the elapsedRealtime at which recording started.
	 */
	private long startedAt = -1;
	private TextView statusView;
	private Button recordButton;

	/** usedFor: Const.CHAT_TYPE_*; toId: the receiver (or several, comma-separated). */
	public SendVoiceDialog(Activity activity, String toId, String usedFor) {
		super(activity);
		this.activity = activity;
		this.toId = toId;
		this.usedFor = usedFor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.chat_media_voice_title);
		setContentView(R.layout.chatting_send_voice_dialog);
		statusView = findViewById(R.id.send_voice_statusView);
		recordButton = findViewById(R.id.send_voice_recordBtn);
		recordButton.setOnClickListener(v -> {
			if (startedAt < 0)
				startRecording();
			else
				stopAndSend();
		});
		// Cancel hides the dialog rather than dismissing it, so the same dialog can be shown
		// again; hide also stops a running recording without sending.
		findViewById(R.id.send_voice_cancelBtn).setOnClickListener(v -> hide());
	}

	@Override
	public void show() {
		super.show();
		// reset runs after super.show because the views it uses are first looked up in onCreate,
		// which the first show triggers.
		reset();
	}

	@Override
	public void hide() {
		// Clearing both the timer and startedAt here means a hidden dialog never sends on its own.
		handler.removeCallbacks(maxTimeReached);
		startedAt = -1;
		super.hide();
	}

	@Override
	public void dismiss() {
		handler.removeCallbacks(maxTimeReached);
		super.dismiss();
	}

	private void reset() {
		handler.removeCallbacks(maxTimeReached);
		startedAt = -1;
		statusView.setText(R.string.chat_media_voice_ready);
		recordButton.setText(R.string.chat_media_record_start);
	}

	private void startRecording() {
		startedAt = SystemClock.elapsedRealtime();
		statusView.setText(R.string.chat_media_recording);
		recordButton.setText(R.string.chat_media_voice_stop_and_send);
		handler.postDelayed(maxTimeReached, SendVoiceHelper.MAX_DURATION_FOR_SEND);
	}

	private void stopAndSend() {
		// The duration must be read before hide(), because hide sets startedAt back to -1.
		long duration = Math.min(SystemClock.elapsedRealtime() - startedAt, SendVoiceHelper.MAX_DURATION_FOR_SEND);
		// Hiding first also cancels the timer, so a manual stop cannot be followed by a second
		// send.
		hide();
		String dir = SendVoiceHelper.getSendVoiceSavedDirHasSlash(activity);
		File file = new File(dir + SendVoiceHelper.TEMP_VOICE_FILE_NAME_PREFIX + System.currentTimeMillis() + ".amr");
		try {
			// A missing voice folder is turned into an IOException so that it takes the same
			// failure path as a write error.
			if (dir == null)
				throw new IOException("no voice folder");
			file.getParentFile().mkdirs();
			// One frame byte stands for each whole 20 ms, and any remainder is dropped. For
			// example, 3050 ms gives 152 frames; less than 20 ms gives a header-only file.
			byte[] frames = new byte[(int) (duration / AMR_FRAME_MS)];
			Arrays.fill(frames, AMR_NO_DATA_FRAME);
			try (OutputStream out = new FileOutputStream(file)) {
				// This header line marks the file as AMR before the frames.
				out.write("#!AMR\n".getBytes("US-ASCII"));
				out.write(frames);
			}
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Writing " + file + " failed", e);
			WidgetUtils.showToast(activity, activity.getString(R.string.chat_sendvoice_voice_send_faild), WidgetUtils.ToastType.WARN);
			return;
		}
		// The processor receives the absolute path and the duration in milliseconds.
		new SendVoiceProcessor(activity, usedFor, toId, file.getAbsolutePath(), duration).doSend();
	}
}
