/*
 * Sends a file the user picks. openFileChooser asks the system for any openable document.
 * onParantActivityResult turns the answer into a local path, copying the content into the cache
 * when no readable path exists, and hands it to SendFileProcessor. processBigFileUpload first asks
 * the server how much of the file (by MD5) it already holds, then queues a chunked upload from
 * that point on the shared BigFileUploadManager. One listener per upload writes the progress into
 * the Message and notifies whatever observer the manager holds at that moment.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendfile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTask;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTaskListener;
import com.selsatec.android.UriToFileHelper;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Observer;
import java.util.Set;

/** Sending files: the host's file chooser, then the resumable chunked upload of a chosen file. */
public class SendFileHelper {
    private static final String TAG = SendFileHelper.class.getSimpleName();
    /**
     * onParantActivityResult matches this code. It differs from SendImageWrapper's picture codes
     * 1001 and 1002, so a screen that hosts both can route each result.
     */
    public static final int REQUEST_CODE_CHOOSE_FILE = 1004;
    /** The type of file the resume query asks about (1 is a short video). */
    private static final int BIG_FILE_TYPE_FILE = 0;

    private static final Set<String> PICTURE_EXTENSIONS = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp"));
    private static final Set<String> MEDIA_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp3", "amr", "wav", "aac", "m4a", "ogg", "flac", "mp4", "3gp", "mkv", "avi", "mov", "wmv"));

    public static void openFileChooser(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE);
        } catch (ActivityNotFoundException e) {
            WidgetUtils.showToast(activity, activity.getString(R.string.chat_media_no_app), WidgetUtils.ToastType.WARN);
        }
    }

    /** The chooser's answer: sends the chosen file to toId (usedFor: Const.CHAT_TYPE_*). */
    public static void onParantActivityResult(Activity activity, int requestCode, int resultCode, Intent data
            , String usedFor, String toId, String toName) {
        // Results of other requests, cancels and empty answers are ignored, so a host can pass all
        // its activity results here.
        if (requestCode != REQUEST_CODE_CHOOSE_FILE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        String path = localPathOf(activity, data.getData());
        if (path == null) {
            WidgetUtils.showToast(activity, activity.getString(R.string.chat_media_file_unreadable), WidgetUtils.ToastType.WARN);
            return;
        }
        new SendFileProcessor(activity, usedFor, toId, toName, path).doSend();
    }

    /** The file's own path when it can be read there, else a copy's (under its own name) in the cache. */
    private static String localPathOf(Context context, Uri uri) {
        String path = UriToFileHelper.getPath(context, uri);
        if (path != null && new File(path).canRead())
            return path;
        String name = UriToFileHelper.getDisplayName(context, uri);
        // Each copy gets its own timestamped folder, so two files with the same display name don't
        // overwrite each other. getName strips any folder part from the display name, and "file"
        // is used when the provider gives no name.
        File copy = new File(new File(context.getCacheDir(), "sendfile/" + System.currentTimeMillis())
                , name == null ? "file" : new File(name).getName());
        // The folders must exist before copyTo can create the file. The caller treats a null
        // result as an unreadable file.
        copy.getParentFile().mkdirs();
        return UriToFileHelper.copyTo(context, uri, copy);
    }

    public static int getFileIconDrawableId(String fileName) {
        // Takes the text after the last dot and lowercases it to match the sets. "Photo.JPG" gives
        // "jpg" and the gallery icon, "archive.tar.gz" gives "gz" and the generic file icon, and a
        // name without a dot gives "".
        String ext = fileName == null || fileName.lastIndexOf('.') < 0 ? ""
                : fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (PICTURE_EXTENSIONS.contains(ext))
            return android.R.drawable.ic_menu_gallery;
        if (MEDIA_EXTENSIONS.contains(ext))
            return android.R.drawable.ic_media_play;
        return R.drawable.chat_plus_func_file_selector;
    }

    /**
     * Uploads the file (resuming where the server's copy ends) to the big-file uploader, showing
     * the progress in message (may be null): sendStatusSecondary 2 with the progress while it
     * runs, 3 when done, 4 (and sendStatus 2) when it failed. onUploaded hears the end of a
     * successful upload.
     */
    public static void processBigFileUpload(final Context context, final String fileName, final String filePath
            , final String fileMd5, final Message message, final Observer onUploaded) {
        // The listener is built first, so the early failures below report through the same path as
        // upload errors and mark the message failed.
        final BigFileUploadTaskListener listener = createListener(context, message, onUploaded);
        final BigFileUploadManager um = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
        final RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
        // Tasks are queued with the MD5 as their id, and this check uses the same MD5, so one file
        // is not uploaded twice at once. The -1 values stand for no error code and no chunk
        // counts.
        if (um.isUploading(fileMd5) || fileName == null || filePath == null || fileMd5 == null || localUser == null) {
            Log.w(TAG, "The upload of " + filePath + " (" + fileMd5 + ") is already running or can't start.");
            listener.onError(fileName, fileMd5, filePath, -1, -1, -1);
            return;
        }

        // The resume query is network I/O, so it runs in doInBackground off the main thread.
        // onPostExecute runs back on the main thread and queues the task there.
        new AsyncTask<Object, Integer, DataFromServer>() {
            @Override
            protected DataFromServer doInBackground(Object... params) {
                return HttpRestHelper.queryBigFileInfoFromServer(fileMd5, localUser.getUser_uid(), BIG_FILE_TYPE_FILE);
            }

            @Override
            protected void onPostExecute(DataFromServer dfs) {
                if (dfs == null || !dfs.isSuccess() || dfs.getReturnValue() == null) {
                    Log.w(TAG, "The resume query for " + filePath + " failed: " + (dfs == null ? null : dfs.getReturnValue()));
                    listener.onError(fileName, fileMd5, filePath, -1, -1, -1);
                    return;
                }
                JSONObject info = HttpRestHelper.parseBigFileInfoFromServer((String) dfs.getReturnValue());
                String retCode = info == null ? null : info.getString("retCode");
                // retCode "1" means the server already has the whole file. Success is reported at
                // once, with chunk values of -1, and nothing is uploaded.
                if ("1".equals(retCode)) {
                    listener.onUploadSuccess(fileName, fileMd5, filePath, -1, -1);
                    return;
                }
                // retCode "2" resumes at the server's chunkCount, e.g. "5" passes 5 to setChunck.
                // Any other code starts at chunk 1, and so does an unparsable reply (info is null,
                // so retCode is null). info is read only when retCode is "2", so it is non-null
                // there.
                int startChunk = "2".equals(retCode) ? CommonUtils.getIntValue(info.getString("chunkCount"), 1) : 1;
                um.addUploadTask(new BigFileUploadTask.Builder()
                        .setId(fileMd5)
                        .setFileName(fileName)
                        .setFileMd5(fileMd5)
                        .setFilePath(filePath)
                        .setUrl(Const.BIG_FILE_UPLOADER_CONTROLLER_URL_ROOT)
                        .setChunck(startChunk)
                        .setListener(listener)
                        .build());
            }
        }.execute();
    }

    /**
     * Each callback updates the message, when there is one, before notifying, so the screen that
     * redraws reads the new status.
     */
    private static BigFileUploadTaskListener createListener(final Context context, final Message message, final Observer onUploaded) {
        return new BigFileUploadTaskListener() {
            @Override
            public void onUploading(String fileName, String fileMd5, String filePath, int progress, int chunk, int chunks) {
                if (message != null) {
                    message.setSendStatusSecondary(2);
                    message.setSendStatusSecondaryProgress(progress);
                }
                notifyStatusChanged(context, fileName, fileMd5, filePath);
            }

            @Override
            public void onUploadSuccess(String fileName, String fileMd5, String filePath, int chunk, int chunks) {
                if (message != null) {
                    message.setSendStatusSecondaryProgress(100);
                    message.setSendStatusSecondary(3);
                }
                notifyStatusChanged(context, fileName, fileMd5, filePath);
                // Only a successful upload reaches onUploaded. onError and onPause never call it.
                if (onUploaded != null)
                    onUploaded.update(null, null);
            }

            @Override
            public void onError(String fileName, String fileMd5, String filePath, int errorCode, int chunk, int chunks) {
                Log.w(TAG, "Upload of " + filePath + " failed (" + errorCode + ") at chunk " + chunk + "/" + chunks);
                if (message != null) {
                    message.setSendStatusSecondary(4);
                    // A failure changes both the secondary status (4) and the main send status
                    // (2). chunk and chunks are -1 when the upload never started.
                    message.setSendStatus(2);
                }
                notifyStatusChanged(context, fileName, fileMd5, filePath);
            }

            @Override
            public void onPause(String fileName, String fileMd5, String filePath, int chunk, int chunks) {
                // A pause leaves the message's status as it was and only notifies.
                notifyStatusChanged(context, fileName, fileMd5, filePath);
            }
        };
    }

    /** Tells the chat screen in front ({fileName, fileMd5, filePath}). */
    private static void notifyStatusChanged(Context context, String fileName, String fileMd5, String filePath) {
        // The observer is read from the manager on each call, so the chat screen registered last
        // hears it. When none is registered, nobody is told.
        Observer observer = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager().getFileStatusChangedObserver();
        if (observer != null)
            observer.update(null, new Object[]{fileName, fileMd5, filePath});
    }
}
