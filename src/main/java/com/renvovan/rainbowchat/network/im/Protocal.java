package com.renvovan.rainbowchat.network.im;

import java.util.UUID;

public class Protocal {

    /** A new unique fingerprint for a message. */
    public static String genFingerPrint() {
        return UUID.randomUUID().toString();
    }
}
