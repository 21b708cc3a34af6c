package com.renvovan.rainbowchat.logic.chat_root.sendimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;
import com.renvovan.rainbowchat.utils.ToolKits;
import com.selsatec.android.widget.DataLoadingAsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * Picture messages: the folder of the pictures sent (and of the received ones opened), their
 * names, their upload to the REST server (which makes the "th_" thumbnail) and download URLs.
 */
public class SendImageHelper {
	private static final String TAG = SendImageHelper.class.getSimpleName();
	private static final int COMPRESS_QUALITY = 75;

	/** Created when missing. */
	public static String getSendPicSavedDir(Context context) {
		File dir = new File(ToolKits.getDefaultCacheDir(), Const.DIR_KCHAT_IMG_RELATIVE_DIR);
		if (!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getSendPicSavedDirHasSlash(Context context) {
		return getSendPicSavedDir(context) + "/";
	}

	/** The name a (re-compressed JPEG) picture is sent under. */
	public static String constructImageFileName(String md5) {
		return md5 + ".jpg";
	}

	/** fileName: the picture's name, or "th_" + that name for its thumbnail. */
	public static String getImageDownloadURL(Context context, String fileName, boolean needDump) {
		RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		return Const.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=image_d&user_uid="
				+ (localUser == null ? "" : localUser.getUser_uid())
				+ "&file_name=" + fileName
				+ "&need_dump=" + (needDump ? "1" : "0");
	}

	/**
	 * Re-compresses the picture over its own file (a Uri's into a new file in the send-picture
	 * folder) and renames it after the MD5 of the result, as
	 * PreviewAndSendActivity does. Returns the new name (also given to observer, which may be
	 * null), or null when that failed.
	 */
	public static String decreaseAndRenameSize(Context context, int imageDataType, String imageDataSrc, Bitmap bitmap, final Observer observer) {
		final String[] newName = new String[1];
		boolean done = PreviewAndSendActivity.decreaseAndRenameSize(context, imageDataType, imageDataSrc, bitmap, COMPRESS_QUALITY
				, (o, name) -> {
					newName[0] = (String) name;
					if (observer != null)
						observer.update(o, name);
				});
		return done ? newName[0] : null;
	}

	/**
	 * Uploads the picture fileName of the send-picture folder in the background; result (may be
	 * null) hears processing() at once, then processOk() or processFaild().
	 */
	public static void processImageUpload(Context context, final String fileName, final Message.SendStatusSecondaryResult result
			, boolean showProgress) {
		if (result != null)
			result.processing();

		final File file = fileName == null ? null : new File(getSendPicSavedDirHasSlash(context) + fileName);
		final RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if (file == null || !file.isFile() || localUser == null) {
			Log.w(TAG, "No picture " + file + " or no local user, the upload is cancelled.");
			if (result != null)
				result.processFaild();
			return;
		}

		new DataLoadingAsyncTask<Object, Integer, Boolean>(context, showProgress) {
			@Override
			protected Boolean doInBackground(Object... params) {
				Map<String, String> fields = new HashMap<>();
				fields.put("user_uid", localUser.getUser_uid());
				fields.put("file_name", fileName);
				return HttpFileUploadHelper.uploadFile(file.getAbsolutePath(), fileName, Const.MSG$IMG_UPLOAD_CONTROLLER_URL_ROOT, fields);
			}

			@Override
			protected void onPostExecuteImpl(Object uploaded) {
				if (result == null)
					return;
				if (Boolean.TRUE.equals(uploaded))
					result.processOk();
				else
					result.processFaild();
			}
		}.execute();
	}

	/** Shows the picture: the local copy when there is one, else from the server. */
	public static void loadImage(Context context, String fileName, ImageView imageView) {
		File local = new File(getSendPicSavedDirHasSlash(context) + fileName);
		Glide.with(context)
				.load(local.isFile() ? local : getImageDownloadURL(context, fileName, false))
				.into(imageView);
	}
}
