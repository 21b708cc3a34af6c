/*
 * Checks a chosen file, hashes it off the UI thread, then uploads it and sends a file message when
 * the upload finishes, for friend, guest or group chats. doSend runs beforeSend first, then
 * computes the MD5 in a DataLoadingAsyncTask, and its result callback hands the hash to
 * doSendLogic once per receiver. doSendLogic refuses a hash that is already uploading and stores
 * the outgoing chat entity under a new fingerprint. It then gives the upload an Observer that
 * sends the message with that same fingerprint, so the local record and the network message match.
 * The instance fields only carry the constructor arguments into these steps.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendfile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.normerex.activity.MultiChattingActivity;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rainbowchat.network.im.MsgType;
import com.renvovan.rainbowchat.network.im.Protocal;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/** 发送文件的处理逻辑：发送前检查文件、计算文件MD5码、上传文件并在上传完成后发送文件消息。
 * <br>
 * 支持单聊、游客聊天和群聊。*/
public class SendFileProcessor
{
    private final static String TAG = SendFileProcessor.class.getSimpleName();

    /** 当前参照依赖的Activity. */
    private Context context = null;

    /**
     * Chat type. doSendLogic compares it with Const.CHAT_TYPE_FREIDN$CHAT, CHAT_TYPE_GUEST$CHAT
     * and CHAT_TYPE_GROUP$CHAT to pick which helpers store and send the message.
     */
    protected String usedFor = null;

    /**
     * Receiver id. It may hold several ids separated by '|', and doSend splits these into one send
     * per id.
     */
    protected String toId = null;

    /**
     * Receiver display name. Only the guest-chat send passes it on.
     */
    protected String toName = null;

    /**
     * Path of the file to send. beforeSend reads it, the background task hashes it, and it is
     * passed on to doSendLogic.
     */
    private String filePath = null;

    /**
     * Only stores the arguments. No check is made until beforeSend or doSend runs.
     */
    public SendFileProcessor(Context context, String usedFor
            , String toId, String toName
            , String filePath)
    {
        this.context = context;
        this.usedFor = usedFor;
        this.toId = toId;
        this.toName = toName;
        this.filePath = filePath;
    }

    /**
     * Does nothing more when beforeSend rejects the file, which has already shown the reason.
     * Otherwise the hash is computed on a worker thread, and every later step runs in the
     * post-execute callback, after hashing has finished.
     */
    public void doSend()
    {
        if(beforeSend())
        {
        	// 先通过异步任务在子线程中计算MD5码
            final File file = new File(filePath);
            new DataLoadingAsyncTask<String, Integer, String>(context
                    , "文件准备中，请稍候..")
            {
            	// 通过文件路径，计算文件的MD5码
                @Override
                protected String doInBackground(String... params) {
                    try
                    {
                        // Any failure here yields null, which the post-execute callback turns into
                        // the cancellation toast.
                        return ToolKits.getFileMD5(filePath);
                    } catch (Exception e){
                        Log.w(TAG, e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecuteImpl(Object returnValue) {
	                // 如果文件的MD5码计算成功，则调用doSendLogic进行文件上传。
                    if(returnValue != null &&
                            returnValue instanceof String)
                    {
                        final String fileMD5 = (String)returnValue;
                        // 5：文件消息类型
                        if(context instanceof MultiChattingActivity)
                            ((MultiChattingActivity)context).addData(new Gson().toJson(new FileMeta(file.getName(), fileMD5, file.length(), filePath)), MsgType.TYPE_FILE);

                        // toId中可包含多个以"|"分隔的接收者
                        if(toId.contains("|"))
                        {
                            // split takes a regular expression, so the bar is escaped. For
                            // example, "a|b" gives ["a", "b"], and doSendLogic then runs for "a"
                            // and then for "b".
                            String[] toIdArray = toId.split("\\|");
                            // All receivers share one MD5, and an upload of an MD5 that is already
                            // uploading is not run, so the file is uploaded once first; each
                            // receiver's doSendLogic then finds it on the server and sends at once.
                            SendFileHelper.processBigFileUpload(context, file.getName(), filePath, fileMD5, null, (o, arg) -> {
                                for(String aRealToId : toIdArray)
                                    doSendLogic(context, aRealToId, toName
                                            , usedFor, filePath, fileMD5);
                            });
                        }
                        else
                        {
                            doSendLogic(context, toId, toName
                                    , usedFor, filePath, fileMD5);
                        }
                    }
                    else
                    {
                        // Reached when doInBackground returned null or a non-String result.
                        WidgetUtils.showToast(context
                                , "文件的MD5码计算失败，发送已被取消！"
                                , WidgetUtils.ToastType.WARN);
                    }
                }
            }.execute();
        }
    }

    /**
     * Returns true only for a path that names an existing, non-directory file whose length is
     * above zero and at most Const.SEND_FILE_DATA_MAX_LENGTH. Each rejection shows its own toast
     * or dialog before returning false. An exception during the checks is logged and shown as a
     * retry toast, and the result stays false.
     */
    public boolean beforeSend()
    {
        boolean r = false;

        try
        {
            final File file = new File(filePath);

            if(filePath == null || !file.exists())
            {
                Log.w(TAG, "【SendFile】要发送的文件"+filePath+"不存在，本地发送没有继续！");

                WidgetUtils.showToast(context
                        , "文件不存在，发送已被取消！"
                        , WidgetUtils.ToastType.WARN);
                return false;
            }
            else if(file.isDirectory())
            {
                Log.w(TAG, "【SendFile】要发送的"+filePath+"不是文件，本地发送没有继续！");

                WidgetUtils.showToast(context
                        , "不是文件，发送已被取消！"
                        , WidgetUtils.ToastType.WARN);
                return false;
            }
            // 超过25M或为空的文件不支持发送
            else if(file.length() > Const.SEND_FILE_DATA_MAX_LENGTH
                    || file.length() <= 0)
            {
                Log.w(TAG, "【SendFile】要发送的文件"+filePath+"大小非法，(MAX=26214400字节)，" +
                        "本地发送没有继续！");

                WidgetUtils.showWithDialog(context, "文件超限提示"
                        , "文件过大，当前允许最大发送"+CommonUtils.getConvenientFileSize(Const.SEND_FILE_DATA_MAX_LENGTH, 0)+"的文件"
                                + "，本次发送已取消！");
                return false;
            }
            else
            {
                r = true;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "【SendFile】文件发送前的检查过程中出错了！", e);

            WidgetUtils.showToast(context
                    , "文件发送失败，请重试！"
                    , WidgetUtils.ToastType.INFO);
        }

        return r;
    }

    /**
     * Static, so the multi-receiver callback in doSend can call it for each id. context must be an
     * Activity, because the send callback casts it. If usedFor matches none of the three chat
     * types, null is passed as the message entity and the observer sends nothing.
     */
    public static void doSendLogic(Context context, String toId, String toName
            , String usedFor, String filePath, String fileMD5)
    {
        // 文件对象
        final File file = new File(filePath);

        final String fileName = file.getName();
        // The length is read once and used for both the stored meta and the sent meta, so both
        // report the same size.
        final long fileLength = file.length();

        // The upload manager may be null. In that case the duplicate check is skipped and the
        // upload goes ahead.
        BigFileUploadManager bfum = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
        // 只在确保该大文件的上传不是重复提交的前提下才能继续
        if(bfum != null && bfum.isUploading(fileMD5))
        {
            // The check is keyed by MD5, not by path, so two different paths with identical
            // content also count as a duplicate while the first is still uploading.
            Log.d(TAG, "【大文件上传】要上传的大文件："+filePath+"， 已存在相同的上传任务，本次任务没有继续！");

            WidgetUtils.showToast(context
                    , "文件"+fileName+"已经在发送中，无需重复发送！"
                    , WidgetUtils.ToastType.INFO);
            return;
        }

        // 文件发送包ID
        final String fingerPring = Protocal.genFingerPrint();

        // 要发送的文件元数据信息
        final FileMeta meta = new FileMeta(fileName, fileMD5, fileLength, filePath);

        // 上传文件，上传完成后发送文件消息；消息实体在此按聊天类型创建并插入本地聊天记录
        SendFileHelper.processBigFileUpload(context, fileName, filePath, fileMD5
                // 单聊时
                , Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor)
                        ? ChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_FILE(meta, fingerPring))
                // 游客聊天时
                : Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor)
                        ? TChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_FILE(meta, fingerPring))
                // 群聊时
                : Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor)
                        ? GChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_FILE(meta, fingerPring))
                : null
                , new Observer() {
            // Runs when the upload finishes. It sends through the helper that matches usedFor,
            // using the same fingerprint as the stored entity so the message can be matched to
            // that local record.
            @Override
            public void update(Observable o, Object arg)
            {
                // 发送的fileMeta中不带文件本地路径，以减小消息数据大小
                FileMeta fileMeta = new FileMeta(fileName, fileMD5, fileLength, null);

                if (Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor)) {
                    MessageHelper.sendFileMessageAsync((Activity)context, toId, fileMeta, fingerPring, null);
                }
                else if(Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor)) {
                    // Only the guest helper takes toName.
                    TMessageHelper.sendFileMessageAsync((Activity) context, toId, toName, fileMeta, fingerPring, null);
                }
                else if(Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor)) {
                    GMessageHelper.sendFileMessageAsync((Activity)context, toId, fileMeta, fingerPring, null);
                }
            }
        });
    }
}
