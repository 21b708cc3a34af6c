package com.renvovan.rainbowchat.logic.chat_root.sendlocation.utils;

import android.content.Context;

import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;

/** Where the preview pictures of location messages are downloaded from. */
public class LocationUtils {

	/** The preview picture fileName that the sender uploaded. */
	public static String getPreviewImageDownloadURL(Context context, String fileName, boolean needDump) {
		RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		return Const.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=location_d&user_uid="
				+ (localUser == null ? "" : localUser.getUser_uid())
				+ "&file_name=" + fileName
				+ "&need_dump=" + (needDump ? "1" : "0");
	}

	/**
	 * A map picture of the place, for messages sent without a preview. No map service is reachable
	 * here, so there is none (null): the message keeps its default picture.
	 */
	public static String getPreviewImageDownloadURL2(Context context, double longitude, double latitude) {
		return null;
	}
}
