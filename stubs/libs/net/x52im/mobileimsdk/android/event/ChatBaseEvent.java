// Stand-in for the IM client library (speaks the stand-in IM protocol): link events, called on the main thread.
package net.x52im.mobileimsdk.android.event;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

public interface ChatBaseEvent {
    void onLoginResponse(int code);

    void onLinkClose(int errorCode);

    void onKickout(PKickoutInfo kickoutInfo);
}
