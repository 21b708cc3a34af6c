// Stand-in for the app's IM server (127.0.0.1:18903), speaking JSON lines over TCP with the IM client
// stand-in: login with the REST token, kick-out of an older login, acks, relay to online users, friend
// messages kept for offline ones, presence (typeu 1/2) to online friends.
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ImServer {
	/** Handles a data frame sent to "0" (a command for the server) by its typeu. */
	public interface Command {
		void handle(String fromUid, String fp, String dataContent);
	}

	/** Commands by typeu; others are only acked. */
	public final Map<Integer, Command> commands = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final List<Session> all = new ArrayList<>();
	private final ServerSocket serverSocket;
	private final Thread acceptor;

	private static class Session {
		final Socket socket;
		final BufferedWriter out;
		String uid;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
		}

		synchronized boolean send(JsonObject frame) {
			try {
				out.write(frame.toString());
				out.write('\n');
				out.flush();
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	public ImServer(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		acceptor = Servers.daemon(this::acceptLoop);
		acceptor.start();
	}

	/** Stops listening (the port is free on return) and ends every session. */
	public void stop() {
		try {
			serverSocket.close();
			acceptor.join(5000);
		} catch (IOException | InterruptedException ignored) {
		}
		closeSessions();
	}

	/** Ends every session at once, as when all clients went away: nobody is online after. */
	public void closeSessions() {
		synchronized (this) {
			for (Session s : all)
				s.close();
			all.clear();
			sessions.clear();
		}
		synchronized (Store.get()) {
			Store.get().online.clear();
		}
	}

	public synchronized boolean isOnline(String uid) {
		return sessions.containsKey(uid);
	}

	/** Sends a data frame from the server ("0") to the user's session; false when the user is offline. */
	public boolean push(String toUid, int typeu, String dataContent) {
		return relay(toUid, UUID.randomUUID().toString(), "0", toUid, dataContent, typeu);
	}

	/** Sends a data frame as if fromUid had sent it, with the given fingerprint; false when the user is offline. */
	public boolean send(String toUid, String fp, String fromUid, int typeu, String dataContent) {
		return relay(toUid, fp, fromUid, toUid, dataContent, typeu);
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Session s = new Session(socket);
				synchronized (this) {
					all.add(s);
				}
				Servers.daemon(() -> serve(s)).start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Session s) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.socket.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				if (line.trim().isEmpty())
					continue;
				JsonObject f = JsonParser.parseString(line).getAsJsonObject();
				String t = RestServer.str(f, "t");
				if ("login".equals(t)) {
					if (!login(s, RestServer.str(f, "uid"), RestServer.str(f, "token")))
						break;
				} else if ("hb".equals(t)) {
					s.send(frame("hb"));
				} else if ("logout".equals(t)) {
					break;
				} else if ("data".equals(t)) {
					if (s.uid == null) {
						JsonObject e = frame("error");
						e.addProperty("code", 1);
						e.addProperty("msg", "not logged in");
						s.send(e);
					} else {
						data(s, f);
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			// the link dropped or sent garbage
		}
		drop(s);
		s.close();
	}

	private boolean login(Session s, String uid, String token) {
		boolean ok;
		synchronized (Store.get()) {
			ok = uid != null && uid.equals(Store.get().tokens.get(token));
		}
		JsonObject answer = frame("login");
		if (!ok) {
			answer.addProperty("code", 1);
			s.send(answer);
			return false;
		}
		Session old;
		synchronized (this) {
			old = sessions.put(uid, s);
			s.uid = uid;
		}
		if (old != null && old != s) {
			JsonObject k = frame("kickout");
			k.addProperty("code", 1);
			k.addProperty("reason", "The account logged in elsewhere.");
			old.send(k);
			old.close();
		}
		synchronized (Store.get()) {
			Store.get().online.add(uid);
		}
		answer.addProperty("code", 0);
		s.send(answer);
		tellFriends(uid, 1);
		return true;
	}

	/** Ends the session; when it was the user's current one, the user goes offline. */
	private void drop(Session s) {
		boolean current;
		synchronized (this) {
			all.remove(s);
			current = s.uid != null && sessions.get(s.uid) == s;
			if (current)
				sessions.remove(s.uid);
		}
		if (current) {
			synchronized (Store.get()) {
				Store.get().online.remove(s.uid);
			}
			tellFriends(s.uid, 2);
		}
	}

	private void tellFriends(String uid, int typeu) {
		for (String f : Store.get().friendsOf(uid))
			push(f, typeu, uid);
	}

	private void data(Session s, JsonObject f) {
		String fp = RestServer.str(f, "fp");
		String to = RestServer.str(f, "to");
		String dc = RestServer.str(f, "dc");
		int typeu = f.has("typeu") ? f.get("typeu").getAsInt() : 0;
		if (typeu == 3 && to != null && !"0".equals(to))
			SocialActions.noteFriendMessage(s.uid, to, dc);
		if ("0".equals(to)) {
			Command c = commands.get(typeu);
			if (c != null) {
				synchronized (Store.get()) {
					c.handle(s.uid, fp, dc);
				}
			}
		} else if (to != null && !relay(to, fp, s.uid, to, dc, typeu) && typeu == 3) {
			keepOffline(s.uid, to, fp, dc);
		}
		if (f.has("qos") && f.get("qos").getAsBoolean()) {
			JsonObject ack = frame("ack");
			ack.addProperty("fp", fp);
			s.send(ack);
		}
	}

	/** A friend message (MsgBody4Friend {f,t,m,ty,cy}) kept for the offline-message query. */
	private void keepOffline(String from, String to, String fp, String dc) {
		int type = 0;
		String content = dc;
		try {
			JsonObject body = JsonParser.parseString(dc).getAsJsonObject();
			type = body.has("ty") ? body.get("ty").getAsInt() : 0;
			content = RestServer.str(body, "m");
		} catch (RuntimeException ignored) {
			// not a body: kept as text
		}
		synchronized (Store.get()) {
			if (Store.get().user(to) != null)
				Store.get().offlineMessages.add(new Store.ChatMsg(from, to, type, content, System.currentTimeMillis(), fp));
		}
	}

	private boolean relay(String toUid, String fp, String from, String to, String dc, int typeu) {
		Session r;
		synchronized (this) {
			r = sessions.get(toUid);
		}
		if (r == null)
			return false;
		JsonObject d = frame("data");
		d.addProperty("fp", fp);
		d.addProperty("from", from);
		d.addProperty("to", to);
		d.addProperty("dc", dc);
		d.addProperty("typeu", typeu);
		return r.send(d);
	}

	private static JsonObject frame(String t) {
		JsonObject o = new JsonObject();
		o.addProperty("t", t);
		return o;
	}
}
