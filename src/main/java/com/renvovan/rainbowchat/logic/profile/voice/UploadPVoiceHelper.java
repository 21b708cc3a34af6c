package com.renvovan.rainbowchat.logic.profile.voice;

import android.content.Context;

import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.io.File;

/**
 * Profile voice intros: where they are recorded before the upload, and where they are downloaded.
 */
public class UploadPVoiceHelper {
	/** The local directory of profile voice files, ending with "/"; null when there is no cache directory. */
	public static String getSendVoiceSavedDirHasSlash(Context context) {
		File dir = ToolKits.getDefaultCacheDir();
		if (dir == null || !dir.exists())
			return null;
		return dir.getAbsolutePath() + Const.DIR_KCHAT_PVOICE_RELATIVE_DIR + "/";
	}

	/** The download URL of a profile voice file, asked for by the local user; null when nobody is logged in. */
	public static String getPVoiceDownloadURL(Context context, String fileName) {
		RosterElementEntity me = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if (me == null)
			return null;
		return Const.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=pvoice_d&user_uid=" + me.getUser_uid()
				+ "&file_name=" + fileName;
	}
}
