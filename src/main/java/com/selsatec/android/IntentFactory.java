/*
 * Builds intents for the image viewer and the short-video player, each in a local-file form and a
 * URL form. The URL forms also pass the folder to download into.
 */
package com.selsatec.android;

import android.content.Context;
import android.content.Intent;

import com.selsatec.android.shortvideo.ShortVideoPlayerActivity;
import com.selsatec.android.widget.ImageViewActivity;

public class IntentFactory {
	public static Intent createImageViewActivityIntent_fromFile(Context context, String filePath) {
		// The type extra tells the viewer to read the source as a file path.
		return new Intent(context, ImageViewActivity.class)
				.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_TYPE, ImageViewActivity.IMAGE_DATA_TYPE_FILE)
				.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_SRC, filePath);
	}

	/** The viewer downloads the picture into saveDir, then shows it. */
	public static Intent createImageViewActivityIntent_fromUrl(Context context, String url, String saveDir) {
		// Here the type marks the source as a URL, and the save dir is added for the download.
		return new Intent(context, ImageViewActivity.class)
				.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_TYPE, ImageViewActivity.IMAGE_DATA_TYPE_URL)
				.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_SRC, url)
				.putExtra(ImageViewActivity.EXTRA_IMAGE_SAVE_DIR, saveDir);
	}

	public static Intent createShortVideoPlayerActivityIntent_fromFile(Context context, String filePath) {
		return new Intent(context, ShortVideoPlayerActivity.class)
				.putExtra(ShortVideoPlayerActivity.EXTRA_VIDEO_PATH, filePath);
	}

	/** The player downloads the video into saveDir, then plays it. */
	public static Intent createShortVideoPlayerActivityIntent_fromUrl(Context context, String url, String saveDir) {
		// Unlike the file form, this sets the URL and save-dir extras instead of a path.
		return new Intent(context, ShortVideoPlayerActivity.class)
				.putExtra(ShortVideoPlayerActivity.EXTRA_VIDEO_URL, url)
				.putExtra(ShortVideoPlayerActivity.EXTRA_SAVE_DIR, saveDir);
	}
}
