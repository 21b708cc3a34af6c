package com.renvovan.rainbowchat.logic.chat_root.impl;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.BaseAdapter;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.selsatec.android.widget.WidgetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays the voice messages of a chat list, one at a time. The file is the message's text, kept in
 * the voice directory (SendVoiceHelper); a received one not there yet is downloaded first, with its
 * progress in the message's download status. The adapter keeps which message plays (the abstract
 * getter and setter) and is told of each change.
 */
public abstract class VoicePlayerWrapper {
	private static final String TAG = VoicePlayerWrapper.class.getSimpleName();

	private final Context context;
	private final BaseAdapter adapter;
	private MediaPlayer player;

	public VoicePlayerWrapper(Context context, BaseAdapter adapter) {
		this.context = context;
		this.adapter = adapter;
	}

	protected abstract Message getCurrentVoicePlayingCME();

	protected abstract void setCurrentVoicePlayingCME(Message currentVoicePlayingCME);

	public boolean isEntityVoicePlaying(Message entity) {
		return entity != null && entity == getCurrentVoicePlayingCME();
	}

	/** Marks entity as the one playing (playing) or none; notify tells the adapter. */
	public void setPlayingStatus(Message entity, boolean notify) {
		stopPlayer();
		setCurrentVoicePlayingCME(entity);
		if (notify)
			adapter.notifyDataSetChanged();
	}

	public void clearPlayingStatus(boolean notify) {
		setCurrentVoicePlayingCME(null);
		if (notify)
			adapter.notifyDataSetChanged();
	}

	public void stopVoice() {
		stopPlayer();
		clearPlayingStatus(true);
	}

	/**
	 * Plays the voice of entity (downloading it first when needed; needDump as for
	 * SendVoiceHelper.getVoiceDownloadURL). False when it cannot be started.
	 */
	public boolean playVoice(final Message entity, boolean needDump) {
		String dir = SendVoiceHelper.getSendVoiceSavedDirHasSlash(context);
		String fileName = entity.getText();
		if (dir == null || fileName == null)
			return false;
		File file = new File(dir + fileName);
		if (file.exists() && entity.getDownloadStatus().getStatus() != 1)
			return startPlayer(entity, file);
		if (entity.isOutgoing())
			return false;
		if (entity.getDownloadStatus().getStatus() == 1)
			return true;
		String url = SendVoiceHelper.getVoiceDownloadURL(context, fileName, needDump);
		if (url == null)
			return false;
		entity.getDownloadStatus().setStatus(1);
		entity.getDownloadStatus().setProgress(0);
		adapter.notifyDataSetChanged();
		new DownloadTask(entity, url, file).execute();
		return true;
	}

	public void release() {
		stopPlayer();
		setCurrentVoicePlayingCME(null);
	}

	private boolean startPlayer(final Message entity, File file) {
		stopPlayer();
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(file.getAbsolutePath());
			mp.setOnCompletionListener(p -> {
				if (player == p) {
					stopPlayer();
					if (isEntityVoicePlaying(entity))
						clearPlayingStatus(true);
				}
			});
			mp.setOnErrorListener((p, what, extra) -> {
				Log.w(TAG, "Voice " + file + " failed: " + what + "/" + extra);
				if (player == p) {
					stopPlayer();
					if (isEntityVoicePlaying(entity))
						clearPlayingStatus(true);
				}
				return true;
			});
			mp.prepare();
			mp.start();
			player = mp;
			return true;
		} catch (Exception e) {
			Log.w(TAG, "Voice " + file + " cannot be played", e);
			mp.release();
			return false;
		}
	}

	private void stopPlayer() {
		if (player != null) {
			MediaPlayer p = player;
			player = null;
			try {
				p.stop();
			} catch (IllegalStateException e) {
				Log.d(TAG, "stop: " + e.getMessage());
			}
			p.release();
		}
	}

	/** Downloads to a temporary file, then puts it in place; afterwards plays it if it is still the one chosen. */
	private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
		private final Message entity;
		private final String url;
		private final File file;

		DownloadTask(Message entity, String url, File file) {
			this.entity = entity;
			this.url = url;
			this.file = file;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			File tmp = new File(file.getPath() + ".tmp");
			HttpURLConnection conn = null;
			try {
				File dir = file.getParentFile();
				if (dir != null && !dir.exists())
					dir.mkdirs();
				conn = (HttpURLConnection) new URL(url).openConnection();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return false;
				long total = conn.getContentLength();
				long done = 0;
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						done += n;
						if (total > 0)
							publishProgress((int) (done * 100 / total));
					}
				}
				return done > 0 && tmp.renameTo(file);
			} catch (Exception e) {
				Log.w(TAG, "Voice download from " + url + " failed", e);
				return false;
			} finally {
				if (conn != null)
					conn.disconnect();
				tmp.delete();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			entity.getDownloadStatus().setProgress(values[0]);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			entity.getDownloadStatus().setStatus(ok ? 2 : 3);
			if (isEntityVoicePlaying(entity)) {
				if (!ok || !startPlayer(entity, file)) {
					WidgetUtils.showToast(context, context.getString(R.string.chat_voice_play_failed), WidgetUtils.ToastType.WARN);
					clearPlayingStatus(false);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
}
