// Stand-in for the app's servers: the red-packet REST actions (send, claim, details), answering the
// {"code","msg","data"} envelope as JSON text inside returnValue, and the red-packet messages over IM.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvovan.rainbowchat.network.http.RestIds;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;

import static standin.server.RestServer.empty;
import static standin.server.RestServer.ok;
import static standin.server.RestServer.str;

public final class RedPacketActions {
	private static final Random random = new Random();

	private RedPacketActions() {
	}

	public static void register(Map<String, Function<JsonObject, RestServer.Result>> actions) {
		actions.put(RestIds.SEND_RED_PACKET, RedPacketActions::send);
		actions.put(RestIds.OPEN_RED_PACKET, RedPacketActions::claim);
		actions.put(RestIds.RED_PACKET_DETAILS, RedPacketActions::details);
	}

	/**
	 * SendPacketRequest {money, to, notes, amount, chat_type, reb_packet_type, from, token}: takes the
	 * total from the sender's balance (money, or money per share when the shares are equal) and
	 * sends the red-packet message (type 9) to the friend and the sender, or to the whole group.
	 */
	private static RestServer.Result send(JsonObject d) {
		Store s = Store.get();
		String from = caller(d);
		String to = first(d, "to", "target");
		String notes = first(d, "notes", "blessing");
		boolean group = parseInt(str(d, "chat_type")) == 2 || parseInt(str(d, "typeu")) == 44;
		int count = group ? parseInt(first(d, "amount", "number")) : 1;
		int packetType = group ? parseInt(first(d, "reb_packet_type", "packetType")) : 0;
		BigDecimal money = decimal(str(d, "money"));
		Store.User sender = s.user(from);
		if (sender == null)
			return answer(Store.CODE_NO_ACCOUNT, "no such user", null);
		if (money == null || money.signum() <= 0 || count < 1 || (group && packetType != 1 && packetType != 2))
			return answer(Store.CODE_BAD_REQUEST, "bad amount or count", null);
		Store.Group g = group ? s.groups.get(to) : null;
		if (group ? g == null || !g.members.containsKey(from) : !s.friendsOf(from).contains(to))
			return answer(Store.CODE_NOT_ALLOWED, "not a member or not a friend", null);
		BigDecimal share = money.setScale(2, RoundingMode.HALF_UP);
		BigDecimal total = packetType == 1 ? share.multiply(BigDecimal.valueOf(count)) : share;
		long cents = total.movePointRight(2).longValueExact();
		if ((packetType == 1 ? share.signum() <= 0 : cents < count))
			return answer(Store.CODE_BAD_REQUEST, "each share must be at least 0.01", null);
		if (empty(notes))
			notes = "Best wishes";
		if (!s.changeBalance(from, total.negate(), 2, "Red packet sent", notes))
			return answer(Store.CODE_NO_BALANCE, "the balance is too low", null);

		Store.RedPacket p = new Store.RedPacket();
		p.id = s.newPacketId();
		p.from = from;
		p.to = to;
		p.chat_type = group ? 2 : 0;
		p.packet_type = packetType;
		p.amount = count;
		p.total = total;
		p.notes = notes;
		p.time = System.currentTimeMillis();
		if (packetType == 2)
			splitRandomly(p, cents);
		else
			for (int i = 0; i < count; i++)
				p.shares.add(share);
		s.redPackets.put(p.id, p);

		JsonObject content = packetJson(p);
		content.addProperty("src_user", sender.nickname);
		content.addProperty("dest_user", "");
		String fp = UUID.randomUUID().toString();
		if (group) {
			String nick = s.nameInGroup(g, from);
			SocialActions.deliverGroupMessage(g, from, fp, fp, nick, 9, content.toString(), groupBody(from, nick, g.g_id, 9, content.toString(), fp), null);
		} else {
			sendToFriend(from, to, 9, content.toString(), fp);
		}
		JsonObject data = new JsonObject();
		data.addProperty("reb_packet_id", p.id);
		return answer(0, "ok", data);
	}

	/**
	 * GetPacketRequest {reb_packet_id, token}: the caller takes the next share once, the balance
	 * rises, and the sender and the caller get the notice (type 95). Answers the details.
	 */
	private static RestServer.Result claim(JsonObject d) {
		Store s = Store.get();
		String uid = caller(d);
		Store.RedPacket p = s.redPackets.get(str(d, "reb_packet_id"));
		Store.User u = s.user(uid);
		if (p == null || u == null)
			return answer(Store.CODE_PACKET_GONE, "no such red packet", null);
		Store.Group g = p.chat_type == 2 ? s.groups.get(p.to) : null;
		if (p.chat_type == 2 ? g == null || !g.members.containsKey(uid) : !uid.equals(p.to))
			return answer(Store.CODE_NOT_ALLOWED, "this red packet is not for you", null);
		for (Store.Claim c : p.claims) {
			if (c.uid.equals(uid))
				return answer(Store.CODE_PACKET_TAKEN, "already claimed", null);
		}
		if (p.shares.isEmpty())
			return answer(Store.CODE_PACKET_GONE, "no share left", null);
		BigDecimal share = p.shares.remove(0);
		p.claims.add(new Store.Claim(uid, share, System.currentTimeMillis()));
		s.changeBalance(uid, share, 3, "Red packet received", p.notes);

		JsonObject content = packetJson(p);
		content.addProperty("src_user", u.nickname);
		Store.User sender = s.user(p.from);
		content.addProperty("dest_user", sender == null ? "" : sender.nickname);
		String fp = UUID.randomUUID().toString();
		if (g != null) {
			String nick = s.nameInGroup(g, uid);
			String body = groupBody(uid, nick, g.g_id, 95, content.toString(), fp);
			SocialActions.im().send(uid, fp, uid, 45, body);
			if (!p.from.equals(uid) && g.members.containsKey(p.from))
				SocialActions.im().send(p.from, fp, uid, 45, body);
		} else {
			sendToFriend(uid, p.from, 95, content.toString(), fp);
		}
		return answer(0, "ok", details(p));
	}

	/** GetPacketRequest {reb_packet_id}: the packet and its claims (PacketInfoResponse). */
	private static RestServer.Result details(JsonObject d) {
		Store.RedPacket p = Store.get().redPackets.get(str(d, "reb_packet_id"));
		return p == null ? answer(Store.CODE_PACKET_GONE, "no such red packet", null) : answer(0, "ok", details(p));
	}

	private static JsonObject details(Store.RedPacket p) {
		Store s = Store.get();
		Store.User sender = s.user(p.from);
		JsonObject o = new JsonObject();
		o.addProperty("src_uid", p.from);
		o.addProperty("nickname", sender == null ? "" : sender.nickname);
		o.addProperty("notes", p.notes);
		o.addProperty("amount", p.amount);
		o.addProperty("money", Store.money(p.total));
		o.addProperty("type", p.chat_type == 2 ? 1 : 0);
		o.addProperty("packet_type", p.packet_type);
		JsonArray a = new JsonArray();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (Store.Claim c : p.claims) {
			Store.User u = s.user(c.uid);
			JsonObject i = new JsonObject();
			i.addProperty("src_uid", c.uid);
			i.addProperty("src_nickname", u == null ? "" : u.nickname);
			i.addProperty("get_time", f.format(new Date(c.time)));
			i.addProperty("money", Store.money(c.money));
			a.add(i);
		}
		o.add("getredpacketperson", a);
		return o;
	}

	/** The RedPacket content of the chat messages (9 and 95); status 1 once every share is taken. */
	private static JsonObject packetJson(Store.RedPacket p) {
		JsonObject o = new JsonObject();
		o.addProperty("reb_packet_id", p.id);
		o.addProperty("notes", p.notes);
		o.addProperty("status", p.shares.isEmpty() ? 1 : 0);
		o.addProperty("chat_type", p.chat_type);
		o.addProperty("reb_packet_type", p.packet_type);
		o.addProperty("amount", p.amount);
		o.addProperty("money", Store.money(p.total));
		o.addProperty("from", p.from);
		o.addProperty("to", p.to);
		return o;
	}

	/** Shares of at least one cent each, adding up to cents. */
	private static void splitRandomly(Store.RedPacket p, long cents) {
		long left = cents;
		for (int n = p.amount; n > 1; n--) {
			long max = Math.min(left - (n - 1), Math.max(1, 2 * left / n));
			long c = 1 + (long) (random.nextDouble() * max);
			c = Math.min(c, max);
			p.shares.add(BigDecimal.valueOf(c, 2));
			left -= c;
		}
		p.shares.add(BigDecimal.valueOf(left, 2));
	}

	/** A friend message (typeu 3, MsgBody4Friend) from one user to the other, and to the sender's own session. */
	private static void sendToFriend(String from, String to, int type, String content, String fp) {
		JsonObject b = new JsonObject();
		b.addProperty("cy", 0);
		b.addProperty("f", from);
		b.addProperty("t", to);
		b.addProperty("m", content);
		b.addProperty("ty", type);
		if (!SocialActions.im().send(to, fp, from, 3, b.toString()))
			Store.get().offlineMessages.add(new Store.ChatMsg(from, to, type, content, System.currentTimeMillis(), fp));
		SocialActions.im().send(from, fp, from, 3, b.toString());
	}

	private static String groupBody(String from, String nick, String gid, int type, String content, String parentFp) {
		JsonObject b = new JsonObject();
		b.addProperty("cy", 2);
		b.addProperty("f", from);
		b.addProperty("t", gid);
		b.addProperty("m", content);
		b.addProperty("ty", type);
		b.addProperty("nickName", nick);
		b.addProperty("parentFp", parentFp);
		return b.toString();
	}

	/** The user of the request's token, else its "from" or "uid". */
	private static String caller(JsonObject d) {
		Store.User u = Store.get().userByToken(str(d, "token"));
		return u != null ? u.user_uid : first(d, "from", "uid");
	}

	private static RestServer.Result answer(int code, String msg, JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("msg", msg);
		o.add("data", data);
		return ok(o.toString());
	}

	private static String first(JsonObject d, String key, String other) {
		String v = str(d, key);
		return v != null ? v : str(d, other);
	}

	private static BigDecimal decimal(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int parseInt(String s) {
		BigDecimal v = decimal(s);
		return v == null ? 0 : v.intValue();
	}
}
