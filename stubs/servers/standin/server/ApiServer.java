// Stand-in for the app's JSON API (127.0.0.1:10883, Const.BASE_URL = /api/): the Retrofit paths of
// HttpService, each answering {"code":Int,"msg":String,"data":T}, code 0 for success.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.Function;

import static standin.server.RestServer.empty;
import static standin.server.RestServer.str;

public class ApiServer {
	/** One answer: code 0 with data, or an error code with a message. */
	public static class Reply {
		public final int code;
		public final String msg;
		public final JsonElement data;

		Reply(int code, String msg, JsonElement data) {
			this.code = code;
			this.msg = msg;
			this.data = data;
		}
	}

	/** Handlers by path under /api/. */
	public final Map<String, Function<JsonObject, Reply>> paths = new HashMap<>();
	private final HttpServer server;
	private final Random random = new Random();

	public ApiServer(int port) throws IOException {
		paths.put("index/system_setting", this::systemSetting);
		paths.put("sensitive/getSensitiveInfo", this::sensitiveInfo);
		paths.put("index/getUserInfo", this::userInfo);
		paths.put("service/getMyCollect", this::myCollect);
		paths.put("service/collectByMember", this::collect);
		paths.put("service/delMyCollect", this::deleteCollect);
		paths.put("sms/sendSmsMsg", this::sendSms);
		paths.put("question/getMyPro", this::myQuestion);
		paths.put("question/checkPro", this::checkQuestion);
		paths.put("index/updatePassword", this::updatePassword);
		paths.put("pages/getExploreList", req -> links(Store.get().exploreLinks, "link"));
		paths.put("index/getpageList", req -> links(Store.get().zonePages, "url"));
		WalletActions.register(paths);
		GroupApiActions.register(paths);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(Servers::daemon));
		server.createContext("/api/", this::handle);
		server.createContext("/files/", this::file);
		Servers.startDaemon(server);
	}

	public void stop() {
		server.stop(0);
	}

	public static Reply ok(JsonElement data) {
		return new Reply(0, "ok", data);
	}

	public static Reply ok() {
		return ok(new JsonObject());
	}

	public static Reply error(int code, String msg) {
		return new Reply(code, msg, null);
	}

	/** The user of the request's token. */
	public static Store.User caller(JsonObject req) {
		return Store.get().userByToken(str(req, "token"));
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/api/".length());
		String agreement = "index/getAgreement/type/";
		if (path.startsWith(agreement)) {
			String page;
			synchronized (Store.get()) {
				page = Store.get().agreements.get(path.substring(agreement.length()));
			}
			if (page == null)
				RestServer.send(ex, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
			else
				RestServer.send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
			return;
		}
		Function<JsonObject, Reply> handler = paths.get(path);
		if (handler == null) {
			RestServer.send(ex, 404, "text/plain", ("no such path " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Reply r;
		try {
			String body = new String(RestServer.readBody(ex), StandardCharsets.UTF_8);
			JsonObject req = empty(body) ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
			synchronized (Store.get()) {
				r = handler.apply(req);
			}
		} catch (RuntimeException e) {
			r = error(Store.CODE_BAD_REQUEST, "bad request: " + e);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("code", r.code);
		answer.addProperty("msg", r.msg);
		answer.add("data", r.data);
		RestServer.send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Each link as {title, icon, urlKey: url}. */
	private static Reply links(List<Store.Link> links, String urlKey) {
		JsonArray a = new JsonArray();
		for (Store.Link l : links) {
			JsonObject o = new JsonObject();
			o.addProperty("title", l.title);
			o.addProperty("icon", l.icon);
			o.addProperty(urlKey, l.url);
			a.add(o);
		}
		return ok(a);
	}

	private void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		byte[] data;
		synchronized (Store.get()) {
			data = Store.get().files.get(name);
		}
		if (data == null)
			RestServer.send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
		else
			RestServer.send(ex, 200, name.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream", data);
	}

	private Reply systemSetting(JsonObject req) {
		Store s = Store.get();
		JsonObject o = new Gson().toJsonTree(s.settings).getAsJsonObject();
		o.addProperty("sensitive_version", s.sensitiveVersion());
		return ok(o);
	}

	private Reply sensitiveInfo(JsonObject req) {
		JsonArray a = new JsonArray();
		for (String w : Store.get().sensitiveWords) {
			JsonObject o = new JsonObject();
			o.addProperty("title", w);
			a.add(o);
		}
		return ok(a);
	}

	private Reply userInfo(JsonObject req) {
		Store.User u = caller(req);
		if (u == null)
			return error(Store.CODE_NO_ACCOUNT, "not logged in");
		JsonObject o = new JsonObject();
		o.addProperty("user_uid", u.user_uid);
		o.addProperty("nickname", u.nickname);
		o.addProperty("username", u.user_mail);
		o.addProperty("balance", u.balance);
		o.addProperty("is_pay", u.is_pay);
		o.addProperty("is_vip", u.is_vip);
		o.addProperty("is_frequency", u.is_frequency);
		return ok(o);
	}

	private Reply myCollect(JsonObject req) {
		Store.User u = caller(req);
		if (u == null)
			u = Store.get().user(str(req, "user_uid"));
		if (u == null)
			return error(Store.CODE_NO_ACCOUNT, "no such user");
		JsonArray list = new JsonArray();
		synchronized (Store.get()) {
			for (Store.Collect c : Store.get().collects)
				if (c.user_uid.equals(u.user_uid))
					list.add(new Gson().toJsonTree(c));
		}
		return ok(list);
	}

	/** Keeps a message (msg_type 0 text, 1 picture name) as a favourite of the caller. */
	private Reply collect(JsonObject req) {
		Store.User u = caller(req);
		String content = str(req, "msg_content");
		if (u == null)
			return error(Store.CODE_NO_ACCOUNT, "not logged in");
		if (empty(content) || !req.has("msg_type"))
			return error(Store.CODE_BAD_REQUEST, "nothing to collect");
		synchronized (Store.get()) {
			List<Store.Collect> all = Store.get().collects;
			int id = all.isEmpty() ? 1 : all.get(all.size() - 1).collect_id + 1;
			all.add(new Store.Collect(id, u.user_uid, req.get("msg_type").getAsInt(), content));
		}
		return ok();
	}

	private Reply deleteCollect(JsonObject req) {
		Store.User u = caller(req);
		if (u == null)
			return error(Store.CODE_NO_ACCOUNT, "not logged in");
		int id = req.has("collect_id") ? req.get("collect_id").getAsInt() : 0;
		synchronized (Store.get()) {
			if (!Store.get().collects.removeIf(c -> c.collect_id == id && c.user_uid.equals(u.user_uid)))
				return error(Store.CODE_BAD_REQUEST, "no such favourite");
		}
		return ok();
	}

	private Reply sendSms(JsonObject req) {
		String mobile = str(req, "mobile");
		String nation = str(req, "nation_code");
		if (empty(mobile) || empty(nation))
			return error(Store.CODE_BAD_REQUEST, "no mobile number");
		String code = String.format("%06d", random.nextInt(1000000));
		Store.get().sms.add(new Store.Sms(nation.trim(), mobile.trim(), code));
		return ok();
	}

	/** The user named in the request (account or uid), else the token's user. */
	private static Store.User named(JsonObject req) {
		String name = str(req, "username");
		if (empty(name))
			return caller(req);
		Store.User u = Store.get().userByAccount(name);
		return u != null ? u : Store.get().user(name.trim());
	}

	private Reply myQuestion(JsonObject req) {
		Store.User u = named(req);
		if (u == null)
			return error(Store.CODE_NO_ACCOUNT, "no such user");
		Store.Question q = Store.get().question(u.questionId);
		if (q == null)
			return error(Store.CODE_BAD_ANSWER, "no security question set");
		JsonObject o = new JsonObject();
		o.addProperty("id", q.id);
		o.addProperty("question", q.question);
		return ok(o);
	}

	private Reply checkQuestion(JsonObject req) {
		Store.User u = named(req);
		if (u == null)
			return error(Store.CODE_NO_ACCOUNT, "no such user");
		String answer = str(req, "answer");
		JsonElement id = req.get("question_id");
		if (u.questionId == 0 || id == null || id.getAsInt() != u.questionId || answer == null || !answer.trim().equalsIgnoreCase(u.answer.trim()))
			return error(Store.CODE_BAD_ANSWER, "wrong answer");
		u.mayResetPassword = true;
		return ok();
	}

	/** With a username (the forgot-password reset, after checkPro) or with the token (the user's own change). */
	private Reply updatePassword(JsonObject req) {
		String name = str(req, "username");
		String psw = str(req, "enter_psw");
		if (empty(psw) || !psw.equals(str(req, "enter_psw_again")))
			return error(Store.CODE_BAD_REQUEST, "the passwords differ");
		Store.User u;
		if (!empty(name)) {
			u = Store.get().userByAccount(name);
			if (u == null)
				return error(Store.CODE_NO_ACCOUNT, "no such user");
			if (!u.mayResetPassword)
				return error(Store.CODE_NOT_ALLOWED, "answer the security question first");
			u.mayResetPassword = false;
		} else {
			u = caller(req);
			if (u == null)
				return error(Store.CODE_NO_ACCOUNT, "not logged in");
		}
		u.user_psw = psw;
		return ok();
	}
}
