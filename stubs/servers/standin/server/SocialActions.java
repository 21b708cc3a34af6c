// Stand-in for the app's servers: the REST actions and IM commands of friends and groups (add, accept,
// refuse and delete friends; create, manage, leave and dismiss groups; the group chat fan-out), and the
// IM notifications the server sends after each change.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovan.rainbowchat.network.http.RestIds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import static standin.server.RestServer.empty;
import static standin.server.RestServer.fail;
import static standin.server.RestServer.ok;
import static standin.server.RestServer.str;

public final class SocialActions {
	/** The gid of the world channel: everyone online, no members. */
	public static final String WORLD_GID = "-1";
	private static final String DONE = "1";
	private static final String REFUSED = "0";
	private static final String NOT_OWNER = "2";
	private static final String NOT_MEMBER = "3";

	private SocialActions() {
	}

	public static void register(Map<String, Function<JsonObject, RestServer.Result>> actions) {
		actions.put(RestIds.ADD_FRIEND, SocialActions::addFriend);
		actions.put(RestIds.DELETE_FRIEND, SocialActions::deleteFriend);
		actions.put(RestIds.FRIEND_REQUESTS, SocialActions::friendRequests);
		actions.put(RestIds.FRIEND_REMARK, SocialActions::friendRemark);
		actions.put(RestIds.PHOTOS_PREVIEW, d -> fileRows(Store.get().photos.get(str(d, "user_uid"))));
		actions.put(RestIds.PVOICES, d -> fileRows(Store.get().pvoices.get(str(d, "user_uid"))));
		actions.put(RestIds.GIFTS, d -> ok(new Gson().toJson(Store.get().gifts)));
		actions.put(RestIds.GIFTS_IN_PACKAGE, SocialActions::giftPackage);
		actions.put(RestIds.BIG_FILE_INFO, d -> ok(Servers.rest().bigFileInfo(str(d, "fileMd5")).toString()));
		actions.put(RestIds.GROUP_MEMBERS, SocialActions::groupMembers);
		actions.put(RestIds.GROUP_CREATE, SocialActions::createGroup);
		actions.put(RestIds.GROUP_DELETE_OR_QUIT, SocialActions::deleteOrQuit);
		actions.put(RestIds.GROUP_DISMISS, SocialActions::dismiss);
		actions.put(RestIds.GROUP_INVITE, SocialActions::invite);
		actions.put(RestIds.GROUP_TRANSFER, SocialActions::transfer);
		actions.put(RestIds.GROUP_NAME, SocialActions::rename);
		actions.put(RestIds.GROUP_NICKNAME, SocialActions::nickname);
		actions.put(RestIds.GROUP_NOTICE, SocialActions::notice);
	}

	/** The commands sent to "0": 5 add friend, 8 accept, 9 refuse a request, 44 group message. */
	public static void registerCommands(ImServer im) {
		im.commands.put(5, safe((from, fp, dc) -> {
			JsonObject d = JsonParser.parseString(dc).getAsJsonObject();
			requestFriend(from, str(d, "friendUserUid"), str(d, "desc"));
		}));
		im.commands.put(8, safe((from, fp, dc) -> answerRequest(from, JsonParser.parseString(dc).getAsJsonObject(), true)));
		im.commands.put(9, safe((from, fp, dc) -> answerRequest(from, JsonParser.parseString(dc).getAsJsonObject(), false)));
		im.commands.put(44, safe(SocialActions::groupMessage));
	}

	/** A command whose bad data is ignored rather than ending the sender's session. */
	private static ImServer.Command safe(ImServer.Command c) {
		return (from, fp, dc) -> {
			try {
				c.handle(from, fp, dc);
			} catch (RuntimeException ignored) {
				// not the body this command takes
			}
		};
	}

	// ------------------------------------------------------------------------------------ friends

	/** {friendUserUid, localUserUid, desc}: "0" when the request went out, else the error code. */
	private static RestServer.Result addFriend(JsonObject d) {
		return ok(String.valueOf(requestFriend(str(d, "localUserUid"), str(d, "friendUserUid"), str(d, "desc"))));
	}

	/**
	 * Keeps the request and sends it to the target (typeu 7: the requester with ex10 = the request
	 * time), or tells the requester the error (typeu 6). Returns 0 or the error code.
	 */
	static int requestFriend(String fromUid, String toUid, String desc) {
		Store s = Store.get();
		Store.User from = s.user(fromUid);
		Store.User to = s.user(toUid);
		int code = 0;
		if (from == null || to == null)
			code = Store.CODE_NO_ACCOUNT;
		else if (fromUid.equals(toUid))
			code = Store.CODE_FRIEND_SELF;
		else if (s.friendsOf(fromUid).contains(toUid))
			code = Store.CODE_FRIEND_ALREADY;
		else if (s.friendsOf(fromUid).size() >= parseInt(from.maxFriend, 500))
			code = Store.CODE_FRIEND_LIMIT;
		if (code != 0) {
			if (from != null)
				im().push(fromUid, 6, "The friend request was refused (error " + code + ").");
			return code;
		}
		s.friendRequests.removeIf(r -> r.from.equals(fromUid) && r.to.equals(toUid));
		Store.FriendRequest r = new Store.FriendRequest(fromUid, toUid, desc == null ? "" : desc, System.currentTimeMillis());
		s.friendRequests.add(r);
		JsonObject o = s.rosterJson(from, toUid);
		o.addProperty("ex10", String.valueOf(r.time));
		o.addProperty("desc", r.desc);
		r.delivered = im().push(toUid, 7, o.toString());
		return 0;
	}

	/**
	 * The user answers the request that friendUserUid sent: on accept both become friends and each
	 * gets the other (typeu 10); on refusal the requester gets the refuser (typeu 12).
	 */
	private static void answerRequest(String uid, JsonObject d, boolean accept) {
		Store s = Store.get();
		String requester = str(d, "friendUserUid");
		String local = empty(str(d, "localUserUid")) ? uid : str(d, "localUserUid");
		boolean found = s.friendRequests.removeIf(r -> r.from.equals(requester) && r.to.equals(local));
		Store.User a = s.user(requester);
		Store.User b = s.user(local);
		if (!found || a == null || b == null)
			return;
		s.friendRequests.removeIf(r -> r.from.equals(local) && r.to.equals(requester));
		if (accept) {
			s.makeFriends(requester, local);
			im().push(requester, 10, s.rosterJson(b, requester).toString());
			im().push(local, 10, s.rosterJson(a, local).toString());
		} else {
			im().push(requester, 12, s.rosterJson(b, requester).toString());
		}
	}

	/** {localUserUid, friendUserUid}: both lose each other; the other one is told (typeu 53). */
	private static RestServer.Result deleteFriend(JsonObject d) {
		Store s = Store.get();
		String uid = str(d, "localUserUid");
		String friend = str(d, "friendUserUid");
		if (s.settings.del_friend_state != 1)
			return fail("deleting friends is turned off");
		if (!s.friendsOf(uid).contains(friend))
			return fail("not a friend");
		s.friends.get(uid).remove(friend);
		Map<String, Store.Friend> theirs = s.friends.get(friend);
		if (theirs != null)
			theirs.remove(uid);
		JsonObject e = new JsonObject();
		e.addProperty("cy", 0);
		e.addProperty("f", uid);
		e.addProperty("m", "");
		e.addProperty("t", friend);
		e.addProperty("ty", 0);
		im().push(friend, 53, e.toString());
		return ok(DONE);
	}

	/** {user_uid}: the requests waiting for the user's answer, newest first (the requester with desc and ex10). */
	private static RestServer.Result friendRequests(JsonObject d) {
		Store s = Store.get();
		String uid = str(d, "user_uid");
		JsonArray a = new JsonArray();
		for (int i = s.friendRequests.size() - 1; i >= 0; i--) {
			Store.FriendRequest r = s.friendRequests.get(i);
			Store.User from = s.user(r.from);
			if (r.to.equals(uid) && from != null) {
				JsonObject o = s.rosterJson(from, uid);
				o.addProperty("ex10", String.valueOf(r.time));
				o.addProperty("desc", r.desc);
				a.add(o);
				r.delivered = true;
			}
		}
		return ok(a.toString());
	}

	/** {localUserUid, friendUserUid, remark, mobile_num, more_desc}: the user's notes on the friend. */
	private static RestServer.Result friendRemark(JsonObject d) {
		Map<String, Store.Friend> mine = Store.get().friends.get(str(d, "localUserUid"));
		Store.Friend f = mine == null ? null : mine.get(str(d, "friendUserUid"));
		if (f == null)
			return fail("not a friend");
		f.remark = nonNull(str(d, "remark"));
		f.mobileNum = nonNull(str(d, "mobile_num"));
		f.moreDesc = nonNull(str(d, "more_desc"));
		return ok(DONE);
	}

	/** Rows [file name] of a photo or voice-intro list. */
	private static RestServer.Result fileRows(List<String> names) {
		JsonArray a = new JsonArray();
		if (names != null) {
			for (String n : names) {
				JsonArray row = new JsonArray();
				row.add(n);
				a.add(row);
			}
		}
		return ok(a.toString());
	}

	/** {user_uid}: [{ident, count}] of the gifts the user received. */
	private static RestServer.Result giftPackage(JsonObject d) {
		Map<String, Integer> counts = Store.get().giftPackages.get(str(d, "user_uid"));
		JsonArray a = new JsonArray();
		if (counts != null) {
			for (Map.Entry<String, Integer> e : counts.entrySet()) {
				JsonObject o = new JsonObject();
				o.addProperty("ident", e.getKey());
				o.addProperty("count", e.getValue());
				a.add(o);
			}
		}
		return ok(a.toString());
	}

	/** A friend message the IM server relays (typeu 3): a gift (ty 3) goes into the receiver's package. */
	public static void noteFriendMessage(String from, String to, String dc) {
		try {
			JsonObject body = JsonParser.parseString(dc).getAsJsonObject();
			if (body.has("ty") && body.get("ty").getAsInt() == 3 && !empty(str(body, "m"))) {
				synchronized (Store.get()) {
					if (Store.get().user(to) != null)
						Store.get().giftPackages.computeIfAbsent(to, k -> new LinkedHashMap<>()).merge(str(body, "m"), 1, Integer::sum);
				}
			}
		} catch (RuntimeException ignored) {
			// not a message body
		}
	}

	// ------------------------------------------------------------------------------------- groups

	/** {gid}: the members (is_manager 1 manager, 2 owner); none for the world channel. */
	private static RestServer.Result groupMembers(JsonObject d) {
		Store s = Store.get();
		String gid = str(d, "gid");
		if (WORLD_GID.equals(gid))
			return ok("[]");
		Store.Group g = s.groups.get(gid);
		if (g == null)
			return fail("no such group");
		JsonArray a = new JsonArray();
		for (Map.Entry<String, Store.Member> e : g.members.entrySet()) {
			Store.User u = s.user(e.getKey());
			JsonObject o = new JsonObject();
			o.addProperty("g_id", g.g_id);
			o.addProperty("user_uid", e.getKey());
			o.addProperty("nickname", u == null ? e.getKey() : u.nickname);
			o.addProperty("nickname_ingroup", e.getValue().nickname_ingroup);
			o.addProperty("user_mail", u == null ? "" : u.user_mail);
			o.addProperty("userAvatarFileName", u == null ? "" : u.userAvatarFileName);
			o.addProperty("is_manager", e.getValue().is_manager);
			o.addProperty("is_muted", e.getValue().is_muted);
			a.add(o);
		}
		return ok(a.toString());
	}

	/**
	 * {owner_uid, owner_nickname, members:[{user_uid, nickname, ...}]}: the new group's JSON, named
	 * after its first members; each other member is told (typeu 46). An error gives the code alone.
	 */
	private static RestServer.Result createGroup(JsonObject d) {
		Store s = Store.get();
		String owner = str(d, "owner_uid");
		if (s.user(owner) == null)
			return ok(String.valueOf(Store.CODE_NO_ACCOUNT));
		List<String> uids = new ArrayList<>();
		JsonArray members = d.has("members") && d.get("members").isJsonArray() ? d.getAsJsonArray("members") : new JsonArray();
		for (JsonElement e : members) {
			String uid = e.isJsonObject() ? str(e.getAsJsonObject(), "user_uid") : null;
			if (s.user(uid) != null && !uid.equals(owner) && !uids.contains(uid))
				uids.add(uid);
		}
		if (uids.isEmpty())
			return ok(String.valueOf(Store.CODE_BAD_REQUEST));
		List<String> names = new ArrayList<>();
		names.add(s.user(owner).nickname);
		for (String uid : uids) {
			if (names.size() < 4)
				names.add(s.user(uid).nickname);
		}
		Store.Group g = s.addGroup(String.join(", ", names), owner);
		for (String uid : uids)
			s.addMember(g, uid);
		for (String uid : uids)
			tellInvited(g, uid);
		return ok(s.groupJson(g, owner).toString());
	}

	/**
	 * {del_opr_uid, del_opr_nickname, gid, members:[[gid, uid, nickname]...]}: the operator alone
	 * quits (not the owner); else the owner (or a manager, for plain members) removes them. The
	 * removed are told (typeu 49), the others get a notice (typeu 47).
	 */
	private static RestServer.Result deleteOrQuit(JsonObject d) {
		Store s = Store.get();
		String opr = str(d, "del_opr_uid");
		Store.Group g = s.groups.get(str(d, "gid"));
		if (g == null || !g.members.containsKey(opr))
			return ok(REFUSED);
		List<String> uids = rowUids(d);
		if (uids.size() == 1 && uids.get(0).equals(opr)) {
			if (opr.equals(g.owner) || (g.menu("no_exit") && g.members.get(opr).is_manager == 0))
				return ok(REFUSED);
			String name = s.nameInGroup(g, opr);
			removeMember(g, opr);
			tellMembers(g, 47, systemBody(g.g_id, "\"" + name + "\" left the group"), null);
			return ok(DONE);
		}
		int role = g.members.get(opr).is_manager;
		List<String> removed = new ArrayList<>();
		for (String uid : uids) {
			Store.Member m = g.members.get(uid);
			if (m == null || uid.equals(g.owner) || uid.equals(opr) || (role != 2 && (role != 1 || m.is_manager != 0)))
				continue;
			removed.add(s.nameInGroup(g, uid));
			removeMember(g, uid);
			im().push(uid, 49, systemBody(g.g_id, "You were removed from the group by \"" + s.nameInGroup(g, opr) + "\""));
		}
		if (removed.isEmpty())
			return ok(REFUSED);
		tellMembers(g, 47, systemBody(g.g_id, "\"" + s.nameInGroup(g, opr) + "\" removed \"" + String.join("\", \"", removed) + "\" from the group"), opr);
		return ok(DONE);
	}

	/** {owner_uid, owner_nickname, gid}: "2" unless the owner; every other member is told (typeu 48). */
	private static RestServer.Result dismiss(JsonObject d) {
		Store s = Store.get();
		Store.Group g = s.groups.get(str(d, "gid"));
		String owner = str(d, "owner_uid");
		if (g == null)
			return ok(REFUSED);
		if (!g.owner.equals(owner))
			return ok(NOT_OWNER);
		tellMembers(g, 48, systemBody(g.g_id, "The group was dismissed by \"" + s.nameInGroup(g, owner) + "\""), owner);
		s.groups.remove(g.g_id);
		s.groupMessages.removeIf(m -> m.gid.equals(g.g_id));
		return ok(DONE);
	}

	/**
	 * {gChatType, invite_uid, invite_nickname, gid, members:[[gid, uid, nickname]...]}: a member adds
	 * users; each new member is told (typeu 46), the others get a notice (typeu 47).
	 */
	private static RestServer.Result invite(JsonObject d) {
		Store s = Store.get();
		String inviter = str(d, "invite_uid");
		Store.Group g = s.groups.get(str(d, "gid"));
		if (g == null || !g.members.containsKey(inviter))
			return ok(REFUSED);
		List<String> added = new ArrayList<>();
		for (String uid : rowUids(d)) {
			if (s.user(uid) != null && !g.members.containsKey(uid)) {
				s.addMember(g, uid);
				added.add(uid);
			}
		}
		if (added.isEmpty())
			return ok(REFUSED);
		List<String> names = new ArrayList<>();
		for (String uid : added) {
			names.add(s.nameInGroup(g, uid));
			tellInvited(g, uid);
		}
		boolean byQrCode = "1".equals(str(d, "gChatType"));
		Set<String> skip = new HashSet<>(added);
		if (!byQrCode)
			skip.add(inviter);
		String text = byQrCode
				? "\"" + String.join("\", \"", names) + "\" joined the group through the QR code of \"" + s.nameInGroup(g, inviter) + "\""
				: "\"" + s.nameInGroup(g, inviter) + "\" invited \"" + String.join("\", \"", names) + "\" to the group";
		for (String uid : new ArrayList<>(g.members.keySet())) {
			if (!skip.contains(uid))
				im().push(uid, 47, systemBody(g.g_id, text));
		}
		return ok(DONE);
	}

	/** {old_owner_uid, new_owner_uid, new_owner_nickname, gid}: "2" unless the owner, "3" unless the new one is a member. */
	private static RestServer.Result transfer(JsonObject d) {
		Store s = Store.get();
		Store.Group g = s.groups.get(str(d, "gid"));
		String old = str(d, "old_owner_uid");
		String neu = str(d, "new_owner_uid");
		if (g == null)
			return ok(REFUSED);
		if (!g.owner.equals(old))
			return ok(NOT_OWNER);
		if (!g.members.containsKey(neu) || neu.equals(old))
			return ok(NOT_MEMBER);
		g.owner = neu;
		g.members.get(old).is_manager = 0;
		g.members.get(neu).is_manager = 2;
		g.members.get(neu).is_muted = 0;
		tellMembers(g, 47, systemBody(g.g_id, "\"" + s.nameInGroup(g, neu) + "\" is now the group owner"), old);
		return ok(DONE);
	}

	/** {g_name, gid, modify_by_uid, modify_by_nickname}: the owner renames; the others are told (typeu 51). */
	private static RestServer.Result rename(JsonObject d) {
		Store s = Store.get();
		Store.Group g = s.groups.get(str(d, "gid"));
		String uid = str(d, "modify_by_uid");
		String name = str(d, "g_name");
		if (g == null || empty(name))
			return ok(REFUSED);
		if (!g.owner.equals(uid))
			return ok(NOT_OWNER);
		g.g_name = name.trim();
		JsonObject o = new JsonObject();
		o.addProperty("gid", g.g_id);
		o.addProperty("nnewGroupName", g.g_name);
		o.addProperty("notificationContent", "\"" + s.nameInGroup(g, uid) + "\" changed the group name to \"" + g.g_name + "\"");
		tellMembers(g, 51, o.toString(), uid);
		return ok(DONE);
	}

	/** {nickname_ingroup, gid, user_uid}: the member's own name in the group. */
	private static RestServer.Result nickname(JsonObject d) {
		Store.Group g = Store.get().groups.get(str(d, "gid"));
		Store.Member m = g == null ? null : g.members.get(str(d, "user_uid"));
		if (m == null)
			return ok(REFUSED);
		String nick = str(d, "nickname_ingroup");
		m.nickname_ingroup = nick == null ? "" : nick.trim();
		return ok(DONE);
	}

	/** {g_notice, modify_by_uid, gid}: the owner or a manager edits the notice; "2" for others. */
	private static RestServer.Result notice(JsonObject d) {
		Store s = Store.get();
		Store.Group g = s.groups.get(str(d, "gid"));
		String uid = str(d, "modify_by_uid");
		Store.Member m = g == null ? null : g.members.get(uid);
		if (m == null)
			return ok(REFUSED);
		if (m.is_manager == 0)
			return ok(NOT_OWNER);
		String notice = str(d, "g_notice");
		g.g_notice = notice == null ? "" : notice;
		g.g_notice_updatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		g.g_notice_updateuid = uid;
		g.g_notice_updatenick = s.nameInGroup(g, uid);
		return ok(DONE);
	}

	/**
	 * A group message (typeu 44, MsgBody4Group) goes unchanged to every other member as typeu 45
	 * under one new server fingerprint, and is kept for the offline pulls (1008-26-8) of those who
	 * were offline. Non-members and muted members are not heard; the world channel reaches everyone
	 * online.
	 */
	private static void groupMessage(String from, String fp, String dc) {
		Store s = Store.get();
		JsonObject body = JsonParser.parseString(dc).getAsJsonObject();
		String gid = str(body, "t");
		String serverFp = UUID.randomUUID().toString();
		if (WORLD_GID.equals(gid)) {
			for (String uid : new ArrayList<>(s.online)) {
				if (!uid.equals(from))
					im().send(uid, serverFp, from, 45, dc);
			}
			return;
		}
		Store.Group g = s.groups.get(gid);
		Store.Member sender = g == null ? null : g.members.get(from);
		if (sender == null || (sender.is_manager == 0 && (sender.is_muted == 1 || g.menu("is_silence"))))
			return;
		deliverGroupMessage(g, from, serverFp, str(body, "parentFp"), str(body, "nickName"),
				body.has("ty") ? body.get("ty").getAsInt() : 0, str(body, "m"), dc, from);
	}

	/**
	 * Sends the body (typeu 45, from fromUid) to every member but skipUid, and keeps it for the
	 * offline pulls of those who did not get it.
	 */
	static void deliverGroupMessage(Store.Group g, String fromUid, String serverFp, String parentFp, String fromNick,
			int type, String content, String body, String skipUid) {
		Store.GroupMsg m = new Store.GroupMsg();
		m.fp = serverFp;
		m.parentFp = parentFp == null ? "" : parentFp;
		m.from = fromUid;
		m.fromNick = fromNick == null ? Store.get().nameInGroup(g, fromUid) : fromNick;
		m.gid = g.g_id;
		m.type = type;
		m.content = content;
		m.time = System.currentTimeMillis();
		for (String uid : new ArrayList<>(g.members.keySet())) {
			if (!uid.equals(skipUid) && !im().send(uid, serverFp, fromUid, 45, body))
				m.undelivered.add(uid);
		}
		Store.get().groupMessages.add(m);
	}

	/** For the group-avatar upload: tells every member that the group's avatar changed (typeu 50). */
	public static void groupAvatarChanged(String gid) {
		synchronized (Store.get()) {
			Store.Group g = Store.get().groups.get(gid);
			if (g != null)
				tellMembers(g, 50, systemBody(gid, "The group avatar was changed"), null);
		}
	}

	/** MsgBody4Group JSON of a system notice (ty 90) in the group. */
	static String systemBody(String gid, String text) {
		JsonObject o = new JsonObject();
		o.addProperty("cy", 2);
		o.addProperty("f", "0");
		o.addProperty("t", gid);
		o.addProperty("m", text);
		o.addProperty("ty", 90);
		return o.toString();
	}

	/** Tells the new member the group (typeu 46: the group as they see it, with their uid and name). */
	private static void tellInvited(Store.Group g, String uid) {
		Store s = Store.get();
		JsonObject o = s.groupJson(g, uid);
		o.addProperty("inviteBeUid", uid);
		o.addProperty("initveBeNickName", s.nameInGroup(g, uid));
		im().push(uid, 46, o.toString());
	}

	private static void tellMembers(Store.Group g, int typeu, String data, String skipUid) {
		for (String uid : new ArrayList<>(g.members.keySet())) {
			if (!uid.equals(skipUid))
				im().push(uid, typeu, data);
		}
	}

	private static void removeMember(Store.Group g, String uid) {
		g.members.remove(uid);
		for (Store.GroupMsg m : Store.get().groupMessages) {
			if (m.gid.equals(g.g_id))
				m.undelivered.remove(uid);
		}
	}

	/** The uids of the [gid, uid, nickname] rows under "members", each once. */
	private static List<String> rowUids(JsonObject d) {
		Map<String, Boolean> uids = new LinkedHashMap<>();
		if (d.has("members") && d.get("members").isJsonArray()) {
			for (JsonElement row : d.getAsJsonArray("members")) {
				if (row.isJsonArray() && row.getAsJsonArray().size() > 1 && !row.getAsJsonArray().get(1).isJsonNull())
					uids.put(row.getAsJsonArray().get(1).getAsString(), true);
			}
		}
		return new ArrayList<>(uids.keySet());
	}

	private static String nonNull(String v) {
		return v == null ? "" : v;
	}

	static ImServer im() {
		return Servers.im();
	}

	static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}
}
