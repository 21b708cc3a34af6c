package com.renvovan.rainbowchat.logic.profile.photo;

import android.content.Context;

import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;

/**
 * Profile photos on the server.
 */
public class UploadPhotoHelper {
	/**
	 * The download URL of a profile photo ("th_" + name for its thumbnail), asked for by the local
	 * user; null when nobody is logged in.
	 */
	public static String getPhotoDownloadURL(Context context, String fileName) {
		RosterElementEntity me = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if (me == null)
			return null;
		return Const.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=photo_d&user_uid=" + me.getUser_uid()
				+ "&file_name=" + fileName;
	}
}
