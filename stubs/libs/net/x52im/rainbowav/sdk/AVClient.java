// Stand-in for the AV library: the login to its service and the one voice or
// video session at a time. The sound and the pictures are devices: a session only records that it
// runs. The library's own signal, "the callee joined the voice session", travels over the IM link as
// a data frame of typeu 33 from the callee to the caller, where it becomes event 2 (voice accept)
// of the logged-in IReceiveEventListener.
package net.x52im.rainbowav.sdk;

import android.util.Log;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.core.LocalDataSender;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

import java.nio.charset.StandardCharsets;

public class AVClient {
    public static final int EVENT_VOICE_ACCEPT = 2;
    public static final int TYPEU_VOICE_JOINED = 33;
    private static final String TAG = "AVClient";
    private static final AVClient instance = new AVClient();

    private volatile long loginUid;
    private volatile IReceiveEventListener listener;
    private volatile long sessionPeer;

    public static AVClient getInstance() {
        return instance;
    }

    /** Logs in as uid; the events of the peers go to listener. */
    public void login(long uid, IReceiveEventListener listener) {
        this.loginUid = uid;
        this.listener = listener;
        ClientCoreSDK sdk = ClientCoreSDK.getInstance();
        if (!(sdk.getChatMessageEvent() instanceof SignalFilter))
            sdk.setChatMessageEvent(new SignalFilter(sdk.getChatMessageEvent()));
    }

    /** Starts the voice session with peer; the callee's start tells the caller it accepted. Returns 0 when done. */
    public int startVoice(long peer, boolean isCaller) {
        start(peer, false);
        if (isCaller)
            return 0;
        return LocalDataSender.getInstance().sendCommonData(String.valueOf(loginUid), String.valueOf(peer), true, null, TYPEU_VOICE_JOINED);
    }

    /** Starts the video session with peer (the app tells the caller of the accept itself). */
    public void startVideo(long peer, boolean isCaller) {
        start(peer, true);
    }

    /** Turns the camera's stream on or off within the session. */
    public void setVideoEnabled(boolean enabled) {
        Log.d(TAG, "camera stream " + (enabled ? "on" : "off") + " in the session with " + sessionPeer);
    }

    public void stop() {
        Log.d(TAG, "session with " + sessionPeer + " stopped");
        sessionPeer = 0;
    }

    private void start(long peer, boolean video) {
        sessionPeer = peer;
        Log.d(TAG, (video ? "video" : "voice") + " session with " + peer + " started");
    }

    /** Takes the library's own signal off the IM link and hands every other message on. */
    private class SignalFilter implements ChatMessageEvent {
        private final ChatMessageEvent next;

        SignalFilter(ChatMessageEvent next) {
            this.next = next;
        }

        @Override
        public void onRecieveMessage(String fingerPrint, String userid, String dataContent, int typeu) {
            if (typeu == TYPEU_VOICE_JOINED) {
                IReceiveEventListener l = listener;
                long from = parse(userid);
                if (l != null && from != 0)
                    l.onReceiveEvent(EVENT_VOICE_ACCEPT, from, dataContent == null ? null : dataContent.getBytes(StandardCharsets.UTF_8));
            } else if (next != null) {
                next.onRecieveMessage(fingerPrint, userid, dataContent, typeu);
            }
        }

        @Override
        public void onErrorResponse(int errorCode, String errorMsg) {
            if (next != null)
                next.onErrorResponse(errorCode, errorMsg);
        }
    }

    private static long parse(String uid) {
        try {
            return Long.parseLong(uid);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
