/*
 * Uploads a chat message's short video and then its first-frame preview image, and keeps the
 * message's secondary send status and the upload manager's file-status observer up to date.
 * processShortVideoUpload first checks that an upload manager exists and that no upload is already
 * running under the video's MD5. It then asks the server in the background how much of the file it
 * already holds, and from the reply it either reports success at once, resumes from a chunk count,
 * or starts at chunk 1. Videos outside the app's own short-video directory are compressed into the
 * cache directory first. The listener's success callback uploads the thumbnail and then notifies
 * the caller's observer.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendshortvideo;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.vincent.videocompressor.VideoCompress;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTask;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTaskListener;

import java.io.File;
import java.util.HashMap;
import java.util.Observer;

/**
 * 发送小视频处理器。
 */
public class SendShortVideoHelper {
    /**
     * Log tag used by both the listener and the upload method.
     */
    public static final String TAG = "SendShortVideoHelper";

    /**
     * 小视频上传到文件处理回调监听处理器。
     */
    private abstract static class ShortVideoUploadTaskListenerForChat implements BigFileUploadTaskListener {
        /**
         * Used only to reach the application's upload manager when looking up the status observer.
         */
        protected Context context;
        /**
         * The chat message whose send-status fields each callback updates; it may be null, so
         * every write is guarded.
         */
        protected Message entityInChatListView;

        public ShortVideoUploadTaskListenerForChat(Context context, Message entityInChatListView) {
            this.context = context;
            this.entityInChatListView = entityInChatListView;
        }

        @Override
        public void onUploading(String fileName, String fileMd5, String filePath, int progress, int chunk, int chunks) {
            // The chunk number is logged minus one, so chunk=3, chunks=5 prints "[2/5]", and the
            // -1 values passed by the synthetic calls below print -2.
            Log.d(TAG, "【短视频上传-onUploading-[" + (chunk - 1) + "/" + chunks + "]-%" + progress + "】" + fileName + ",上传进度：" + progress);

            if (entityInChatListView != null) {
                // 2：上传中
                entityInChatListView.setSendStatusSecondary(2);
                // Progress is stored as the manager reports it; it is forced to 100 only in
                // onUploadSuccess.
                entityInChatListView.setSendStatusSecondaryProgress(progress);
            }

            // The observer is notified after every status change so the chat list can redraw the
            // message.
            notificateStatusChangedObserver(fileName, fileMd5, filePath);
        }

        @Override
        public void onUploadSuccess(String fileName, String fileMd5, String filePath, int chunk, int chunks) {
            // This callback is also invoked directly with chunk and chunks of -1 when the server
            // already has the file, so nothing here relies on the chunk values.
            Log.i(TAG, "【短视频上传-onUploadSuccess】" + fileName + ", chunk/chunks=" + (chunk - 1) + "/" + chunks);

            if (entityInChatListView != null) {
                // The progress is set to 100 without reading the chunk counts, which keeps the bar
                // full even on the already-uploaded path.
                entityInChatListView.setSendStatusSecondaryProgress(100);
            }

            // Status observers are notified before the thumbnail step starts, so the full progress
            // bar shows while the preview image uploads.
            notificateStatusChangedObserver(fileName, fileMd5, filePath);

            // 视频本身上传成功后，还要上传小视频的第一帧预览图
            notificateFileUploaedSucessObserver();
        }

        /**
         * 视频文件上传成功后的通知（在此继续上传首帧预览图）。
         */
        protected abstract void notificateFileUploaedSucessObserver();

        @Override
        public void onError(String fileName, String fileMd5, String filePath, int errorCode, int chunk, int chunks) {
            // The -1 codes and chunk values come from the helper's own failure paths below, not
            // only from the upload manager.
            Log.w(TAG, "【短视频上传-onError】errorCode=" + errorCode + ",file=" + fileName + ", chunk/chunks=" + (chunk - 1) + "/" + chunks);

            if (entityInChatListView != null) {
                // 4：上传失败
                entityInChatListView.setSendStatusSecondary(4);
                // The main send status is set to 2 as well as the secondary one, so the whole
                // message shows as failed, not just its upload.
                entityInChatListView.setSendStatus(2);
            }

            notificateStatusChangedObserver(fileName, fileMd5, filePath);
        }

        @Override
        public void onPause(String fileName, String fileMd5, String filePath, int chunk, int chunks) {
            // A pause only logs; the message keeps its last status and progress.
            Log.i(TAG, "【短视频上传-onPause】" + fileName + ", chunk/chunks=" + (chunk - 1) + "/" + chunks);
        }

        /**
         * 通知文件状态变化的观察者。
         */
        protected void notificateStatusChangedObserver(String fileName, String fileMd5, String filePath) {
            // The observer is fetched from the manager on every call, so whichever observer is
            // registered at that moment receives the update; null means no one is listening.
            Observer fileStatusChangedObserver = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager().getFileStatusChangedObserver();
            if (fileStatusChangedObserver != null) {
                // The Observable argument is null and the payload is an array of file name, MD5
                // and path, in that order.
                fileStatusChangedObserver.update(null, new Object[]{fileName, fileMd5, filePath});
            }
        }
    }

    /**
     * 处理短视频的发送及上传逻辑。
     */
    static public void processShortVideoUpload(final Context context
            , final String videoFileName, final String videoFilePath, final String videoFileMd5
            , final Message message2Send, final Observer observerForFileUploadProcessOK) {
        // 利用上传方需要的上传回调接口，以监听上传过程中的一系列回调，以便处理上传状态的UI呈现
        final ShortVideoUploadTaskListenerForChat utl = new ShortVideoUploadTaskListenerForChat(context, message2Send) {
            // Runs after the video upload succeeds, or when the server already holds the video.
            @Override
            protected void notificateFileUploaedSucessObserver() {
                // 视频本身上传成功后，再把首帧预览图也上传到服务端。
                // 以下几个判定逻辑不为true的情况下，小视频首帧预览图是不会上传的

                boolean thumbUploadNotStarted = true; // 首帧预览图的上传任务未能启动时为true

                // The flag stays true unless the background thumbnail task is launched; the
                // finally block then sets status 3 and notifies, so a missing thumbnail, missing
                // user or thrown exception still takes the message out of the uploading state.
                try {
                    // 小图文件-上传到服务器的命名
                    final String imgtToServerName = ReceivedShortVideoHelper.constructShortVideoThumbName_toServer(videoFileMd5);
                    String localThumbName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(videoFileName);
                    final File imgFile = new File(ReceivedShortVideoHelper.getReceivedShortVideoPreviewSavedDirHasSlash() + localThumbName);

                    if (imgFile.exists()) {
                        Log.i(TAG, "【短视频上传-上传首帧预览图】首帧预览图已存在，马上进入上传逻辑....（文件位置：" + imgFile.getAbsolutePath() + "）");

                        // The sender's uid from this local user is sent as a POST field; without
                        // it the thumbnail step is skipped.
                        RosterElementEntity localUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
                        if (localUser != null) {
                            thumbUploadNotStarted = false;
                            // 启用后台AsyncTask进行真正的网络请求
                            new DataLoadingAsyncTask<Object, Integer, Boolean>(MyApplication.getInstance2(), false) {
                                @Override
                                protected Boolean doInBackground(Object... params) {
                                    // The boolean returned by uploadFile reaches onPostExecuteImpl
                                    // as an Object and is cast back there.
                                    Boolean returnValue = false;

                                    // 服务端要求的POST参数
                                    HashMap<String, String> textParams = new HashMap<String, String>();
                                    textParams.put("user_uid", localUser.getUser_uid());
                                    textParams.put("file_name", imgtToServerName);

                                    // 正式上传
                                    returnValue = HttpFileUploadHelper.uploadFile(imgFile.getAbsolutePath(), imgtToServerName
                                            , Const.SHORTVIDEO_THUMB_UPLOADER_CONTROLLER_URL_ROOT, textParams);

                                    return returnValue;
                                }

                                @Override
                                protected void onPostExecuteImpl(Object dataFromServer) {
                                    // The status change and notification happen only when a
                                    // non-null result arrives.
                                    if (dataFromServer != null) {
                                        boolean res = ((Boolean) dataFromServer).booleanValue();
                                        // Success and failure differ only in the log line; both
                                        // lead to status 3 below.
                                        if (res)
                                            Log.i(TAG, "【短视频上传-上传首帧预览图】首帧文件上传成功【OK】（" + imgFile.getAbsolutePath() + "）");
                                        else
                                            Log.w(TAG, "【短视频上传-上传首帧预览图】首帧文件上传失败【NO】（" + imgFile.getAbsolutePath() + "）");

                                        if (entityInChatListView != null) {
                                            // Status 3 is the same value the finally block sets
                                            // when no thumbnail task starts, so every path through
                                            // this step ends with it.
                                            entityInChatListView.setSendStatusSecondary(3);
                                        }

                                        // The video's name, MD5 and path are sent here rather than
                                        // the thumbnail's, so observers match the update to the
                                        // video message.
                                        notificateStatusChangedObserver(videoFileName, videoFileMd5, videoFilePath);
                                    }
                                }
                            }.execute();
                        } else {
                            Log.w(TAG, "【短视频上传-上传首帧预览图】localUser==null，本次上传没有继续【NO】!");
                        }
                    } else {
                        Log.w(TAG, "【短视频上传-上传首帧预览图】首帧预览图文件不存，本次上传没有继续【NO】!");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "【短视频上传-处理首帧预览图】上传首帧逻辑时出错了【NO】，原因：" + e.getMessage(), e);
                } finally {
                    if (thumbUploadNotStarted) {
                        if (entityInChatListView != null) {
                            entityInChatListView.setSendStatusSecondary(3);
                        }

                        notificateStatusChangedObserver(videoFileName, videoFileMd5, videoFilePath);
                    }
                }

                // 首帧预览图上传流程后，还要通知外面的观察者
                if (observerForFileUploadProcessOK != null) {
                    // This runs as soon as execute returns, while the thumbnail upload may still
                    // be in progress, so the caller is not told that the thumbnail finished.
                    observerForFileUploadProcessOK.update(null, null);
                }
            }
        };

        // 上传管理器
        BigFileUploadManager um = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
        // UploadManager可能为null
        if (um != null) {
            // Tasks are keyed by the video MD5, the same value later given to the builder as id; a
            // second send of the same file is reported as an error on this message while the first
            // task continues.
            if (um.isUploading(videoFileMd5)) {
                Log.w(TAG, "【短视频上传】要上传大文件：" + videoFilePath + "， 已存在相同的上传任务，本次任务没有继续！");
                utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
            } else {
                // All three values are required: the MD5 keys the task and the server query, the
                // path is the source file, and the name is used for the cache copy and the
                // thumbnail name.
                if (videoFilePath != null && videoFileName != null && videoFileMd5 != null) {
                    // 从服务端查询大文件的断点续传信息
                    RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
                    if (localUser != null) {
                        // The server query runs on a background thread; onPostExecute runs back on
                        // the main thread, where tasks are added to the manager.
                        new AsyncTask<String, Integer, DataFromServer>() {
                            @Override
                            protected DataFromServer doInBackground(String... params) {
                                return HttpRestHelper.queryBigFileInfoFromServer(videoFileMd5, localUser.getUser_uid(), 1);
                            }

                            @Override
                            protected void onPostExecute(DataFromServer dfs) {
                                if (dfs != null && dfs.isSuccess()) {
                                    // Defaults to 1, meaning upload from the first chunk, unless
                                    // the server reports a partial upload.
                                    int chunkCountWillUpload = 1;
                                    if (dfs.getReturnValue() != null) {
                                        String responseStr = (String) dfs.getReturnValue();
                                        JSONObject serviceReturn = HttpRestHelper.parseBigFileInfoFromServer(responseStr);

                                        // 解析服务端返回的约定值
                                        String retCode = serviceReturn.getString("retCode");
                                        String chunkCountInServer = serviceReturn.getString("chunkCount");

                                        Log.w(TAG, "【短视频上传】从服务端查询该文件的断点续传信息成功返回，数据结果：retCode=" + retCode
                                                + ", chunkCountInServer=" + chunkCountInServer + "（videoFilePath="
                                                + videoFilePath + ", videoFileName=" + videoFileName + ", videoFileMd5=" + videoFileMd5 + "）");

                                        // 文件在服务端已经存在了
                                        if ("1".equals(retCode)) {
                                            // A retCode of "1" means the server already has the
                                            // whole file: the listener's success path runs
                                            // directly, which sets progress 100 and starts the
                                            // thumbnail upload, and the return skips creating any
                                            // task.
                                            Log.i(TAG, "【短视频上传】大文件：" + videoFilePath + "已经存在于服务器，本次不需要重复上传文件了！【END】");
                                            utl.onUploadSuccess(videoFileName, videoFileMd5, videoFilePath, -1, -1);
                                            return;
                                        }
                                        // 文件在服务端有临时文件，上传可续传
                                        else if ("2".equals(retCode)) {
                                            // The server's chunk count is passed to the builder
                                            // unchanged, so "3" gives setChunck(3); a value
                                            // CommonUtils cannot read as an int falls back to 1,
                                            // and any retCode other than "1" or "2" keeps the
                                            // default of 1.
                                            chunkCountWillUpload = CommonUtils.getIntValue(chunkCountInServer, 1);
                                            Log.i(TAG, "【短视频上传】大文件：" + videoFilePath + "的第" + chunkCountInServer + "块已经上传，本次将从第" + chunkCountWillUpload + "块续传。。。");
                                        } else {
                                            // 否则就是返回值：没有该文件在服务端的任何数据
                                            Log.d(TAG, "【短视频上传】大文件：" + videoFilePath + "从未上传过，本次将从第1块开始从头上传。。。。。。");
                                        }

                                        if (um != null) {
                                            Log.i(TAG, "【短视频上传】要上传的大文件路径是：" + videoFilePath + "， 上传马上开始.......");
                                            // Id and MD5 are both the video MD5, and the shared
                                            // listener receives progress, success and error for
                                            // this task.
                                            BigFileUploadTask.Builder ub = new BigFileUploadTask.Builder();
                                            ub.setFileName(videoFileName);
                                            ub.setId(videoFileMd5);
                                            ub.setUrl(Const.SHORTVIDEO_UPLOADER_CONTROLLER_URL_ROOT);
                                            ub.setFilePath(videoFilePath);
                                            ub.setFileMd5(videoFileMd5);
                                            ub.setChunck(chunkCountWillUpload);
                                            ub.setListener(utl);
                                            // 不在应用自身短视频目录下的视频，先压缩到缓存目录再上传
                                            if (!videoFilePath.contains("/rainbowchatx_pro/shortvideo")) {
                                                // The compressed copy takes the video's file name
                                                // inside the app cache directory, and the builder is
                                                // pointed at it before compression starts.
                                                String videoPath = context.getCacheDir().getAbsolutePath() + "/" + videoFileName;
                                                ub.setFilePath(videoPath);
                                                File file = new File(videoPath);
                                                // If a file with that name already exists in the
                                                // cache directory, it is uploaded as it is without
                                                // compressing again.
                                                if (!file.exists()) {
                                                    // Compression reports back through callbacks, so the
                                                    // upload task is added only in onSuccess or onFail,
                                                    // never right after this call.
                                                    VideoCompress.compressVideoLow(videoFilePath, videoPath, new VideoCompress.CompressListener() {
                                                        long time = 0L;

                                                        @Override
                                                        public void onStart() {
                                                            time = System.currentTimeMillis();
                                                        }

                                                        @Override
                                                        public void onSuccess() {
                                                            Log.e(TAG, "压缩时间:" + (System.currentTimeMillis() - time));
                                                            // The builder still points at the cache path, so the
                                                            // compressed file is what gets uploaded.
                                                            um.addUploadTask(ub.build());
                                                        }

                                                        @Override
                                                        public void onFail() {
                                                            Log.e(TAG, "压缩失败");
                                                            // On failure the path is reset to the original file,
                                                            // so the uncompressed video is uploaded instead of a
                                                            // missing cache file.
                                                            ub.setFilePath(videoFilePath);
                                                            um.addUploadTask(ub.build());
                                                        }

                                                        @Override
                                                        public void onProgress(float progress) {
                                                            // Compression progress is only logged; the message's
                                                            // progress bar does not move until the upload
                                                            // starts.
                                                            Log.e(TAG, progress + "%");
                                                        }
                                                    });
                                                } else {
                                                    um.addUploadTask(ub.build());
                                                }
                                            } else {
                                                // Videos already in the app's directory are queued
                                                // at once with their original path.
                                                um.addUploadTask(ub.build());
                                            }
                                        } else {
                                            Log.w(TAG, "【短视频上传】UploadManager不能是null，本次上传取消!");
                                            utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
                                        }
                                    } else {
                                        Log.w(TAG, "【短视频上传】从服务端查询该文件的断点续传信息成功返回了，但返回结果为空，，本次任务没有继续！（videoFilePath="
                                                + videoFilePath + ", videoFileName=" + videoFileName + ", videoFileMd5=" + videoFileMd5 + "）");
                                        // A successful query that returns no value cannot tell the
                                        // upload where to start, so the message is marked failed.
                                        utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
                                    }
                                }
                                // 请求出错了
                                else {
                                    Log.w(TAG, "【短视频上传】从服务端查询该文件的信息失败了，原因是：" + (dfs != null ? dfs.getReturnValue() : null) + "，本次任务没有继续！（videoFilePath="
                                            + videoFilePath + ", videoFileName=" + videoFileName + ", videoFileMd5=" + videoFileMd5 + "）");
                                    // Covers both a null response and one whose isSuccess is
                                    // false.
                                    utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
                                }
                            }
                        }.execute();
                    }
                    // localUser是null，无法得知发送方是谁，上传就无需继续了
                    else {
                        Log.w(TAG, "【短视频上传】上传短视频时，localUser不应为null，本次上传取消!");
                        // Without a local user the server cannot be asked about the file, so the
                        // message is marked failed right away.
                        utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
                    }
                }
                // 相关参数为空
                else {
                    Log.w(TAG, "【短视频上传】相关参数不能为空，本次上传取消（videoFilePath=" + videoFilePath + ", videoFileName=" + videoFileName + ", videoFileMd5=" + videoFileMd5 + "）!");
                    // Any null among name, path or MD5 ends the send here, before any network
                    // request.
                    utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
                }
            }
        } else {
            // With no upload manager, the message is marked failed first and then the user is
            // shown a dialog suggesting a restart of the app.
            utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
            // 弹出提示对话框
            WidgetUtils.showWithDialog(context, "提示", "短视频上传失败，请重启APP后再试！");
        }
    }
}
