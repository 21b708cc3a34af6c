package com.renvovan.rainbowchat.logic.chat_root.sendshortvideo;

import android.content.Context;

import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

/** Short-video names, folders and download URLs. */
public class ReceivedShortVideoHelper {

	/** "<durationMs>_<md5>.mp4": the duration is read back from the name. */
	public static String constructShortVideoFileName(long durationMs, String md5) {
		return durationMs + "_" + md5 + ".mp4";
	}

	public static String constructShortVideoThumbName_localSaved(String videoFileName) {
		int dot = videoFileName.lastIndexOf('.');
		return "th_" + (dot < 0 ? videoFileName : videoFileName.substring(0, dot)) + ".jpg";
	}

	/** The server keeps a video's thumbnail under the video's MD5. */
	public static String constructShortVideoThumbName_toServer(String md5) {
		return md5 + ".jpg";
	}

	/**
	 * The chat list shows every short-video thumbnail (the sender's own, made when sending, and the
	 * received ones it downloads) from the send-picture folder, so the thumbnails are kept there.
	 */
	public static String getReceivedShortVideoPreviewSavedDirHasSlash() {
		return SendImageHelper.getSendPicSavedDirHasSlash(MyApplication.getInstance2());
	}

	public static String getReceivedShortVideoSavedDirHasSlash() {
		return ToolKits.getDefaultCacheDir().getAbsolutePath() + Const.DIR_KCHAT_SHORTVIDEO_RELATIVE_DIR + "/";
	}

	public static String getShortVideoDownloadURL(Context context, String fileName, String md5) {
		return Const.SHORTVIDEO_DOWNLOADER_CONTROLLER_URL_ROOT + query(context, fileName, md5);
	}

	/** The thumbnail is found by the video's MD5; thumbLocalName names the downloaded file. */
	public static String getShortVideoThumbDownloadURL(Context context, String thumbLocalName, String md5) {
		return Const.SHORTVIDEO_THUMB_DOWNLOADER_CONTROLLER_URL_ROOT + query(context, thumbLocalName, md5);
	}

	private static String query(Context context, String fileName, String md5) {
		RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		return "?user_uid=" + (localUser == null ? "" : localUser.getUser_uid())
				+ "&file_name=" + fileName + "&file_md5=" + md5;
	}
}
