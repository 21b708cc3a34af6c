/*
 * Bitmap helpers: computing a power-of-2 sample size from the image bounds alone, decoding,
 * scaling, turning a drawable resource into a bitmap, and writing a JPEG.
 */
package com.selsatec.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapHelper {
	private static final int DEFAULT_MAX_SIDE = 1280;

	/** Decoding options that bring the image near DEFAULT_MAX_SIDE x DEFAULT_MAX_SIDE. */
	public static BitmapFactory.Options computeSampleSize2(String path) {
		return computeSampleSize2(path, DEFAULT_MAX_SIDE, DEFAULT_MAX_SIDE);
	}

	/**
	 * Decoding options whose inSampleSize is the largest power of 2 that keeps the decoded image at
	 * least reqWidth x reqHeight.
	 */
	public static BitmapFactory.Options computeSampleSize2(String path, int reqWidth, int reqHeight) {
		// The first decode reads only the bounds into outWidth/outHeight and allocates no pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Example: a 4000x3000 image with a 1280x1280 request tries 2 (2000x1500, both at least
		// 1280) and accepts it, then tries 4 (1000x750) and stops, so the sample size is 2. If the
		// file cannot be decoded, the size stays 1.
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
			sampleSize *= 2;
		options.inSampleSize = sampleSize;
		// Reset so the same options decode the pixels.
		options.inJustDecodeBounds = false;
		return options;
	}

	public static Bitmap loadLocalBitmap(String path, BitmapFactory.Options options) {
		return BitmapFactory.decodeFile(path, options);
	}

	/** The bitmap scaled by scale, or null if that fails. */
	public static Bitmap decreaseBitmapSize(Bitmap source, float scale, boolean recycleSource) {
		try {
			// Each side is at least 1, since createScaledBitmap throws on 0. Width 3 at scale 0.1
			// rounds 0.3 to 0, which becomes 1.
			Bitmap scaled = Bitmap.createScaledBitmap(source
					, Math.max(1, Math.round(source.getWidth() * scale))
					, Math.max(1, Math.round(source.getHeight() * scale)), true);
			// createScaledBitmap can return the source itself when the size does not change;
			// recycling it then would destroy the result.
			if (recycleSource && scaled != source)
				source.recycle();
			return scaled;
		} catch (RuntimeException | OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap drawableToBitmap(Context context, int resId) {
		Drawable drawable = ContextCompat.getDrawable(context, resId);
		if (drawable == null)
			return null;
		// Returns the drawable's own bitmap, which is shared, so callers must not recycle it.
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		// Drawables without an intrinsic size report -1, so each side is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth())
				, Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/** Writes the bitmap as JPEG at the given quality (0-100). */
	public static boolean saveBitmapToFile(Bitmap bitmap, int quality, File file) {
		if (bitmap == null)
			return false;
		try (OutputStream out = new FileOutputStream(file)) {
			// Returns compress's own result. A file that cannot be opened or written also yields
			// false.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			return false;
		}
	}
}
