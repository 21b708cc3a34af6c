package com.renvovan.rainbowchat.network.im;

import android.content.Context;

import net.x52im.mobileimsdk.android.core.LocalDataSender;

/** The app's single exit to the IM server: 0 when sent, any other value is a network error. */
public class SendDataHelper {

    public static int sendMessageImpl(Context context, String toId, String dataContent, boolean qos, int typeu) {
        return sendMessageImpl(context, toId, dataContent, qos, null, typeu);
    }

    public static int sendMessageImpl(Context context, String toId, String dataContent, boolean qos, String fingerPrint, int typeu) {
        if (fingerPrint == null)
            fingerPrint = Protocal.genFingerPrint();
        return LocalDataSender.getInstance().sendCommonData(dataContent, toId, qos, fingerPrint, typeu);
    }
}
