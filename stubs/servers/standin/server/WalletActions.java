// Stand-in for the JSON API's wallet paths: withdrawal accounts, the pay password, recharge and
// withdrawal requests and the bill list, and the security question's list and choice, all kept in the Store.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import static standin.server.ApiServer.caller;
import static standin.server.ApiServer.error;
import static standin.server.ApiServer.ok;
import static standin.server.RestServer.empty;
import static standin.server.RestServer.str;

public final class WalletActions {
	private WalletActions() {
	}

	public static void register(Map<String, Function<JsonObject, ApiServer.Reply>> paths) {
		paths.put("index/addAliPay", req -> addAccount(req, 1));
		paths.put("index/addBankAccount", req -> addAccount(req, 2));
		paths.put("index/getAccount", WalletActions::accounts);
		paths.put("index/delAliPay", req -> deleteAccount(req, 1));
		paths.put("index/delBankAccount", req -> deleteAccount(req, 2));
		paths.put("user/setPayPwd", WalletActions::payPassword);
		paths.put("index/rechargeSubmitByApp", req -> order(req, (u, o) -> recharge(o)));
		paths.put("index/withdrawalSubmitByApp", req -> order(req, (u, o) -> withdraw(req, u, o)));
		paths.put("user/getAmountLogList", WalletActions::bills);
		paths.put("question/getQuestionList", req -> ok(new Gson().toJsonTree(Store.get().questions)));
		paths.put("question/setPro", WalletActions::setQuestion);
	}

	private static ApiServer.Reply setQuestion(JsonObject req) {
		Store.User u = caller(req);
		if (u == null)
			return notLoggedIn();
		JsonElement id = req.get("question_id");
		String answer = str(req, "answer");
		if (id == null || Store.get().question(id.getAsInt()) == null || empty(answer))
			return error(Store.CODE_BAD_REQUEST, "choose a question and give an answer");
		Store.get().setQuestion(u.user_uid, id.getAsInt(), answer.trim());
		return ok();
	}

	private static ApiServer.Reply notLoggedIn() {
		return error(Store.CODE_NO_ACCOUNT, "not logged in");
	}

	private static ApiServer.Reply addAccount(JsonObject req, int status) {
		Store.User u = caller(req);
		if (u == null)
			return notLoggedIn();
		Store.Account a = new Store.Account();
		if (status == 1) {
			a.alipay_account = str(req, "alipay_account");
			a.alipay_username = str(req, "alipay_username");
			if (empty(a.alipay_account) || empty(a.alipay_username))
				return error(Store.CODE_BAD_REQUEST, "the Alipay account and name are required");
		} else {
			a.owner = str(req, "owner");
			a.bank_name = str(req, "bank_name");
			a.card_no = str(req, "card_no");
			a.sub_bank = str(req, "sub_bank");
			a.remark = str(req, "remark");
			if (empty(a.owner) || empty(a.bank_name) || empty(a.card_no))
				return error(Store.CODE_BAD_REQUEST, "the card number, owner and bank are required");
		}
		Store s = Store.get();
		a.id = s.nextAccountId++;
		a.uid = u.user_uid;
		a.status = status;
		s.accounts.add(a);
		return ok();
	}

	private static Store.Account account(Store.User u, int status, int id) {
		for (Store.Account a : Store.get().accounts)
			if (a.id == id && a.status == status && a.uid.equals(u.user_uid))
				return a;
		return null;
	}

	private static ApiServer.Reply accounts(JsonObject req) {
		Store.User u = caller(req);
		if (u == null)
			return notLoggedIn();
		int status = req.get("status").getAsInt();
		JsonArray list = new JsonArray();
		for (Store.Account a : Store.get().accounts)
			if (a.status == status && a.uid.equals(u.user_uid))
				list.add(new Gson().toJsonTree(a));
		return ok(list);
	}

	private static ApiServer.Reply deleteAccount(JsonObject req, int status) {
		Store.User u = caller(req);
		if (u == null)
			return notLoggedIn();
		Store.Account a = account(u, status, Integer.parseInt(str(req, "id").trim()));
		if (a == null)
			return error(Store.CODE_BAD_REQUEST, "no such account");
		Store.get().accounts.remove(a);
		return ok();
	}

	/** state 4 checks the pay password, 1 sets it (also over an old one, after the app checked that), 2 changes it. */
	private static ApiServer.Reply payPassword(JsonObject req) {
		Store.User u = caller(req);
		if (u == null)
			return notLoggedIn();
		String psw = str(req, "pay_psw");
		JsonElement state = req.get("state");
		switch (state == null || state.isJsonNull() ? 0 : state.getAsInt()) {
			case 4:
				if (u.pay_psw == null || !u.pay_psw.equals(psw))
					return error(Store.CODE_BAD_ANSWER, "wrong pay password");
				return ok();
			case 1:
				if (empty(psw))
					return error(Store.CODE_BAD_REQUEST, "no pay password");
				break;
			case 2:
				if (u.pay_psw == null || !u.pay_psw.equals(psw))
					return error(Store.CODE_BAD_ANSWER, "wrong pay password");
				psw = str(req, "pay_psw_new");
				if (empty(psw))
					return error(Store.CODE_BAD_REQUEST, "no new pay password");
				break;
			default:
				return error(Store.CODE_BAD_REQUEST, "unknown state");
		}
		u.pay_psw = psw;
		u.is_pay = 1;
		return ok();
	}

	private static BigDecimal amount(JsonObject req) {
		try {
			BigDecimal m = new BigDecimal(str(req, "price").trim());
			return m.signum() > 0 && m.scale() <= 2 ? m : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A recharge or withdrawal: the caller's order of the request's price, handed to then once both are there. */
	private static ApiServer.Reply order(JsonObject req, BiFunction<Store.User, Store.Order, ApiServer.Reply> then) {
		Store.User u = caller(req);
		if (u == null)
			return notLoggedIn();
		BigDecimal m = amount(req);
		if (m == null)
			return error(Store.CODE_BAD_REQUEST, "the amount must be above 0 with at most 2 decimals");
		Store.Order o = new Store.Order();
		o.uid = u.user_uid;
		o.amount = m;
		return then.apply(u, o);
	}

	private static ApiServer.Reply recharge(Store.Order o) {
		Store.get().recharges.add(o);
		return ok(new JsonPrimitive("Recharge order " + Store.get().recharges.size() + " of " + Store.money(o.amount) + " is waiting for payment."));
	}

	private static ApiServer.Reply withdraw(JsonObject req, Store.User u, Store.Order o) {
		int type = req.get("account_type").getAsInt();
		int id = req.get("account_id").getAsInt();
		if (account(u, type, id) == null)
			return error(Store.CODE_BAD_REQUEST, "no such account");
		BigDecimal pending = BigDecimal.ZERO;
		for (Store.Order w : Store.get().withdrawals)
			if (w.uid.equals(u.user_uid) && !w.done)
				pending = pending.add(w.amount);
		if (pending.add(o.amount).compareTo(Store.get().balance(u.user_uid)) > 0)
			return error(Store.CODE_NO_BALANCE, "not enough balance");
		o.accountId = id;
		o.accountType = type;
		Store.get().withdrawals.add(o);
		return ok(new JsonPrimitive("Withdrawal request of " + Store.money(o.amount) + " is pending review."));
	}

	/** Newest first, limit a page (pages from 1), type 0 for all, month ("2024-5") for that month's only. */
	private static ApiServer.Reply bills(JsonObject req) {
		Store.User u = caller(req);
		if (u == null)
			return notLoggedIn();
		int type = req.has("type") ? req.get("type").getAsInt() : 0;
		int page = req.has("page") ? Math.max(1, req.get("page").getAsInt()) : 1;
		int limit = req.has("limit") ? Math.max(1, req.get("limit").getAsInt()) : 10;
		String month = str(req, "month");
		List<Store.Bill> mine = new ArrayList<>();
		for (Store.Bill b : Store.get().bills)
			if (b.uid.equals(u.user_uid) && (type == 0 || b.type == type) && (empty(month) || inMonth(b.transfer_time, month)))
				mine.add(0, b);
		JsonArray list = new JsonArray();
		for (int i = (page - 1) * limit; i < Math.min(mine.size(), page * limit); i++)
			list.add(new Gson().toJsonTree(mine.get(i)));
		return ok(list);
	}

	/** Whether the epoch seconds fall in the year-month "2024-5", in this machine's time zone as the app shows them. */
	private static boolean inMonth(long seconds, String month) {
		String[] ym = month.trim().split("-");
		LocalDate d = Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
		return d.getYear() == Integer.parseInt(ym[0]) && d.getMonthValue() == Integer.parseInt(ym[1]);
	}
}
