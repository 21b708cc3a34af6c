package com.renvovan.rainbowchat.logic.chat_root.sendfile;

import android.content.Context;

import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.utils.ToolKits;

/**
 * Where received files go, and where big files are downloaded from.
 */
public class ReceivedFileHelper {

    /** The folder of received files, ending in "/". */
    public static String getReceivedFileSavedDirHasSlash() {
        return ToolKits.getDefaultCacheDir().getAbsolutePath() + Const.DIR_KCHAT_FILE_RELATIVE_DIR + "/";
    }

    /** The download URL of the big file with this MD5, its bytes from offset on (for resuming). */
    public static String getBigFileDownloadURL(Context context, String fileMd5, long offset) {
        return Const.BIG_FILE_DOWNLOADER_CONTROLLER_URL_ROOT + "?file_md5=" + fileMd5 + "&offset=" + offset;
    }
}
