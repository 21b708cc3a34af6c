// Stand-in for the IM client library (speaks the stand-in IM protocol): login, data and logout frames.
package net.x52im.mobileimsdk.android.core;

import java.util.UUID;

import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

public class LocalDataSender {
    private static final LocalDataSender instance = new LocalDataSender();

    public static LocalDataSender getInstance() {
        return instance;
    }

    /**
     * Sends a data frame. Returns 0 when sent, 1 when not logged in, 2 when the write failed.
     * Waits for the write unless called on the main thread, where the frame is queued.
     */
    public int sendCommonData(String dataContent, String toUserId, boolean qos, String fingerPrint, int typeu) {
        ImLink.Frame f = new ImLink.Frame("data");
        f.fp = fingerPrint != null ? fingerPrint : UUID.randomUUID().toString();
        f.from = ImLink.getCurrentLoginUserId();
        f.to = toUserId;
        f.dc = dataContent;
        f.typeu = typeu;
        f.qos = qos;
        return ImLink.send(f);
    }

    /** Sends the logout frame and closes the link (no reconnect). Returns 0 when sent, 1 when there was no link. */
    public int sendLogout() {
        return ImLink.logout();
    }

    /** Connects and sends the login frame; fireAfterSendLogin(0) on the main thread when sent, else non-zero. */
    public abstract static class SendLoginDataAsync {
        private final PLoginInfo loginInfo;

        public SendLoginDataAsync(PLoginInfo loginInfo) {
            this.loginInfo = loginInfo;
        }

        public void execute() {
            ImLink.login(loginInfo, this::fireAfterSendLogin);
        }

        protected abstract void fireAfterSendLogin(int code);
    }
}
