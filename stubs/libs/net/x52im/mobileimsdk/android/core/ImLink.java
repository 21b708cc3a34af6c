// Stand-in for the IM client library (speaks the stand-in IM protocol): the TCP link to the IM server,
// one JSON object per line; frames are read on a background thread and events delivered on the main thread.
package net.x52im.mobileimsdk.android.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntConsumer;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.mobileimsdk.android.event.MessageQoSEvent;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

public final class ImLink {
    private static final String TAG = "ImLink";
    static final int LINK_CLOSED = -1;
    private static final long RECONNECT_DELAY_MS = 3000;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final Gson GSON = new Gson();
    private static final Object LOCK = new Object();
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "im-writer");
        t.setDaemon(true);
        return t;
    });

    // Bumped by every login, logout, refused login, kick-out and release: threads of an older session stop.
    private static int session;
    private static Socket socket;
    private static Writer out;
    private static volatile boolean loggedIn;
    private static volatile String currentLoginUserId;

    static class Frame {
        String t, uid, token, fp, from, to, dc, reason, msg;
        Integer typeu, code;
        Boolean qos;

        Frame(String t) {
            this.t = t;
        }
    }

    private ImLink() {
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static String getCurrentLoginUserId() {
        return currentLoginUserId;
    }

    public static void stop() {
        synchronized (LOCK) {
            session++;
            closeSocket();
            currentLoginUserId = null;
        }
    }

    static void login(PLoginInfo info, IntConsumer afterSent) {
        int s;
        synchronized (LOCK) {
            s = ++session;
            closeSocket();
            currentLoginUserId = info.getLoginUserId();
        }
        Thread t = new Thread(() -> run(s, info, afterSent), "im-link");
        t.setDaemon(true);
        t.start();
    }

    static int send(Frame f) {
        if (Looper.getMainLooper().isCurrentThread()) {
            if (!loggedIn)
                return 1;
            WRITER.execute(() -> writeIfLoggedIn(f));
            return 0;
        }
        try {
            return WRITER.submit(() -> writeIfLoggedIn(f)).get();
        } catch (Exception e) {
            return 2;
        }
    }

    static int logout() {
        Socket so;
        Writer w;
        synchronized (LOCK) {
            session++;
            so = socket;
            w = out;
            socket = null;
            out = null;
            loggedIn = false;
            currentLoginUserId = null;
        }
        if (w == null)
            return 1;
        Future<Integer> r = WRITER.submit(() -> {
            int code = write(w, new Frame("logout"));
            close(so);
            return code;
        });
        if (Looper.getMainLooper().isCurrentThread())
            return 0;
        try {
            return r.get();
        } catch (Exception e) {
            return 2;
        }
    }

    private static void run(int s, PLoginInfo info, IntConsumer afterSent) {
        BufferedReader in = connect(s, info);
        int sent = in != null ? 0 : 1;
        onMain(() -> afterSent.accept(sent));
        while (in != null) {
            boolean wasLoggedIn = read(s, in);
            synchronized (LOCK) {
                if (s != session)
                    return;
                closeSocket();
            }
            if (wasLoggedIn)
                post(s, () -> {
                    ChatBaseEvent e = ClientCoreSDK.getInstance().getChatBaseEvent();
                    if (e != null)
                        e.onLinkClose(LINK_CLOSED);
                });
            do {
                try {
                    Thread.sleep(RECONNECT_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (LOCK) {
                    if (s != session)
                        return;
                }
                in = connect(s, info);
            } while (in == null);
        }
    }

    // Connects and sends the login frame; returns the reader, or null when that failed.
    private static BufferedReader connect(int s, PLoginInfo info) {
        ClientCoreSDK sdk = ClientCoreSDK.getInstance();
        Socket so = new Socket();
        try {
            so.connect(new InetSocketAddress(sdk.getServerIP(), sdk.getServerPort()), CONNECT_TIMEOUT_MS);
            Writer w = new BufferedWriter(new OutputStreamWriter(so.getOutputStream(), StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream(), StandardCharsets.UTF_8));
            Frame f = new Frame("login");
            f.uid = info.getLoginUserId();
            f.token = info.getLoginToken();
            synchronized (LOCK) {
                if (s != session || write(w, f) != 0) {
                    close(so);
                    return null;
                }
                socket = so;
                out = w;
            }
            return in;
        } catch (IOException e) {
            Log.w(TAG, "connect failed: " + e);
            close(so);
            return null;
        }
    }

    // Reads frames until the link ends; returns whether it was logged in by then.
    private static boolean read(int s, BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                Frame f;
                try {
                    f = GSON.fromJson(line, Frame.class);
                } catch (RuntimeException e) {
                    Log.w(TAG, "bad frame: " + line);
                    continue;
                }
                if (f != null && f.t != null)
                    handle(s, f);
            }
        } catch (IOException e) {
            // the link is gone
        }
        return loggedIn;
    }

    private static void handle(int s, Frame f) {
        int code = f.code != null ? f.code : 0;
        switch (f.t) {
            case "login":
                synchronized (LOCK) {
                    if (s != session)
                        return;
                    if (code == 0) {
                        loggedIn = true;
                    } else {
                        session++;
                        closeSocket();
                    }
                }
                Runnable r = () -> {
                    ChatBaseEvent e = ClientCoreSDK.getInstance().getChatBaseEvent();
                    if (e != null)
                        e.onLoginResponse(code);
                };
                if (code == 0)
                    post(s, r);
                else
                    onMain(r);
                break;
            case "kickout":
                synchronized (LOCK) {
                    if (s != session)
                        return;
                    session++;
                    closeSocket();
                }
                PKickoutInfo info = new PKickoutInfo(code, f.reason);
                onMain(() -> {
                    ChatBaseEvent e = ClientCoreSDK.getInstance().getChatBaseEvent();
                    if (e != null)
                        e.onKickout(info);
                });
                break;
            case "data":
                int typeu = f.typeu != null ? f.typeu : 0;
                post(s, () -> {
                    ChatMessageEvent e = ClientCoreSDK.getInstance().getChatMessageEvent();
                    if (e != null)
                        e.onRecieveMessage(f.fp, f.from, f.dc, typeu);
                });
                break;
            case "error":
                post(s, () -> {
                    ChatMessageEvent e = ClientCoreSDK.getInstance().getChatMessageEvent();
                    if (e != null)
                        e.onErrorResponse(code, f.msg);
                });
                break;
            case "ack":
                post(s, () -> {
                    MessageQoSEvent e = ClientCoreSDK.getInstance().getMessageQoSEvent();
                    if (e != null)
                        e.messagesBeReceived(f.fp);
                });
                break;
            default:
                // "hb" needs nothing
                break;
        }
    }

    private static int writeIfLoggedIn(Frame f) {
        synchronized (LOCK) {
            if (!loggedIn || out == null)
                return 1;
            return write(out, f);
        }
    }

    private static int write(Writer w, Frame f) {
        try {
            w.write(GSON.toJson(f));
            w.write('\n');
            w.flush();
            return 0;
        } catch (IOException e) {
            return 2;
        }
    }

    // Caller holds LOCK.
    private static void closeSocket() {
        close(socket);
        socket = null;
        out = null;
        loggedIn = false;
    }

    private static void close(Socket so) {
        if (so != null) {
            try {
                so.close();
            } catch (IOException ignored) {
            }
        }
    }

    // Runs r on the main thread if session s is still the current one by then.
    private static void post(int s, Runnable r) {
        onMain(() -> {
            synchronized (LOCK) {
                if (s != session)
                    return;
            }
            r.run();
        });
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
