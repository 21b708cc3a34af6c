package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.content.Context;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.network.im.SendDataHelper;

/**
 * The voice call signals over IM, each carrying the sender's uid: 31 request, 32 abort (by the
 * caller), 34 reject (by the callee), 35 end. The accept comes through the AV library. Each sender
 * returns 0 when sent.
 */
public class RealTimeVoiceMessageHelper {
    /** How long a call request rings before it counts as missed. */
    public static final long REQUEST_TIMEOUT_MS = 26000L;

    public static int sendRealTimeVoiceRequest$Requestting_from$a(Context context, String toUid) {
        return send(context, toUid, 31);
    }

    public static int sendRealTimeVoiceRequest$Abort_from$a(Context context, String toUid) {
        return send(context, toUid, 32);
    }

    public static int sendRealTimeVoiceRequest$Reject_to$a(Context context, String toUid) {
        return send(context, toUid, 34);
    }

    public static int sendRealTimeVoice$EndChatting_from$a(Context context, String toUid) {
        return send(context, toUid, 35);
    }

    public static String pareseRealTimeVoiceRequest$Requestting_from$a(String dataContent) {
        return dataContent;
    }

    public static String pareseRealTimeVoiceRequest$Abort_from$a(String dataContent) {
        return dataContent;
    }

    public static String pareseRealTimeVoiceRequest$Reject_to$a(String dataContent) {
        return dataContent;
    }

    public static String pareseRealTimeVoice$EndChatting_from$a(String dataContent) {
        return dataContent;
    }

    private static int send(Context context, String toUid, int typeu) {
        String localUid = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid();
        return SendDataHelper.sendMessageImpl(context, toUid, localUid, true, typeu);
    }
}
