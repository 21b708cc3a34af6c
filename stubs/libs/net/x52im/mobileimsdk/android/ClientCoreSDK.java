// Stand-in for the IM client library (speaks the stand-in IM protocol): settings, listeners and link state.
package net.x52im.mobileimsdk.android;

import android.content.Context;

import net.x52im.mobileimsdk.android.core.ImLink;
import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.mobileimsdk.android.event.MessageQoSEvent;

public class ClientCoreSDK {
    private static final ClientCoreSDK instance = new ClientCoreSDK();

    private volatile String serverIP = "127.0.0.1";
    private volatile int serverPort = 18903;
    private volatile Context context;
    private volatile ChatBaseEvent chatBaseEvent;
    private volatile ChatMessageEvent chatMessageEvent;
    private volatile MessageQoSEvent messageQoSEvent;

    public static ClientCoreSDK getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /** Closes the link and forgets the login; the listeners and the server settings stay. */
    public void release() {
        ImLink.stop();
    }

    /** True while the link is up and the server has accepted the login. */
    public boolean isConnectedToServer() {
        return ImLink.isLoggedIn();
    }

    public String getCurrentLoginUserId() {
        return ImLink.getCurrentLoginUserId();
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public ChatBaseEvent getChatBaseEvent() {
        return chatBaseEvent;
    }

    public void setChatBaseEvent(ChatBaseEvent chatBaseEvent) {
        this.chatBaseEvent = chatBaseEvent;
    }

    public ChatMessageEvent getChatMessageEvent() {
        return chatMessageEvent;
    }

    public void setChatMessageEvent(ChatMessageEvent chatMessageEvent) {
        this.chatMessageEvent = chatMessageEvent;
    }

    public MessageQoSEvent getMessageQoSEvent() {
        return messageQoSEvent;
    }

    public void setMessageQoSEvent(MessageQoSEvent messageQoSEvent) {
        this.messageQoSEvent = messageQoSEvent;
    }
}
