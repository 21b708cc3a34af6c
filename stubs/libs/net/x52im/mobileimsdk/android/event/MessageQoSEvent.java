// Stand-in for the IM client library (speaks the stand-in IM protocol): QoS receipts, called on the main thread.
package net.x52im.mobileimsdk.android.event;

public interface MessageQoSEvent {
    /** The server received the data frame sent with this fingerprint and QoS. */
    void messagesBeReceived(String fingerPrint);
}
