/*
 * Shows a video through VideoPlayWrapper, either straight from a local path in the launching
 * intent or after fetching a URL into the given directory and playing the saved file once the
 * download succeeds. The download task and the player are both stopped when the screen is
 * destroyed.
 */
package com.selsatec.android.shortvideo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.renvovan.rainbowchat.R;
import com.selsatec.android.HttpBigFileDownloadHelper;

import java.io.File;

/** Plays a short video from a local file, or downloads it from a URL into a dir first. */
public class ShortVideoPlayerActivity extends Activity {
	public static final String EXTRA_VIDEO_PATH = "videoPath";
	public static final String EXTRA_VIDEO_URL = "videoUrl";
	/** The dir a URL's video is downloaded into. */
	public static final String EXTRA_SAVE_DIR = "saveDir";

	private static final String TAG = "ShortVideoPlayer";

	private VideoPlayWrapper player;
	private HttpBigFileDownloadHelper.DownloadAsyncRoot download;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_short_video_player_activity);
		player = new VideoPlayWrapper(this);

		String path = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
		String url = getIntent().getStringExtra(EXTRA_VIDEO_URL);
		// A path takes precedence over a URL; with neither extra the screen stays open and plays
		// nothing.
		if (path != null)
			player.play(path);
		else if (url != null)
			downloadAndPlay(url, getIntent().getStringExtra(EXTRA_SAVE_DIR));
	}

	private void downloadAndPlay(String url, String saveDir) {
		String fileName = HttpBigFileDownloadHelper.fileNameFromUrl(url, ".mp4");
		// The download appends, and this URL fetches the whole file.
		new File(saveDir, fileName).delete();
		download = new HttpBigFileDownloadHelper.DownloadAsyncRoot(this, url, saveDir, fileName, 0) {
			@Override
			protected void onPostExecute_onSucess(String filePath) {
				player.play(filePath);
			}

			@Override
			protected void onPostExecute_onException(Exception e) {
				Log.w(TAG, "Download of " + url + " failed", e);
				Toast.makeText(ShortVideoPlayerActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		};
		download.execute();
	}

	@Override
	protected void onDestroy() {
		// download is only set when a URL was fetched, so a screen opened with a path skips this;
		// cancel(true) stops a download still running so its callbacks do not touch a destroyed
		// screen.
		if (download != null)
			download.cancel(true);
		// player is always created in onCreate, so it needs no null check here.
		player.stop();
		super.onDestroy();
	}
}
