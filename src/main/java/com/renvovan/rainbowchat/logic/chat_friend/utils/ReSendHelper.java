/*
 * Resends by reading the old message's content and calling the sender for its type, so the retry
 * goes out as a fresh send; the failed message object itself is not changed here.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;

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
import com.selsatec.android.widget.WidgetUtils;

/**
 * Sends a failed outgoing friend-chat message again, as a new message of the same kind (the
 * friend-chat counterpart of GReSendHelper). friendUid may list several friends, comma-separated.
 */
public class ReSendHelper {

    public static void reSend(Activity activity, Message msg, String friendUid) {
        // A null or incoming message cannot be resent; the user gets a prompt dialog instead.
        if (msg == null || !msg.isOutgoing()) {
            WidgetUtils.showWithDialog(activity, activity.getString(R.string.general_prompt), activity.getString(R.string.chat_resend_incomplete));
            return;
        }
        // Every branch passes the friend-chat type to the shared senders.
        String chatType = Const.CHAT_TYPE_FREIDN$CHAT;
        switch (msg.getMsgType()) {
            case 0:
                // Type 0 is resent as plain text, with a null callback.
                MessageHelper.sendPlainTextMessageAsync(activity, friendUid, msg.getText(), null);
                break;
            case 1:
                // Types 1 and 2 pass msg.getText() to the image and voice senders.
                PreviewAndSendActivity.doSendLogic(activity, friendUid, chatType, msg.getText());
                break;
            case 2:
                SendVoiceProcessor.doSendLogic(activity, friendUid, chatType, msg.getText());
                break;
            case 5: {
                // Types 5 and 6 cast the text object to FileMeta and reuse its path and MD5, with
                // null for the third argument.
                FileMeta fileMeta = (FileMeta) msg.getTextObject();
                SendFileProcessor.doSendLogic(activity, friendUid, null, chatType, fileMeta.getFilePath(), fileMeta.getFileMd5());
                break;
            }
            case 6: {
                FileMeta fileMeta = (FileMeta) msg.getTextObject();
                SendShortVideoProcessor.doSendLogic(activity, friendUid, null, chatType, fileMeta.getFilePath(), fileMeta.getFileMd5());
                break;
            }
            case 7:
                // Contacts and locations split friendUid on commas and send one message per uid;
                // for example "a,b" sends twice. The other branches pass friendUid whole.
                for (String uid : friendUid.split(","))
                    MessageHelper.sendContactMessageAsync(activity, uid, (ContactMeta) msg.getTextObject(), null);
                break;
            case 8:
                for (String uid : friendUid.split(","))
                    MessageHelper.sendLocationMessageAsync(activity, uid, (LocationMeta) msg.getTextObject(), null);
                break;
            // Any other type shows a not-supported prompt and sends nothing.
            default:
                WidgetUtils.showWithDialog(activity, activity.getString(R.string.general_prompt), activity.getString(R.string.chat_resend_not_supported));
        }
    }
}
