/*
 * Resends an outgoing group chat message that is already on record by routing it, according to its
 * message type, back into the normal send path. Text, contact card and location messages go
 * through GMessageHelper. That path creates a fresh fingerprint, applies the per-user rate limit,
 * and on success adds a new outgoing entry to the chat list. Image, voice, file and short-video
 * messages are handed to their type-specific send processors with the group chat type constant.
 * Unsupported types and incomplete input end in a prompt dialog instead of a send.
 */
package com.renvovan.rainbowchat.logic.chat_group.utils;

import android.app.Activity;
import android.content.Context;

import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.SendFileProcessor;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceProcessor;
import com.renvovan.rainbowchat.network.im.MsgType;

/**
 * 便于本工程进行消息重发的工具类.
 *
 */
public class GReSendHelper {

    /**
     * 重新发送本消息.
     *
     * @param activity activity上下文对象
     * @param msg 群消息内容
     * @param groupId 群的uid
     */
    public static void reSend(Activity activity, Message msg, String groupId) {
        // Only outgoing messages qualify, because a received message has no local content of ours
        // to send again; a null message or an incoming one falls through to the "incomplete data"
        // dialog.
        if(msg != null && msg.isOutgoing()) {
            switch (msg.getMsgType()) {
                // 文本
                case MsgType.TYPE_TEXT:
                    // For text the stored text is the body itself; an empty string makes
                    // sendMessageAsync return without any send or feedback.
                    reSendTextMessage(activity, groupId, msg.getText());
                    break;
                // 图片
                case MsgType.TYPE_IMAGE:
                    // For images the stored text is passed through unchanged as the content the
                    // image send logic works from.
                    reSendImageMessage(activity, groupId, msg.getText());
                    break;
                // 语音
                case MsgType.TYPE_VOICE:
                    reSendVoiceMessage(activity, groupId, msg.getText());
                    break;
                // 文件
                case MsgType.TYPE_FILE: {
                    // For file messages the parsed text object must be a FileMeta; its local path
                    // and MD5 drive a fresh upload and send.
                    FileMeta fileMeta = (FileMeta) msg.getTextObject();
                    reSendFileMessage(activity, groupId, fileMeta.getFilePath(), fileMeta.getFileMd5());
                    break;
                }
                // 短视频
                case MsgType.TYPE_SHORTVIDEO: {
                    // Short videos reuse the FileMeta shape, so the same path plus MD5 pair is
                    // extracted as for files.
                    FileMeta fileMeta = (FileMeta) msg.getTextObject();
                    reSendShortVideoMessage(activity, groupId, fileMeta.getFilePath(), fileMeta.getFileMd5());
                    break;
                }
                // 名片
                case MsgType.TYPE_CONTACT:
                    reSendContactMessage(activity, groupId, (ContactMeta) msg.getTextObject());
                    break;
                // 位置
                case MsgType.TYPE_LOCATION:
                    reSendLocationMessage(activity, groupId, (LocationMeta) msg.getTextObject());
                    break;
                // Any other type, for example a revoke message, shows its numeric type in a prompt
                // rather than sending.
                default:
                    WidgetUtils.showWithDialog(activity, activity.getResources().getString(R.string.general_prompt)
                            , "暂时不支持重发类型为" + msg.getMsgType() + "的消息！");
            }
        }
        else {
            WidgetUtils.showWithDialog(activity, activity.getResources().getString(R.string.general_prompt)
                    , "数据不完整，无法进行消息重发！");
        }
    }

    /**
     * 消息重发——文本类型消息.
     *
     * @param activity 上下文
     * @param groupId 要重发到的群uid
     * @param messageContent 消息内容
     */
    private static void reSendTextMessage(Activity activity, String groupId, String messageContent) {
        // Shield words are masked again here, and the send is refused with a toast when the group
        // is no longer in the local group list (world chat excepted).
        GMessageHelper.sendPlainTextMessageAsync(activity, groupId, messageContent, null);
    }

    /**
     * 消息重发——图片类型消息.
     *
     * @param context 上下文
     * @param groupId 要重发到的群uid
     * @param messageContent 消息内容
     */
    private static void reSendImageMessage(Context context, String groupId, String messageContent) {
        // The group chat type constant tells the shared image sender to take the group path rather
        // than the one-to-one path.
        PreviewAndSendActivity.doSendLogic(context, groupId, Const.CHAT_TYPE_GROUP$CHAT, messageContent);
    }

    /**
     * 消息重发——语音类型消息.
     *
     * @param context 上下文
     * @param groupId 要重发到的群uid
     * @param messageContent 消息内容
     */
    private static void reSendVoiceMessage(Context context, String groupId, String messageContent) {
        SendVoiceProcessor.doSendLogic(context, groupId, Const.CHAT_TYPE_GROUP$CHAT, messageContent);
    }

    /**
     * 消息重发——文件类型消息.
     *
     * @param context 上下文
     * @param groupId 要重发到的群uid
     * @param filePath 文件路径
     * @param fileMd5 文件md5
     */
    private static void reSendFileMessage(Context context, String groupId, String filePath, String fileMd5) {
        // The null argument is passed as given; only the path, MD5 and group chat type identify
        // what is resent.
        SendFileProcessor.doSendLogic(context, groupId, null, Const.CHAT_TYPE_GROUP$CHAT, filePath, fileMd5);
    }

    /**
     * 消息重发——短视频类型消息.
     *
     * @param context 上下文
     * @param groupId 要重发到的群uid
     * @param filePath 视频路径
     * @param fileMd5 视频md5
     */
    private static void reSendShortVideoMessage(Context context, String groupId, String filePath, String fileMd5) {
        SendShortVideoProcessor.doSendLogic(context, groupId, null, Const.CHAT_TYPE_GROUP$CHAT, filePath, fileMd5);
    }

    /**
     * 消息重发——名片类型消息.
     *
     * @param activity 上下文
     * @param groupId 要重发到的群uid
     * @param contactMeta 名片信息
     */
    private static void reSendContactMessage(Activity activity, String groupId, ContactMeta contactMeta) {
        // A new fingerprint is generated, so on success the resend appears as a separate outgoing
        // entry rather than updating the original one.
        GMessageHelper.sendContactMessageAsync(activity, groupId, contactMeta, null);
    }

    /**
     * 消息重发——位置类型消息.
     *
     * @param activity 上下文
     * @param groupId 要重发到的群uid
     * @param locationMeta 位置信息
     */
    private static void reSendLocationMessage(Activity activity, String groupId, LocationMeta locationMeta) {
        // Like the contact resend, this is rate-checked and shows the "too frequent" toast when
        // the sender is throttled.
        GMessageHelper.sendLocationMessageAsync(activity, groupId, locationMeta, null);
    }
}
