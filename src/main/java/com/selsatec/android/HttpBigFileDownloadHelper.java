package com.selsatec.android;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpBigFileDownloadHelper {
	/**
	 * The local name for a file downloaded from url: its "file_name" query parameter, or else a
	 * name made from the URL's hash and the given extension (such as ".mp4").
	 */
	public static String fileNameFromUrl(String url, String extension) {
		String fileName = Uri.parse(url).getQueryParameter("file_name");
		return fileName != null ? fileName : Integer.toHexString(url.hashCode()) + extension;
	}

	/**
	 * Downloads url and appends what it gets to saveDir/fileName. A resumed download passes a URL
	 * that already starts at the local file's length. Progress is reported in percent of
	 * fileLength; the result is the saved file's absolute path, or the exception that stopped it.
	 */
	public static abstract class DownloadAsyncRoot extends AsyncTask<Void, Integer, Object> {
		private final String url;
		private final File file;
		private final long fileLength;

		public DownloadAsyncRoot(Context context, String url, String saveDir, String fileName, long fileLength) {
			this.url = url;
			this.file = new File(saveDir, fileName);
			this.fileLength = fileLength;
		}

		@Override
		protected Object doInBackground(Void... params) {
			HttpURLConnection conn = null;
			try {
				File dir = file.getParentFile();
				if (dir != null && !dir.exists() && !dir.mkdirs())
					throw new IOException("Cannot create " + dir);
				conn = (HttpURLConnection) new URL(url).openConnection();
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
					throw new IOException("HTTP " + code + " from " + url);
				long done = file.length();
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, true)) {
					byte[] buf = new byte[8192];
					int n;
					while (!isCancelled() && (n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						done += n;
						if (fileLength > 0)
							publishProgress((int) (done * 100 / fileLength));
					}
				}
				return file.getAbsolutePath();
			} catch (Exception e) {
				return e;
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof Exception)
				onPostExecute_onException((Exception) result);
			else
				onPostExecute_onSucess((String) result);
		}

		/** Reports success without downloading, for a file that is already complete. */
		public void forceComplete() {
			onPostExecute_onSucess(file.getAbsolutePath());
		}

		protected abstract void onPostExecute_onException(Exception e);

		protected abstract void onPostExecute_onSucess(String filePath);
	}
}
