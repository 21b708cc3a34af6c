package com.selsatec.android.widget;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.selsatec.android.BitmapHelper;
import com.selsatec.android.HttpBigFileDownloadHelper;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loads pictures cached as files in one directory: from memory or the file at once, otherwise by
 * downloading the URL into that file and then calling back on the UI thread.
 */
public class AsyncBitmapLoader {
	public interface ImageCallBack {
		void imageLoad(ImageView imageView, Bitmap bitmap);

		void imageLoadFaild(ImageView imageView);
	}

	private final String cacheDirHasSlash;
	private final Map<String, SoftReference<Bitmap>> memoryCache = new HashMap<>();
	private final Set<String> downloading = new HashSet<>();

	public AsyncBitmapLoader(String cacheDirHasSlash) {
		this.cacheDirHasSlash = cacheDirHasSlash;
	}

	/**
	 * The picture saved as fileName in the cache dir, or null while it is being downloaded from
	 * url; callBack then gets it. Without url and file, callBack is told of the failure at once.
	 */
	public Bitmap loadBitmap(final ImageView imageView, String url, String fileName, final ImageCallBack callBack) {
		final String path = cacheDirHasSlash + fileName;
		SoftReference<Bitmap> ref = memoryCache.get(path);
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap != null || downloading.contains(path))
			return bitmap;

		bitmap = decode(path);
		if (bitmap != null)
			return bitmap;

		if (url == null || fileName == null) {
			callBack.imageLoadFaild(imageView);
			return null;
		}

		downloading.add(path);
		// A file that is there but cannot be decoded is an interrupted download; the download appends.
		new File(path).delete();
		new HttpBigFileDownloadHelper.DownloadAsyncRoot(imageView.getContext(), url, cacheDirHasSlash, fileName, 0) {
			@Override
			protected void onPostExecute_onSucess(String filePath) {
				downloading.remove(path);
				Bitmap downloaded = decode(path);
				if (downloaded != null) {
					callBack.imageLoad(imageView, downloaded);
				} else {
					new File(path).delete();
					callBack.imageLoadFaild(imageView);
				}
			}

			@Override
			protected void onPostExecute_onException(Exception e) {
				downloading.remove(path);
				new File(path).delete();
				callBack.imageLoadFaild(imageView);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return null;
	}

	private Bitmap decode(String path) {
		if (!new File(path).isFile())
			return null;
		Bitmap bitmap = BitmapHelper.loadLocalBitmap(path, BitmapHelper.computeSampleSize2(path));
		if (bitmap != null)
			memoryCache.put(path, new SoftReference<>(bitmap));
		return bitmap;
	}
}
