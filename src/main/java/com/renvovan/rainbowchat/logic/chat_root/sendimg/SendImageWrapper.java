package com.renvovan.rainbowchat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.permission2.PermissionManager;
import com.selsatec.android.UriToFileHelper;
import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.android.widget.WidgetUtils;

import java.io.File;
import java.util.Locale;

/**
 * Choosing (the host's picker) or taking (the host's camera) a picture to send, then previewing
 * it in PreviewAndSendActivity. The picture is first copied into the send-picture folder, since
 * sending re-compresses and renames the file it is given.
 */
public class SendImageWrapper {
	public static final int REQUEST_CODE_CHOOSE_PHOTO = 1001;
	public static final int REQUEST_CODE_TAKE_PHOTO = 1002;

	private final Activity activity;
	private final String toId;
	private final String usedFor;
	/** Where the camera was asked to write the photo it takes. */
	private File cameraOutput;

	/** usedFor: Const.CHAT_TYPE_*; toId: the receiver (or several, comma-separated). */
	public SendImageWrapper(Activity activity, View rootLayout, String toId, String usedFor) {
		this.activity = activity;
		this.toId = toId;
		this.usedFor = usedFor;
	}

	public void doChoosePhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
				.setType("image/*")
				.addCategory(Intent.CATEGORY_OPENABLE);
		start(intent, REQUEST_CODE_CHOOSE_PHOTO);
	}

	public void doTakePhoto() {
		PermissionManager.requestPermission_CARMERA(activity, (o, arg) -> {
			cameraOutput = new File(activity.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
			Uri output;
			try {
				output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", cameraOutput);
			} catch (IllegalArgumentException e) {
				output = Uri.fromFile(cameraOutput);
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
					.putExtra(MediaStore.EXTRA_OUTPUT, output)
					.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			start(intent, REQUEST_CODE_TAKE_PHOTO);
		}, null);
	}

	private void start(Intent intent, int requestCode) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			WidgetUtils.showToast(activity, activity.getString(R.string.chat_media_no_app), WidgetUtils.ToastType.WARN);
		}
	}

	/** The picker's or camera's answer: opens the preview of a copy of the picture. */
	public void onParantActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK)
			return;
		Uri uri = resultUri(requestCode, data);
		String path = uri == null ? null : getImageFromUri(uri);
		if (path == null) {
			WidgetUtils.showToast(activity, activity.getString(R.string.chat_media_picture_unreadable), WidgetUtils.ToastType.WARN);
			return;
		}
		activity.startActivity(new Intent(activity, PreviewAndSendActivity.class)
				.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_TYPE, ImageViewActivity.IMAGE_DATA_TYPE_FILE)
				.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_SRC, path)
				.putExtra(ImageViewActivity.EXTRA_EX_DATA1, toId)
				.putExtra(ImageViewActivity.EXTRA_EX_DATA2, usedFor));
	}

	/** The picture the picker or camera answered, or the camera's output file when it answered no data. */
	public Uri resultUri(int requestCode, Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (uri == null && requestCode == REQUEST_CODE_TAKE_PHOTO && cameraOutput != null)
			uri = Uri.fromFile(cameraOutput);
		return uri;
	}

	/**
	 * Copies the picture behind uri into the send-picture folder (keeping a ".gif" extension for
	 * GIFs) and returns the copy's path, or null when it can't be read.
	 */
	public String getImageFromUri(Uri uri) {
		if (uri == null)
			return null;
		return UriToFileHelper.copyTo(activity, uri, new File(SendImageHelper.getSendPicSavedDirHasSlash(activity)
				+ "temp_" + System.currentTimeMillis() + "." + extensionOf(uri)));
	}

	private String extensionOf(Uri uri) {
		String name = UriToFileHelper.getDisplayName(activity, uri);
		String ext = name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : null;
		if (ext == null || ext.isEmpty()) {
			String type = "file".equals(uri.getScheme()) ? null : activity.getContentResolver().getType(uri);
			ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
		}
		return ext == null || ext.isEmpty() ? "jpg" : ext.toLowerCase(Locale.ROOT);
	}
}
