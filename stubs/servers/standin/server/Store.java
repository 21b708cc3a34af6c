// Stand-in for the app's servers: the one in-memory store behind the REST server, the JSON API and the IM server.
package standin.server;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Everything the servers know. The servers hold the store's lock while they handle a request; a
 * test that changes the store while the app runs does the same (synchronized (Store.get()) {...}).
 */
public class Store {
	/** Error codes of the answers (the app shows its own text for each). */
	public static final int CODE_NO_ACCOUNT = 10001;
	public static final int CODE_BAD_INVITE = 10002;
	public static final int CODE_BAD_SMS = 10003;
	public static final int CODE_BAD_ANSWER = 10004;
	public static final int CODE_BAD_REQUEST = 10005;
	public static final int CODE_NOT_ALLOWED = 10006;
	public static final int CODE_FRIEND_SELF = 10007;
	public static final int CODE_FRIEND_ALREADY = 10008;
	public static final int CODE_FRIEND_LIMIT = 10010;
	public static final int CODE_NO_BALANCE = 10023;
	/** The red packet does not exist or has no share left. */
	public static final int CODE_PACKET_GONE = 10024;
	public static final int CODE_PACKET_TAKEN = 10026;

	private static final Store instance = new Store();

	public static Store get() {
		return instance;
	}

	/** What index/system_setting answers; a test may change it or put a new one. */
	public Settings settings = new Settings();
	public final List<String> sensitiveWords = new ArrayList<>();
	/** Codes accepted at registration when settings.invalid_state is 1. */
	public final Set<String> inviteCodes = new HashSet<>();
	/** Every code the SMS gateway sent, oldest first. */
	public final List<Sms> sms = new ArrayList<>();
	/** Every mail the servers sent, oldest first. */
	public final List<Mail> mails = new ArrayList<>();
	public final List<Question> questions = new ArrayList<>();
	/** The agreement pages (index/getAgreement/type/KEY) by key. */
	public final Map<String, String> agreements = new HashMap<>();
	/** Users by uid. */
	public final Map<String, User> users = new LinkedHashMap<>();
	/** Token -> uid, issued by the REST logins. */
	public final Map<String, String> tokens = new HashMap<>();
	/** uid -> friend uid -> that user's notes on the friend; both directions are kept. */
	public final Map<String, Map<String, Friend>> friends = new HashMap<>();
	public final List<FriendRequest> friendRequests = new ArrayList<>();
	/** Friend messages kept for receivers that were offline. */
	public final List<ChatMsg> offlineMessages = new ArrayList<>();
	/** The favourites (service/collectByMember), oldest first. */
	public final List<Collect> collects = new ArrayList<>();
	public final Map<String, Group> groups = new LinkedHashMap<>();
	public final List<GroupMsg> groupMessages = new ArrayList<>();
	/** Avatar bytes by uid (or gid). */
	public final Map<String, byte[]> avatars = new HashMap<>();
	/** uids with an IM session. */
	public final Set<String> online = new HashSet<>();
	/** uids from the logout reports, oldest first. */
	public final List<String> logouts = new ArrayList<>();
	private int nextUid = 400001;
	/** Red packets by id. */
	public final Map<String, RedPacket> redPackets = new LinkedHashMap<>();
	/** Every change of a balance, oldest first. */
	public final List<Bill> bills = new ArrayList<>();
	/** Withdrawal accounts (Alipay and bank cards), oldest first. */
	public final List<Account> accounts = new ArrayList<>();
	/** Recharge orders, oldest first; none is paid until a test marks it. */
	public final List<Order> recharges = new ArrayList<>();
	/** Withdrawal requests, oldest first, all pending. */
	public final List<Order> withdrawals = new ArrayList<>();
	public int nextAccountId = 1;
	private int nextGid = 800001;
	private int nextPacketId = 1;
	/** Profile photo and voice-intro file names by uid, and the files by name ("th_" + name: a photo's thumbnail); a test puts them, nothing in the app uploads them. */
	public final Map<String, List<String>> photos = new HashMap<>();
	public final Map<String, List<String>> pvoices = new HashMap<>();
	public final Map<String, byte[]> profileFiles = new HashMap<>();
	/** The gifts that can be given. */
	public final List<Gift> gifts = new ArrayList<>(List.of(
			new Gift("rose", "Rose", 1, "star_big_on", "Would you give me a rose?"),
			new Gift("cake", "Cake", 5, "ic_menu_today", "Would you give me a cake?"),
			new Gift("camera", "Camera", 20, "ic_menu_camera", "Would you give me a camera?"),
			new Gift("globe", "Globe", 50, "ic_menu_compass", "Would you give me a globe?")));
	/** uid -> gift ident -> how many of it the user received (friend messages of type 3). */
	public final Map<String, Map<String, Integer>> giftPackages = new HashMap<>();
	/** The discover tab's links (pages/getExploreList) and the zone tab's pages (index/getpageList). */
	public final List<Link> exploreLinks = new ArrayList<>();
	public final List<Link> zonePages = new ArrayList<>();
	/** Files served by the JSON API's listener at /files/NAME: web pages the lists name, update packages. */
	public final Map<String, byte[]> files = new HashMap<>();

	public Store() {
		questions.add(new Question(1, "What was the name of your first pet?"));
		questions.add(new Question(2, "In which city were you born?"));
		questions.add(new Question(3, "What is your favourite book?"));
		agreements.put("service", "<html><body><h3>Service agreement</h3><p>Use this service lawfully and kindly.</p></body></html>");
		agreements.put("privacy", "<html><body><h3>Privacy policy</h3><p>Your data stays on this server.</p></body></html>");
	}

	public static class Link {
		public final String title;
		public final String icon;
		public final String url;

		public Link(String title, String icon, String url) {
			this.title = title;
			this.icon = icon;
			this.url = url;
		}
	}

	public static class Settings {
		public String find_page_title = "";
		public int qrcode_state = 1;
		public String withdrawMessage = "";
		public int need_update = 0;
		public int force_update = 0;
		public String android_version_url = "";
		public int auto_login_state = 0;
		public String customer = "";
		public String customer_link = "";
		public int landfall_state = 0;
		public int del_friend_state = 1;
		public int big_file_state = 1;
		public int red_packet_state = 1;
		public int read_state = 1;
		public int invalid_state = 0;
		public int register_state = 0;
		public int sms = 0;
		public int sms_total = 0;
		public int group_sms = 0;
		public int group_sms_total = 0;
		public int is_group_async_state = 0;
		public int is_sms_code = 0;
		/** Not sent: the newest app version (the login's update_info), and its size. */
		public transient int latest_version_code = 0;
		public transient long latest_apk_size = 0;
	}

	public static class User {
		public String user_uid;
		/** The account (login name), lower case. */
		public String user_mail;
		public String user_psw;
		public String nickname;
		public String user_sex = "1";
		public String register_time;
		public String latest_login_time = "";
		public String whatsUp = "";
		public String userDesc = "";
		public String userAvatarFileName = "";
		public String maxFriend = "500";
		public String phone;
		public String nation_code;
		public boolean visitor;
		/** 0 when no security question is set. */
		public int questionId;
		public String answer;
		/** Set by a right answer to the security question, used by one password reset. */
		public boolean mayResetPassword;
		public String balance = "0";
		public int is_pay;
		/** The pay password, null when none is set. */
		public transient String pay_psw;
		public int is_vip;
		public int is_frequency;
	}

	public static class Friend {
		public String remark = "";
		public String mobileNum = "";
		public String moreDesc = "";
	}

	public static class FriendRequest {
		public String from;
		public String to;
		public String desc;
		public long time;
		public boolean delivered;

		public FriendRequest(String from, String to, String desc, long time) {
			this.from = from;
			this.to = to;
			this.desc = desc;
			this.time = time;
		}
	}

	public static class Collect {
		public final int collect_id;
		public final String user_uid;
		public final int msg_type;
		public final String msg_content;

		public Collect(int collect_id, String user_uid, int msg_type, String msg_content) {
			this.collect_id = collect_id;
			this.user_uid = user_uid;
			this.msg_type = msg_type;
			this.msg_content = msg_content;
		}
	}

	public static class ChatMsg {
		public String from;
		public String to;
		public int type;
		public String content;
		public long time;
		public String fp;

		public ChatMsg(String from, String to, int type, String content, long time, String fp) {
			this.from = from;
			this.to = to;
			this.type = type;
			this.content = content;
			this.time = time;
			this.fp = fp;
		}
	}

	public static class Group {
		public String g_id;
		public String g_name;
		public String owner;
		public String create_time;
		public String g_notice = "";
		public String g_notice_updatetime = "";
		public String g_notice_updateuid = "";
		public String g_notice_updatenick = "";
		/** Members by uid, in joining order. */
		public final Map<String, Member> members = new LinkedHashMap<>();
		/** The switches of GroupEntity.Menus by name (is_silence, no_exit, ...), 1 for on; absent is 0. */
		public final Map<String, Integer> menus = new LinkedHashMap<>();

		public boolean menu(String name) {
			return menus.getOrDefault(name, 0) == 1;
		}
	}

	public static class Member {
		public String nickname_ingroup;
		public int is_manager;
		public int is_muted;
	}

	public static class GroupMsg {
		public String fp;
		public String parentFp;
		public String from;
		public String fromNick;
		public String gid;
		public int type;
		public String content;
		public long time;
		/** Members who have not had it yet. */
		public final Set<String> undelivered = new HashSet<>();
	}

	public static class RedPacket {
		public String id;
		public String from;
		/** The friend's uid or the gid. */
		public String to;
		/** 0 friend chat, 2 group chat. */
		public int chat_type;
		/** 0 to a friend, 1 equal shares, 2 random shares. */
		public int packet_type;
		public int amount;
		public BigDecimal total;
		public String notes;
		public long time;
		/** The shares not claimed yet; a claim takes the first. */
		public final List<BigDecimal> shares = new ArrayList<>();
		public final List<Claim> claims = new ArrayList<>();
	}

	public static class Gift {
		public final String ident;
		public final String name;
		public final int price;
		/** A drawable's name. */
		public final String res_drawable_id;
		public final String res_dialogue;

		public Gift(String ident, String name, int price, String res_drawable_id, String res_dialogue) {
			this.ident = ident;
			this.name = name;
			this.price = price;
			this.res_drawable_id = res_drawable_id;
			this.res_dialogue = res_dialogue;
		}
	}

	public static class Claim {
		public final String uid;
		public final BigDecimal money;
		public final long time;

		public Claim(String uid, BigDecimal money, long time) {
			this.uid = uid;
			this.money = money;
			this.time = time;
		}
	}

	/** One line of a user's bill list (the fields user/getAmountLogList answers). */
	public static class Bill {
		public transient String uid;
		/** 1 recharge, 2 red packet sent, 3 red packet received, 4 withdrawal. */
		public int type;
		/** Epoch seconds. */
		public long transfer_time;
		public String content;
		/** Signed, e.g. "-10.00" or "+3.33". */
		public String transfer_amount;
		public String message;
		public String remarks = "";
		public String flow_id;
	}

	/** A withdrawal account: status 1 Alipay (alipay_ fields), 2 bank card (the others). */
	public static class Account {
		public int id;
		public transient String uid;
		public transient int status;
		public String alipay_account;
		public String alipay_username;
		public String owner;
		public String bank_name;
		public String card_no;
		public String sub_bank;
		public String remark;
	}

	/** A recharge order or a withdrawal request. */
	public static class Order {
		public String uid;
		public BigDecimal amount;
		/** For a withdrawal: the account id and its status (1 Alipay, 2 bank card). */
		public int accountId;
		public int accountType;
		public boolean done;
	}

	public static class Sms {
		public final String nation_code;
		public final String mobile;
		public final String code;

		public Sms(String nation_code, String mobile, String code) {
			this.nation_code = nation_code;
			this.mobile = mobile;
			this.code = code;
		}
	}

	public static class Mail {
		public final String to;
		public final String subject;
		public final String body;

		public Mail(String to, String subject, String body) {
			this.to = to;
			this.subject = subject;
			this.body = body;
		}
	}

	public static class Question {
		public final int id;
		public final String question;

		public Question(int id, String question) {
			this.id = id;
			this.question = question;
		}
	}

	public synchronized User user(String uid) {
		return uid == null ? null : users.get(uid);
	}

	public synchronized User userByAccount(String account) {
		if (account == null)
			return null;
		for (User u : users.values()) {
			if (u.user_mail.equalsIgnoreCase(account.trim()))
				return u;
		}
		return null;
	}

	public synchronized User userByToken(String token) {
		return token == null ? null : user(tokens.get(token));
	}

	/** Adds a user with a new uid; the account is kept in lower case, a null one becomes "v" + uid. */
	public synchronized User addUser(String account, String password, String nickname, String sex) {
		User u = new User();
		u.user_uid = String.valueOf(nextUid++);
		u.user_mail = account == null ? "v" + u.user_uid : account.trim().toLowerCase();
		u.user_psw = password;
		u.nickname = nickname;
		if (sex != null)
			u.user_sex = sex;
		u.register_time = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		users.put(u.user_uid, u);
		return u;
	}

	public synchronized String issueToken(String uid) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, uid);
		return token;
	}

	public synchronized void makeFriends(String uid1, String uid2) {
		friends.computeIfAbsent(uid1, k -> new LinkedHashMap<>()).putIfAbsent(uid2, new Friend());
		friends.computeIfAbsent(uid2, k -> new LinkedHashMap<>()).putIfAbsent(uid1, new Friend());
	}

	public synchronized List<String> friendsOf(String uid) {
		Map<String, Friend> f = friends.get(uid);
		return f == null ? new ArrayList<>() : new ArrayList<>(f.keySet());
	}

	public synchronized void setQuestion(String uid, int questionId, String answer) {
		User u = user(uid);
		u.questionId = questionId;
		u.answer = answer;
	}

	public synchronized Question question(int id) {
		for (Question q : questions) {
			if (q.id == id)
				return q;
		}
		return null;
	}

	public synchronized String lastSmsCode() {
		return sms.isEmpty() ? null : sms.get(sms.size() - 1).code;
	}

	public synchronized Mail lastMail() {
		return mails.isEmpty() ? null : mails.get(mails.size() - 1);
	}

	/** Changes whenever the word list changes. */
	public synchronized String sensitiveVersion() {
		return String.valueOf(sensitiveWords.hashCode());
	}

	public static String money(BigDecimal m) {
		return m.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	public synchronized BigDecimal balance(String uid) {
		User u = user(uid);
		try {
			return u == null ? BigDecimal.ZERO : new BigDecimal(u.balance.trim());
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Adds delta (negative: takes) to the user's balance and records a bill; false, with nothing
	 * changed, when the user does not exist or the balance would fall below zero.
	 */
	public synchronized boolean changeBalance(String uid, BigDecimal delta, int billType, String content, String message) {
		User u = user(uid);
		BigDecimal after = balance(uid).add(delta);
		if (u == null || after.signum() < 0)
			return false;
		u.balance = money(after);
		Bill b = new Bill();
		b.uid = uid;
		b.type = billType;
		b.transfer_time = System.currentTimeMillis() / 1000;
		b.content = content;
		b.transfer_amount = (delta.signum() > 0 ? "+" : "") + money(delta);
		b.message = message == null ? "" : message;
		b.flow_id = UUID.randomUUID().toString().replace("-", "");
		bills.add(b);
		return true;
	}

	/** A new group owned by ownerUid, who is its first member (is_manager 2 marks the owner). */
	public synchronized Group addGroup(String name, String ownerUid) {
		Group g = new Group();
		do {
			g.g_id = String.valueOf(nextGid++);
		} while (groups.containsKey(g.g_id));
		g.g_name = name;
		g.owner = ownerUid;
		g.create_time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		groups.put(g.g_id, g);
		addMember(g, ownerUid).is_manager = 2;
		return g;
	}

	public synchronized Member addMember(Group g, String uid) {
		Member m = new Member();
		m.nickname_ingroup = "";
		g.members.put(uid, m);
		return m;
	}

	/** The name the member has in the group: the nickname there, else the user's nickname. */
	public synchronized String nameInGroup(Group g, String uid) {
		Member m = g.members.get(uid);
		if (m != null && m.nickname_ingroup != null && !m.nickname_ingroup.trim().isEmpty())
			return m.nickname_ingroup;
		User u = user(uid);
		return u == null ? uid : u.nickname;
	}

	public synchronized String newPacketId() {
		return "RP" + (nextPacketId++);
	}

	/** The user as the app's RosterElementEntity, with viewerUid's notes on them when they are friends. */
	public synchronized JsonObject rosterJson(User u, String viewerUid) {
		JsonObject o = new JsonObject();
		o.addProperty("user_uid", u.user_uid);
		o.addProperty("user_mail", u.user_mail);
		o.addProperty("nickname", u.nickname);
		o.addProperty("user_sex", u.user_sex);
		o.addProperty("register_time", u.register_time);
		o.addProperty("latest_login_time", u.latest_login_time);
		o.addProperty("whatsUp", u.whatsUp);
		o.addProperty("userDesc", u.userDesc);
		o.addProperty("userAvatarFileName", u.userAvatarFileName);
		o.addProperty("maxFriend", u.maxFriend);
		o.addProperty("liveStatus", online.contains(u.user_uid) ? 1 : 0);
		Map<String, Friend> notes = viewerUid == null ? null : friends.get(viewerUid);
		Friend f = notes == null ? null : notes.get(u.user_uid);
		if (f != null) {
			o.addProperty("friendRemark", f.remark);
			o.addProperty("friendMobileNum", f.mobileNum);
			o.addProperty("friendMoreDesc", f.moreDesc);
		}
		return o;
	}

	/** The group as the app's GroupEntity, with uid's own membership fields. */
	public synchronized JsonObject groupJson(Group g, String uid) {
		JsonObject o = new JsonObject();
		o.addProperty("g_id", g.g_id);
		o.addProperty("g_name", g.g_name);
		o.addProperty("g_owner_user_uid", g.owner);
		User owner = user(g.owner);
		o.addProperty("g_owner_name", owner == null ? "" : owner.nickname);
		o.addProperty("g_member_count", String.valueOf(g.members.size()));
		o.addProperty("g_notice", g.g_notice);
		o.addProperty("g_notice_updatetime", g.g_notice_updatetime);
		o.addProperty("g_notice_updateuid", g.g_notice_updateuid);
		o.addProperty("g_notice_updatenick", g.g_notice_updatenick);
		o.addProperty("create_time", g.create_time);
		JsonObject menus = new JsonObject();
		for (String k : new String[]{"is_silence", "no_add_friend", "no_exit", "is_hide_all", "is_hide_normal", "is_show_nickname"})
			menus.addProperty(k, g.menus.getOrDefault(k, 0));
		o.add("g_menus", menus);
		Member m = uid == null ? null : g.members.get(uid);
		if (m != null) {
			o.addProperty("nickname_ingroup", m.nickname_ingroup);
			o.addProperty("is_manager", m.is_manager);
			o.addProperty("is_muted", m.is_muted);
		}
		return o;
	}
}
