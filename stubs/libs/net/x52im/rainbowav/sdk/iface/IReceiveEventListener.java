// Stand-in for the AV library's event listener interface.
package net.x52im.rainbowav.sdk.iface;

public interface IReceiveEventListener {
    void onReceiveEvent(int eventType, long fromUserId, byte[] body);
}
