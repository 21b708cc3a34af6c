package com.renvovan.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.permission2.PermissionManager;
import com.selsatec.android.BitmapHelper;
import com.selsatec.android.PictureHelper;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;

import java.io.File;
import java.io.InputStream;
import java.util.Observer;

/**
 * Lets the user take or pick a picture for an avatar: a click on the avatar view offers both
 * (through the host's camera and gallery), and the chosen picture, scaled down, is shown in the
 * view and kept as its tag until processAvatarUpload sends it. The parent activity hands its
 * results to onParantActivityResult.
 */
public class AvatarWrapper {
	private static final String TAG = AvatarWrapper.class.getSimpleName();
	private static final int REQUEST_CODE_CHOOSE_PHOTO = 1201;
	private static final int REQUEST_CODE_TAKE_PHOTO = 1202;
	private static final int AVATAR_MAX_SIDE = 640;

	protected final Activity activity;
	private final ImageView avatarView;

	public AvatarWrapper(Activity activity, ImageView avatarView) {
		this(activity, avatarView, avatarView);
	}

	/** A click on trigger offers the choice; avatarView (may be null) shows the chosen picture. */
	protected AvatarWrapper(Activity activity, View trigger, ImageView avatarView) {
		this.activity = activity;
		this.avatarView = avatarView;
		if (trigger != null)
			trigger.setOnClickListener(v -> showChoice());
	}

	public void showChoice() {
		CharSequence[] items = {activity.getString(R.string.avatar_wrapper_take_photo)
				, activity.getString(R.string.avatar_wrapper_choose_photo)};
		new AlertDialog.Builder(activity)
				.setTitle(R.string.avatar_wrapper_title)
				.setItems(items, (dialog, which) -> {
					if (which == 0)
						PermissionManager.requestPermission_CARMERA(activity, (o, arg) -> takePhoto(), null);
					else
						choosePhoto();
				})
				.show();
	}

	private void takePhoto() {
		try {
			activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_TAKE_PHOTO);
		} catch (ActivityNotFoundException e) {
			WidgetUtils.showToast(activity, R.string.avatar_wrapper_no_app, WidgetUtils.ToastType.WARN);
		}
	}

	private void choosePhoto() {
		try {
			PictureHelper.choosePhoto3(activity, REQUEST_CODE_CHOOSE_PHOTO);
		} catch (ActivityNotFoundException e) {
			WidgetUtils.showToast(activity, R.string.avatar_wrapper_no_app, WidgetUtils.ToastType.WARN);
		}
	}

	/** The camera answers with its picture in the extra "data", the gallery with the picture's Uri. */
	public void onParantActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode != REQUEST_CODE_TAKE_PHOTO && requestCode != REQUEST_CODE_CHOOSE_PHOTO)
				|| resultCode != Activity.RESULT_OK || data == null)
			return;

		Bitmap picture = null;
		if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
			Bundle extras = data.getExtras();
			Object o = extras == null ? null : extras.get("data");
			if (o instanceof Bitmap)
				picture = (Bitmap) o;
		} else if (data.getData() != null) {
			picture = readPicture(data.getData());
		}

		if (picture == null) {
			WidgetUtils.showToast(activity, R.string.avatar_wrapper_read_failed, WidgetUtils.ToastType.WARN);
			return;
		}
		int side = Math.max(picture.getWidth(), picture.getHeight());
		if (side > AVATAR_MAX_SIDE) {
			Bitmap scaled = BitmapHelper.decreaseBitmapSize(picture, AVATAR_MAX_SIDE / (float) side, true);
			if (scaled != null)
				picture = scaled;
		}
		onAvatarChosen(picture);
	}

	protected void onAvatarChosen(Bitmap avatar) {
		if (avatarView != null) {
			avatarView.setImageBitmap(avatar);
			avatarView.setTag(avatar);
		}
	}

	/**
	 * Uploads the avatar as the avatar of the user uid; a null avatar (none chosen) is skipped. Once
	 * uploaded, the cached local user, if uid, has the new avatar's file name.
	 */
	public void processAvatarUpload(String uid, Bitmap avatar) {
		upload(Const.AVATAR_UPLOAD_CONTROLLER_URL_ROOT, uid, avatar, null);
	}

	/**
	 * Saves the avatar as JPEG under uploadFileName's name and uploads it to uploadUrl for id;
	 * onSuccess gets the uploaded Bitmap. The Bitmap shown stays untouched.
	 */
	protected void upload(String uploadUrl, String id, Bitmap avatar, Observer onSuccess) {
		if (id == null || avatar == null)
			return;
		String fileName;
		File file;
		try {
			File tmp = new File(activity.getCacheDir(), id + "_upload.jpg");
			if (!BitmapHelper.saveBitmapToFile(avatar, Const.LOCAL_AVATAR_IMAGE_QUALITY, tmp))
				throw new IllegalStateException("the avatar could not be saved");
			fileName = uploadFileName(id, tmp);
			file = new File(activity.getCacheDir(), fileName);
			if (!tmp.renameTo(file))
				throw new IllegalStateException("the avatar could not be renamed");
		} catch (Exception e) {
			Log.w(TAG, "Avatar of " + id + " not uploaded: " + e.getMessage(), e);
			WidgetUtils.showToast(activity, R.string.avatar_wrapper_upload_failed, WidgetUtils.ToastType.ERROR);
			return;
		}

		Bitmap copy = avatar.copy(Bitmap.Config.ARGB_8888, false);
		new AvatarHelper.AvatarUploadAsync(activity) {
			@Override
			protected void afterSucess(Bitmap uploaded) {
				file.delete();
				IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
				if (Const.AVATAR_UPLOAD_CONTROLLER_URL_ROOT.equals(uploadUrl) && imc.isLocalUser(id))
					imc.getLocalUserInfo().setUserAvatarFileName(fileName);
				if (onSuccess != null)
					onSuccess.update(null, uploaded);
			}

			@Override
			protected void afterFaild() {
				file.delete();
				WidgetUtils.showToast(activity, R.string.avatar_wrapper_upload_failed, WidgetUtils.ToastType.ERROR);
			}
		}.execute(uploadUrl, fileName, file.getAbsolutePath(), id, copy != null ? copy : avatar);
	}

	/** A user's avatar is named "uid_md5.jpg", so that each new one has a new name. */
	protected String uploadFileName(String id, File jpeg) throws Exception {
		return AvatarHelper.getUserCachedAvatarFileName(id, ToolKits.getFileMD5(jpeg.getAbsolutePath()));
	}

	private Bitmap readPicture(Uri uri) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
				BitmapFactory.decodeStream(in, null, bounds);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (bounds.outWidth / (options.inSampleSize * 2) >= AVATAR_MAX_SIDE
					&& bounds.outHeight / (options.inSampleSize * 2) >= AVATAR_MAX_SIDE)
				options.inSampleSize *= 2;
			try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
				return BitmapFactory.decodeStream(in, null, options);
			}
		} catch (Exception e) {
			Log.w(TAG, "Picture " + uri + " not read: " + e.getMessage(), e);
			return null;
		}
	}
}
