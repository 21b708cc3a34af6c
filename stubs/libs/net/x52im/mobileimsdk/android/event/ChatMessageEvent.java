// Stand-in for the IM client library (speaks the stand-in IM protocol): incoming data, called on the main thread.
package net.x52im.mobileimsdk.android.event;

public interface ChatMessageEvent {
    void onRecieveMessage(String fingerPrint, String userid, String dataContent, int typeu);

    void onErrorResponse(int errorCode, String errorMsg);
}
