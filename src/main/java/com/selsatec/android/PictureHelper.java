package com.selsatec.android;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class PictureHelper {
	/** Opens the gallery to pick one image; the result's data is its content Uri. */
	public static void choosePhoto3(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, requestCode);
	}
}
