/*
 * Checks for a URL, clears any old file, starts the asynchronous download and, when it succeeds,
 * opens the installer.
 */
package com.selsatec.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the new APK into the cache dir and then opens the system installer on it. The
 * installer gets the file through a FileProvider with the authority "<package>.fileprovider".
 */
public class AutoUpdateDaemon {
	private static final String TAG = "AutoUpdateDaemon";

	private final Activity activity;
	private final String latestVersionCode;
	private final long apkFileSize;
	private final String apkUrl;

	public AutoUpdateDaemon(Activity activity, String latestVersionCode, long apkFileSize, String apkUrl) {
		this.activity = activity;
		this.latestVersionCode = latestVersionCode;
		this.apkFileSize = apkFileSize;
		this.apkUrl = apkUrl;
	}

	public void doUpdate() throws Exception {
		if (apkUrl == null || apkUrl.trim().isEmpty())
			throw new IllegalArgumentException("No APK URL");
		// The name depends only on the version, so it is deleted first: the downloader appends to
		// an existing file, and leftover bytes would corrupt the APK.
		File apk = new File(activity.getCacheDir(), "update_" + latestVersionCode + ".apk");
		if (apk.exists() && !apk.delete())
			throw new IOException("Cannot replace " + apk);
		// execute returns at once, so doUpdate throws only for the checks above. The callbacks run
		// later on the main thread.
		new HttpBigFileDownloadHelper.DownloadAsyncRoot(activity, apkUrl, apk.getParent(), apk.getName(), apkFileSize) {
			@Override
			protected void onPostExecute_onSucess(String filePath) {
				try {
					install(new File(filePath));
				} catch (RuntimeException e) {
					Log.w(TAG, "Cannot open the installer on " + filePath, e);
				}
			}

			@Override
			protected void onPostExecute_onException(Exception e) {
				Log.w(TAG, "APK download from " + apkUrl + " failed", e);
			}
		}.execute();
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk)
				, "application/vnd.android.package-archive");
		// Without this grant the installer cannot read the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}
}
