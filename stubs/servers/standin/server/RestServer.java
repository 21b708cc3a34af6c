// Stand-in for the app's REST server (127.0.0.1:10882): the dispatcher at /rest_post, which takes the
// DataFromClient JSON and answers DataFromServer JSON, and the avatar upload and download paths.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.renvovan.rainbowchat.network.http.RestIds;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.imageio.ImageIO;

public class RestServer {
	/** The answer of one dispatcher request: returnValue is a String (sent as a JSON string) or a JSON element. */
	public static class Result {
		public final boolean success;
		public final Object returnValue;

		Result(boolean success, Object returnValue) {
			this.success = success;
			this.returnValue = returnValue;
		}
	}

	/** Actions by "processor-job-action" id. */
	public final Map<String, Function<JsonObject, Result>> actions = new HashMap<>();
	private final HttpServer server;

	public RestServer(int port) throws IOException {
		actions.put(RestIds.LOGIN, this::login);
		actions.put(RestIds.VISITOR_LOGIN, this::visitorLogin);
		actions.put(RestIds.LOGOUT, this::logout);
		actions.put(RestIds.REGISTER, this::register);
		actions.put(RestIds.FORGOT_PASSWORD, this::forgotPassword);
		actions.put(RestIds.ROSTER, this::roster);
		actions.put(RestIds.USER_INFO, this::userInfo);
		actions.put(RestIds.GROUPS_LIST, this::groupsList);
		actions.put(RestIds.GROUP_INFO, this::groupInfo);
		actions.put(RestIds.OFFLINE_MESSAGES, this::offlineMessages);
		actions.put(RestIds.OFFLINE_FRIEND_REQUESTS, this::offlineFriendRequests);
		SocialActions.register(actions);
		RedPacketActions.register(actions);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(Servers::daemon));
		server.createContext("/" + RestIds.DISPATCHER_PATH, this::dispatch);
		server.createContext("/UserAvatarUploader", this::avatarUpload);
		server.createContext("/UserAvatarDownloader", this::avatarDownload);
		server.createContext("/FileUploader4Web", this::groupAvatarUpload);
		server.createContext("/MsgImageUploader", ex -> msgFileUpload(ex, "image"));
		server.createContext("/MsgVoiceUploader", ex -> msgFileUpload(ex, "voice"));
		server.createContext("/LocationPreviewUploader", ex -> msgFileUpload(ex, "location"));
		server.createContext("/BinaryDownloader", this::binaryDownload);
		server.createContext("/BigFileUploader", this::chunkUpload);
		server.createContext("/ShortVideoUploader", this::chunkUpload);
		server.createContext("/BigFileDownloader", this::bigFileDownload);
		server.createContext("/ShortVideoDownloader", this::bigFileDownload);
		server.createContext("/ShortVideoThumbUploader", ex -> msgFileUpload(ex, "thumb"));
		server.createContext("/ShortVideoThumbDownloader", this::shortVideoThumbDownload);
		Servers.startDaemon(server);
	}

	public void stop() {
		server.stop(0);
	}

	public static Result ok(String returnValue) {
		return new Result(true, returnValue);
	}

	public static Result ok(JsonElement returnValue) {
		return new Result(true, returnValue);
	}

	public static Result fail(String reason) {
		return new Result(false, reason);
	}

	/** {"code":code} as JSON text. */
	public static String code(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		return o.toString();
	}

	public static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	public static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private void dispatch(HttpExchange ex) throws IOException {
		JsonObject answer = new JsonObject();
		try {
			JsonObject dfc = JsonParser.parseString(new String(readBody(ex), StandardCharsets.UTF_8)).getAsJsonObject();
			String id = dfc.get("processorId").getAsInt() + "-" + dfc.get("jobDispatchId").getAsInt() + "-" + dfc.get("actionId").getAsInt();
			String newData = str(dfc, "newData");
			JsonObject data = empty(newData) ? new JsonObject() : JsonParser.parseString(newData).getAsJsonObject();
			Function<JsonObject, Result> action = actions.get(id);
			Result r;
			if (action == null) {
				r = fail("unknown action " + id);
			} else {
				synchronized (Store.get()) {
					r = action.apply(data);
				}
			}
			answer.addProperty("success", r.success);
			answer.add("returnValue", r.returnValue instanceof JsonElement ? (JsonElement) r.returnValue
					: r.returnValue == null ? null : new JsonPrimitive(r.returnValue.toString()));
		} catch (RuntimeException e) {
			answer.addProperty("success", false);
			answer.addProperty("returnValue", "bad request: " + e);
		}
		send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Result login(JsonObject d) {
		Store s = Store.get();
		Store.User u = s.userByAccount(str(d, "loginName"));
		if (u == null)
			return ok(JsonParser.parseString(code(Store.CODE_NO_ACCOUNT)));
		JsonObject r = new JsonObject();
		JsonObject update = new JsonObject();
		int clientVersion = parseInt(str(d, "clientVersion"));
		update.addProperty("needUpdate", s.settings.need_update == 1 && clientVersion < s.settings.latest_version_code);
		update.addProperty("latestClientAPKURL", s.settings.android_version_url);
		update.addProperty("latestClientAPKVercionCode", String.valueOf(s.settings.latest_version_code));
		update.addProperty("latestClientAPKFileSize", s.settings.latest_apk_size);
		r.add("update_info", update);
		if (!u.user_psw.equals(str(d, "loginPsw")))
			return ok(r.toString());
		r.add("authed_info", authed(u));
		return ok(r.toString());
	}

	private Result visitorLogin(JsonObject d) {
		Store s = Store.get();
		String name = str(d, "userName");
		Store.User u;
		if (empty(name)) {
			if (s.settings.landfall_state != 1 && s.settings.auto_login_state != 1)
				return fail("visitor login is off");
			u = s.addUser(null, "", null, null);
			u.nickname = "Visitor " + u.user_uid;
			u.visitor = true;
		} else {
			u = s.userByAccount(name);
			if (u == null || !u.visitor)
				return fail("no such visitor");
		}
		return ok(authed(u).toString());
	}

	/** The user with a new token, after a login. */
	private JsonObject authed(Store.User u) {
		Store s = Store.get();
		u.latest_login_time = String.valueOf(System.currentTimeMillis());
		JsonObject o = s.rosterJson(u, null);
		o.addProperty("token", s.issueToken(u.user_uid));
		return o;
	}

	private Result logout(JsonObject d) {
		Store.get().logouts.add(str(d, "uid"));
		return ok("1");
	}

	private Result register(JsonObject d) {
		Store s = Store.get();
		String account = str(d, "user_mail");
		String password = str(d, "user_psw");
		String nickname = str(d, "nickname");
		if (empty(account) || empty(password) || empty(nickname))
			return ok(code(Store.CODE_BAD_REQUEST));
		if (s.userByAccount(account) != null) {
			JsonObject r = new JsonObject();
			r.addProperty("new_uid", "0");
			return ok(r.toString());
		}
		if (s.settings.invalid_state == 1 && !s.inviteCodes.contains(str(d, "invalid")))
			return ok(code(Store.CODE_BAD_INVITE));
		String phone = str(d, "phone");
		String nation = str(d, "nation_code");
		if (s.settings.is_sms_code == 1) {
			Store.Sms sent = null;
			for (Store.Sms m : s.sms) {
				if (m.mobile.equals(phone) && m.nation_code.equals(nation))
					sent = m;
			}
			if (sent == null || !sent.code.equals(str(d, "verify_code")))
				return ok(code(Store.CODE_BAD_SMS));
			s.sms.remove(sent);
		}
		Store.User u = s.addUser(account, password, nickname.trim(), str(d, "user_sex"));
		u.phone = phone;
		u.nation_code = nation;
		JsonObject r = new JsonObject();
		r.addProperty("new_uid", u.user_uid);
		return ok(r.toString());
	}

	private Result forgotPassword(JsonObject d) {
		Store s = Store.get();
		String email = str(d, "email");
		Store.User u = s.userByAccount(email);
		if (u == null || u.visitor)
			return fail("no account " + email);
		s.mails.add(new Store.Mail(email, "Your password",
				"Account: " + u.user_mail + "\nPassword: " + u.user_psw));
		return ok("1");
	}

	private Result roster(JsonObject d) {
		Store s = Store.get();
		String uid = str(d, "localUserUid");
		JsonArray a = new JsonArray();
		for (String f : s.friendsOf(uid)) {
			Store.User u = s.user(f);
			if (u != null)
				a.add(s.rosterJson(u, uid));
		}
		return ok(a.toString());
	}

	private Result userInfo(JsonObject d) {
		Store s = Store.get();
		String uid = str(d, "user_uid");
		Store.User u = uid != null ? s.user(uid) : s.userByAccount(str(d, "user_mail"));
		return u == null ? fail("no such user") : ok(s.rosterJson(u, str(d, "luid")).toString());
	}

	private Result groupsList(JsonObject d) {
		Store s = Store.get();
		String uid = str(d, "user_uid");
		JsonArray a = new JsonArray();
		for (Store.Group g : s.groups.values()) {
			if (g.members.containsKey(uid))
				a.add(s.groupJson(g, uid));
		}
		return ok(a.toString());
	}

	private Result groupInfo(JsonObject d) {
		Store s = Store.get();
		if (SocialActions.WORLD_GID.equals(str(d, "gid")))
			return ok("");
		Store.Group g = s.groups.get(str(d, "gid"));
		return g == null ? fail("no such group") : ok(s.groupJson(g, str(d, "user_uid")).toString());
	}

	/**
	 * Friend form {luid[, fuid]}: the rows kept for luid, which are then dropped. Group form
	 * {gid[, luid][, starttime]}: the group's rows luid has not had yet, or with no luid all rows
	 * from starttime on.
	 */
	private Result offlineMessages(JsonObject d) {
		Store s = Store.get();
		String gid = str(d, "gid");
		String luid = str(d, "luid");
		JsonArray rows = new JsonArray();
		if (gid == null) {
			String fuid = str(d, "fuid");
			for (Iterator<Store.ChatMsg> it = s.offlineMessages.iterator(); it.hasNext(); ) {
				Store.ChatMsg m = it.next();
				if (m.to.equals(luid) && (fuid == null || m.from.equals(fuid))) {
					rows.add(row(m.from, m.to, "", String.valueOf(m.type), m.content, String.valueOf(m.time), m.fp));
					it.remove();
				}
			}
		} else {
			Store.Group g = s.groups.get(gid);
			long start = parseLong(str(d, "starttime"));
			for (Store.GroupMsg m : s.groupMessages) {
				if (!m.gid.equals(gid))
					continue;
				if (luid != null ? m.undelivered.remove(luid) : m.time >= start) {
					rows.add(row(m.from, m.gid, "", String.valueOf(m.type), m.content, String.valueOf(m.time), m.fp,
							m.parentFp, "", m.fromNick, "", g == null ? "" : g.g_name));
				}
			}
		}
		return ok(rows.toString());
	}

	private Result offlineFriendRequests(JsonObject d) {
		Store s = Store.get();
		String uid = str(d, "user_uid");
		JsonArray a = new JsonArray();
		for (Store.FriendRequest r : s.friendRequests) {
			Store.User from = s.user(r.from);
			if (r.to.equals(uid) && !r.delivered && from != null) {
				JsonObject o = s.rosterJson(from, uid);
				o.addProperty("ex10", String.valueOf(r.time));
				a.add(o);
				r.delivered = true;
			}
		}
		return ok(a.toString());
	}

	private static JsonArray row(String... cells) {
		JsonArray a = new JsonArray();
		for (String c : cells)
			a.add(c);
		return a;
	}

	/** Multipart: user_uid, file_name and the file; the file becomes the user's avatar. */
	private void avatarUpload(HttpExchange ex) throws IOException {
		Map<String, String> fields = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), readBody(ex), fields, files);
		byte[] file = files.get("file");
		Store s = Store.get();
		synchronized (s) {
			Store.User u = s.user(fields.get("user_uid"));
			if (u == null || file == null) {
				send(ex, 400, "text/plain", "no such user or no file".getBytes(StandardCharsets.UTF_8));
				return;
			}
			s.avatars.put(u.user_uid, file);
			u.userAvatarFileName = empty(fields.get("file_name")) ? u.user_uid + ".jpg" : fields.get("file_name");
		}
		send(ex, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
	}

	/** A group's avatar (user_uid = the gid, multipart): kept under the gid; the members are told (typeu 50). */
	private void groupAvatarUpload(HttpExchange ex) throws IOException {
		Map<String, String> fields = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), readBody(ex), fields, files);
		String gid = fields.get("user_uid");
		synchronized (Store.get()) {
			if (gid == null || !Store.get().groups.containsKey(gid) || files.get("file") == null) {
				send(ex, 400, "text/plain", "no such group or no file".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Store.get().avatars.put(gid, files.get("file"));
		}
		SocialActions.groupAvatarChanged(gid);
		send(ex, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
	}

	/** ?user_uid=ID: the avatar, a 1x1 transparent PNG when there is none and one_pixel_transparent_if_no=1, else 404. */
	private void avatarDownload(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] img;
		synchronized (Store.get()) {
			img = Store.get().avatars.get(q.get("user_uid"));
		}
		if (img != null) {
			send(ex, 200, "image/jpeg", img);
		} else if ("1".equals(q.get("one_pixel_transparent_if_no"))) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
			send(ex, 200, "image/png", png.toByteArray());
		} else {
			send(ex, 404, "text/plain", "no avatar".getBytes(StandardCharsets.UTF_8));
		}
	}

	// Message files. Uploads are multipart: user_uid, file_name and the file; a chunk also has
	// file_md5, file_size, chunk (1-based) and chunks.

	/** Pictures (with a "th_" thumbnail each), voices and location previews: "image/NAME", "voice/NAME", "location/NAME". */
	public final Map<String, byte[]> msgFiles = new HashMap<>();
	/** Short-video thumbnails ("thumb" uploads, file_name "MD5.jpg") by the video's MD5. */
	public final Map<String, byte[]> shortVideoThumbs = new HashMap<>();
	/** Big files and short videos by MD5, as their chunks arrive. */
	public final Map<String, BigFile> bigFiles = new HashMap<>();

	public static class BigFile {
		public String fileName;
		public long fileSize;
		public int chunks;
		/** By 1-based chunk number. */
		public final Map<Integer, byte[]> parts = new java.util.TreeMap<>();

		/** How many chunks, from the first on, are here. */
		public int chunksHeld() {
			int n = 0;
			while (parts.containsKey(n + 1))
				n++;
			return n;
		}

		public boolean complete() {
			return chunks > 0 && chunksHeld() >= chunks;
		}

		public byte[] data() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 1; i <= chunks; i++)
				out.write(parts.get(i), 0, parts.get(i).length);
			return out.toByteArray();
		}
	}

	/**
	 * The upload state of the big file or short video with this MD5, as the resume query answers it:
	 * retCode "1" when the whole file is here, "2" when only its first chunkCount chunks are (an
	 * upload resumes at 1-based chunk chunkCount, sending that chunk again), "0" when nothing is.
	 */
	public JsonObject bigFileInfo(String md5) {
		JsonObject o = new JsonObject();
		synchronized (Store.get()) {
			BigFile f = md5 == null ? null : bigFiles.get(md5);
			int held = f == null ? 0 : f.chunksHeld();
			o.addProperty("retCode", f != null && f.complete() ? "1" : held > 0 ? "2" : "0");
			o.addProperty("chunkCount", String.valueOf(held));
		}
		return o;
	}

	private void msgFileUpload(HttpExchange ex, String kind) throws IOException {
		Map<String, String> fields = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), readBody(ex), fields, files);
		String name = fields.get("file_name");
		byte[] file = files.get("file");
		if (empty(name) || file == null) {
			send(ex, 400, "text/plain", "no file_name or no file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		synchronized (Store.get()) {
			if ("thumb".equals(kind))
				shortVideoThumbs.put(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name, file);
			else
				msgFiles.put(kind + "/" + name, file);
			if ("image".equals(kind))
				msgFiles.put("image/th_" + name, thumbnail(file));
		}
		send(ex, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
	}

	/** A JPEG at most 200 pixels wide and high, or the picture itself when it can't be read. */
	private static byte[] thumbnail(byte[] image) {
		try {
			BufferedImage src = ImageIO.read(new java.io.ByteArrayInputStream(image));
			if (src == null)
				return image;
			double scale = Math.min(1.0, 200.0 / Math.max(src.getWidth(), src.getHeight()));
			int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
			int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
			BufferedImage th = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = th.createGraphics();
			g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, java.awt.Color.WHITE, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			return ImageIO.write(th, "jpg", out) ? out.toByteArray() : image;
		} catch (IOException | RuntimeException e) {
			return image;
		}
	}

	/** ?action=image_d|voice_d|location_d|gavartar_d|photo_d|pvoice_d&file_name=NAME (a group avatar is "GID.jpg"). */
	private void binaryDownload(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String action = q.get("action");
		String name = q.get("file_name");
		byte[] data = null;
		synchronized (Store.get()) {
			if ("image_d".equals(action))
				data = msgFiles.get("image/" + name);
			else if ("voice_d".equals(action))
				data = msgFiles.get("voice/" + name);
			else if ("location_d".equals(action))
				data = msgFiles.get("location/" + name);
			else if ("gavartar_d".equals(action) && name != null)
				data = Store.get().avatars.get(name.replaceFirst("\\.jpg$", ""));
			else if ("photo_d".equals(action) || "pvoice_d".equals(action))
				data = Store.get().profileFiles.get(name);
		}
		sendFile(ex, data, 0);
	}

	private void chunkUpload(HttpExchange ex) throws IOException {
		Map<String, String> fields = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), readBody(ex), fields, files);
		String md5 = fields.get("file_md5");
		int chunk = parseInt(fields.get("chunk"));
		int chunks = parseInt(fields.get("chunks"));
		byte[] file = files.get("file");
		if (empty(md5) || chunk < 1 || chunk > chunks || file == null) {
			send(ex, 400, "text/plain", "bad chunk".getBytes(StandardCharsets.UTF_8));
			return;
		}
		synchronized (Store.get()) {
			BigFile f = bigFiles.computeIfAbsent(md5, k -> new BigFile());
			if (f.chunks != chunks)
				f.parts.clear();
			f.chunks = chunks;
			f.fileName = fields.get("file_name");
			f.fileSize = parseLong(fields.get("file_size"));
			f.parts.put(chunk, file);
		}
		send(ex, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
	}

	/** ?file_md5=MD5[&offset=N]: the whole uploaded file, or its bytes from offset N on. */
	private void bigFileDownload(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] data = null;
		synchronized (Store.get()) {
			BigFile f = q.get("file_md5") == null ? null : bigFiles.get(q.get("file_md5"));
			if (f != null && f.complete())
				data = f.data();
		}
		sendFile(ex, data, q.get("offset") == null ? 0 : parseLong(q.get("offset")));
	}

	/** ?file_md5=MD5 of the video. */
	private void shortVideoThumbDownload(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] data;
		synchronized (Store.get()) {
			data = shortVideoThumbs.get(q.get("file_md5"));
		}
		sendFile(ex, data, 0);
	}

	/** The URIs (path and query) of the file downloads asked for, in order. */
	public static final java.util.List<String> downloads = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

	/** The bytes from offset on, or 404 when there is no such file. */
	private static void sendFile(HttpExchange ex, byte[] data, long offset) throws IOException {
		downloads.add(ex.getRequestURI().toString());
		if (data == null || offset < 0 || offset > data.length)
			send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, "application/octet-stream", java.util.Arrays.copyOfRange(data, (int) offset, data.length));
	}

	public static Map<String, String> query(String rawQuery) {
		Map<String, String> q = new HashMap<>();
		if (rawQuery != null) {
			for (String p : rawQuery.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	/** Splits a multipart/form-data body: text parts into fields, parts with a filename into files (by part name). */
	public static void parseMultipart(String contentType, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0)
			return;
		String boundary = contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headerEnd < 0 || next < 0)
				break;
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			String name = headerParam(headers, "name");
			if (headerParam(headers, "filename") != null)
				files.put(name, content);
			else if (name != null)
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static String headerParam(String headers, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	public static byte[] readBody(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
