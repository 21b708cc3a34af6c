/*
 * Shows one picture below a title bar, loading it from a file path, a content Uri or a downloaded
 * URL as the intent extras say. initViews builds the whole layout in code and then calls
 * loadImage, which reads the fields that initDataFromIntent fills. Every load path ends in
 * showImage with a bitmap or null, and showImage keeps that bitmap in mBmOriginalForView for
 * savePicToGalery to write to the media store. A URL download runs on the thread pool and is kept
 * in a field so onDestroy can cancel it.
 */
package com.selsatec.android.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvovan.rainbowchat.R;
import com.selsatec.android.BitmapHelper;
import com.selsatec.android.HttpBigFileDownloadHelper;
import com.selsatec.android.UriToFileHelper;

import java.io.File;
import java.io.InputStream;

/**
 * Shows a picture full size: from a file path, a Uri, or a URL that is first downloaded into a
 * given dir (named by the URL's "file_name" query parameter when it has one). The title bar's
 * right button saves it to the gallery; a function bar with one button is hidden unless a
 * subclass shows it, and its button calls fireOpr().
 */
public class ImageViewActivity extends ActivityRoot {
	/** The picture's file path, Uri string or URL, as EXTRA_IMAGE_DATA_TYPE says. */
	public static final String EXTRA_IMAGE_DATA_SRC = "imageDataSrc";
	/** One of IMAGE_DATA_TYPE_FILE, IMAGE_DATA_TYPE_URI, IMAGE_DATA_TYPE_URL (int). */
	public static final String EXTRA_IMAGE_DATA_TYPE = "imageDataType";
	/** The dir a URL's picture is downloaded into. */
	public static final String EXTRA_IMAGE_SAVE_DIR = "imageSaveDir";
	/** Opaque strings for subclasses (mExData1, mExData2). */
	public static final String EXTRA_EX_DATA1 = "exData1";
	public static final String EXTRA_EX_DATA2 = "exData2";
	public static final int IMAGE_DATA_TYPE_FILE = 0;
	public static final int IMAGE_DATA_TYPE_URI = 1;
	public static final int IMAGE_DATA_TYPE_URL = 2;

	/**
	 * FILE by default, and set back to FILE once a URL download has finished.
	 */
	protected int mImageDataType = IMAGE_DATA_TYPE_FILE;
	/** After a URL's download this is the saved file's path and mImageDataType is FILE. */
	protected String mImageDataSrc;
	protected String mExData1;
	protected String mExData2;
	/**
	 * The bitmap last passed to showImage, null after a failed load; this is the bitmap
	 * savePicToGalery saves.
	 */
	protected Bitmap mBmOriginalForView;
	protected Button mBtnSavePicToGalery;

	/**
	 * When null, downloadImage uses the app's cache dir.
	 */
	private String saveDir;
	private ImageView imageView;
	private LinearLayout functionBarLayout;
	private Button functionButton1;
	/**
	 * The running URL download; it stays null for file and Uri sources.
	 */
	private HttpBigFileDownloadHelper.DownloadAsyncRoot download;

	@Override
	protected void initDataFromIntent() {
		Intent intent = getIntent();
		// A missing type extra falls back to FILE, so a path extra on its own is enough.
		mImageDataType = intent.getIntExtra(EXTRA_IMAGE_DATA_TYPE, IMAGE_DATA_TYPE_FILE);
		mImageDataSrc = intent.getStringExtra(EXTRA_IMAGE_DATA_SRC);
		saveDir = intent.getStringExtra(EXTRA_IMAGE_SAVE_DIR);
		mExData1 = intent.getStringExtra(EXTRA_EX_DATA1);
		mExData2 = intent.getStringExtra(EXTRA_EX_DATA2);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		// The layout has no XML ids, so the title bar gets a freshly generated one.
		customeTitleBarResId = View.generateViewId();
		CustomeTitleBar titleBar = new CustomeTitleBar(this, null);
		titleBar.setId(customeTitleBarResId);
		root.addView(titleBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, WidgetUtils.dip2px(this, 48)));

		imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Height 0 with weight 1 gives the picture all the height the title bar and the function
		// bar leave over.
		root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		functionBarLayout = new LinearLayout(this);
		functionBarLayout.setGravity(Gravity.CENTER);
		// The bar and its button both start GONE; a subclass shows them through
		// getFunctionBarLayout and getFunctionButton1.
		functionBarLayout.setVisibility(View.GONE);
		functionButton1 = new Button(this);
		functionButton1.setVisibility(View.GONE);
		functionButton1.setOnClickListener(v -> fireOpr());
		functionBarLayout.addView(functionButton1);
		root.addView(functionBarLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(root);

		mBtnSavePicToGalery = titleBar.getRightGeneralButton();
		mBtnSavePicToGalery.setText($$(R.string.framework_widget_image_save));
		mBtnSavePicToGalery.setVisibility(View.VISIBLE);
		mBtnSavePicToGalery.setOnClickListener(v -> savePicToGalery());

		// Loading starts only after setContentView, because showImage writes into imageView.
		loadImage();
	}

	public View getFunctionBarLayout() {
		return functionBarLayout;
	}

	public Button getFunctionButton1() {
		return functionButton1;
	}

	/** Called when function button 1 is tapped. */
	protected void fireOpr() {
	}

	private void loadImage() {
		// No source at all counts as a failed load, so the error toast shows.
		if (mImageDataSrc == null) {
			showImage(null);
		} else if (mImageDataType == IMAGE_DATA_TYPE_URL) {
			downloadImage(mImageDataSrc);
		} else if (mImageDataType == IMAGE_DATA_TYPE_URI) {
			// A Uri that resolves to an existing local file is decoded from that file with
			// sampling; any other Uri, for example one with no file path, is read as a stream at
			// full size.
			Uri uri = Uri.parse(mImageDataSrc);
			String path = UriToFileHelper.getPath(this, uri);
			showImage(path != null && new File(path).isFile() ? decodeFile(path) : decodeStream(uri));
		} else {
			showImage(decodeFile(mImageDataSrc));
		}
	}

	private void downloadImage(String url) {
		// For example ...?file_name=a.png is saved as a.png; with no such parameter the name is
		// the URL's hash code in hex plus ".jpg", so the same URL always maps to the same file.
		String fileName = Uri.parse(url).getQueryParameter("file_name");
		if (fileName == null)
			fileName = Integer.toHexString(url.hashCode()) + ".jpg";
		String dir = saveDir != null ? saveDir : getCacheDir().getAbsolutePath();
		// The download appends, and this URL fetches the whole file.
		new File(dir, fileName).delete();
		download = new HttpBigFileDownloadHelper.DownloadAsyncRoot(this, url, dir, fileName, 0) {
			@Override
			protected void onPostExecute_onSucess(String filePath) {
				// From here on the downloaded file is the source, just as if a file path had been
				// passed.
				mImageDataType = IMAGE_DATA_TYPE_FILE;
				mImageDataSrc = filePath;
				showImage(decodeFile(filePath));
			}

			@Override
			protected void onPostExecute_onException(Exception e) {
				// A failed download shows the same error toast as a bad file.
				showImage(null);
			}
		};
		download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static Bitmap decodeFile(String path) {
		// A path that is not an existing file gives null, which showImage reports as a load
		// failure; otherwise computeSampleSize2 chooses the sample size for that file.
		return new File(path).isFile() ? BitmapHelper.loadLocalBitmap(path, BitmapHelper.computeSampleSize2(path)) : null;
	}

	private Bitmap decodeStream(Uri uri) {
		// Any failure to open or decode gives null, and try-with-resources closes the stream in
		// every case.
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		}
	}

	private void showImage(Bitmap bitmap) {
		// The field is overwritten even with null, so after a failed load there is nothing to
		// save.
		mBmOriginalForView = bitmap;
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else
			WidgetUtils.showToast(this, $$(R.string.framework_widget_image_load_failed), WidgetUtils.ToastType.ERROR);
	}

	private void savePicToGalery() {
		String saved = null;
		try {
			// With no bitmap, saved stays null; insertImage giving null and insertImage throwing a
			// RuntimeException both lead to the failure toast as well. The activity title is used
			// as the picture's title.
			if (mBmOriginalForView != null)
				saved = MediaStore.Images.Media.insertImage(getContentResolver(), mBmOriginalForView, String.valueOf(getTitle()), null);
		} catch (RuntimeException ignored) {
		}
		if (saved != null)
			WidgetUtils.showToast(this, $$(R.string.framework_widget_image_saved), WidgetUtils.ToastType.OK);
		else
			WidgetUtils.showToast(this, $$(R.string.framework_widget_image_save_failed), WidgetUtils.ToastType.ERROR);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) also interrupts the worker thread, so the download does not keep running
		// for a destroyed screen.
		if (download != null)
			download.cancel(true);
		super.onDestroy();
	}
}
