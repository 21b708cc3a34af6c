/*
 * Drives red-packet flows end to end: sending from a friend or group chat, paying through the
 * pay-password screen, claiming, and viewing the details. In setUp, A gets funds and a pay
 * password, and a three-member group is created. Other clients are simulated in two ways. An
 * ImPeer logged in as B reads the IM frames B receives. rest posts REST actions with B's token.
 * Each test sends or claims and then checks three things: A's balance in the store, what the peer
 * receives, and what A's chat and detail screens show. Money is compared with BigDecimal.compareTo
 * throughout, so "6.5" and "6.50" count as equal.
 */
package com.renvovan.rainbowchat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.normerex.activity.wallet.MyWalletActivity;
import com.normerex.activity.wallet.PacketInfoActivity;
import com.normerex.activity.wallet.VerifyPayPasswordActivity;
import com.normerex.view.PasswordInput;
import com.renvovan.rainbowchat.TestSupport.ImPeer;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.network.http.RestIds;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.android.widget.SimpleGridView;
import com.teltaria.activity.wallet.SendPacketActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.server.Servers;
import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.friends;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.text;
import static com.renvovan.rainbowchat.TestSupport.type;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.user;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RedPacketTest extends TestSupport.AppTest {
	/**
	 * Shared with the server side; balances and fixture fields are read and written under its
	 * monitor.
	 */
	private final Store store = Store.get();
	private Store.User a;
	private Store.User b;
	private Store.Group group;

	/** A (who the app logs in) and B are friends and, with C, members of one group. */
	@Before
	public void setUp() {
		// friends returns the users in the order given: index 0 is A, index 1 is B.
		Store.User[] users = friends("Alice", "Bob");
		a = users[0];
		b = users[1];
		synchronized (store) {
			Store.User c = user("Carol");
			// A unique name keeps this group apart from groups other tests leave in the shared
			// store. With B and C added, it has three members, which the send screen shows as its
			// team count.
			group = store.addGroup(unique("Team "), a.user_uid);
			store.addMember(group, b.user_uid);
			store.addMember(group, c.user_uid);
			// A starts with 10.00; every balance assertion below is derived from this amount.
			a.balance = "10.00";
			// The password pay() types into the verify screen.
			a.pay_psw = "123456";
			a.is_pay = 1;
		}
	}

	/**
	 * Logs A in and waits until the app's groups provider knows the group, which the group chat
	 * screen needs.
	 */
	private void logInA() throws InterruptedException {
		TestSupport.logIn(a);
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		assertTrue(waitFor(() -> imc.getGroupsProvider().getGroupInfoByGid(group.g_id) != null));
	}

	/**
	 * Reads the balance under the store's monitor, since the server side changes it while claims
	 * and sends are handled.
	 */
	private BigDecimal balance(Store.User u) {
		synchronized (store) {
			return new BigDecimal(u.balance);
		}
	}

	/** Opens the chat's "+" panel and taps its red-packet entry; returns the send screen it opens. */
	private static SendPacketActivity openSendPacket(Activity chat, int plusBtn, int panel) throws InterruptedException {
		click(chat, plusBtn);
		// The first child of the panel is the grid of "+" entries.
		SimpleGridView grid = (SimpleGridView) ((ViewGroup) chat.findViewById(panel)).getChildAt(0);
		String label = app().getString(R.string.packet);
		// Every entry whose text is the red-packet label is clicked; the loop does not stop at the
		// first match.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (label.equals(((SimpleGridView.DefaultElementDTO) grid.getAdapter().getItem(i)).getText()))
				grid.performItemClick(null, i, i);
		}
		return opened(SendPacketActivity.class);
	}

	/** Taps send, answers the pay-password check with the right password and hands its result back. */
	private static void pay(SendPacketActivity send) throws InterruptedException {
		click(send, R.id.btnSendPacket);
		// Tapping send is expected to start the pay-password check at once; no other activity may
		// be started before it.
		Intent toVerify = nextStarted();
		assertEquals(VerifyPayPasswordActivity.class.getName(), toVerify.getComponent().getClassName());
		VerifyPayPasswordActivity verify = Robolectric.buildActivity(VerifyPayPasswordActivity.class, toVerify).setup().get();
		((PasswordInput) verify.findViewById(R.id.passwordInput)).getEditText().setText("123456");
		assertTrue(waitFor(verify::isFinishing));
		// Hands the verify screen's result to the send screen, which then submits the packet.
		TestSupport.passResult(verify, toVerify, send);
	}

	/** The next chat message of type ty that the peer gets, as its MsgBody JSON. */
	private static JsonObject nextOfType(ImPeer peer, int ty) throws IOException {
		// Each "data" frame is awaited for up to 5000 ms; frames whose body is not an object with
		// a matching "ty" are skipped and consumed.
		for (JsonObject f; (f = peer.next("data", 5000)) != null; ) {
			// The frame's "dc" field is itself a JSON string, so it is parsed a second time.
			JsonElement body = JsonParser.parseString(f.get("dc").getAsString());
			if (body.isJsonObject() && body.getAsJsonObject().has("ty") && body.getAsJsonObject().get("ty").getAsInt() == ty)
				return body.getAsJsonObject();
		}
		return null;
	}

	/** The position of the newest red-packet message in a chat's list, -1 when none shows. */
	private static int packetRow(ListView list) {
		// Walks from the end so the newest match wins; 9 is the type the red-packet assertions in
		// this class look for.
		for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
			if (((Message) list.getAdapter().getItem(i)).getMsgType() == 9)
				return i;
		}
		return -1;
	}

	/**
	 * Returns the text of the chat list's last row, or null when the list is empty or that row has
	 * no chat-content view.
	 */
	private static String lastText(ListView list) {
		int last = list.getAdapter().getCount() - 1;
		// getView with a null convertView builds a fresh row from the adapter's current data.
		TextView content = last < 0 ? null : list.getAdapter().getView(last, null, list).findViewById(R.id.mv_chatcontent);
		return content == null ? null : content.getText().toString();
	}

	/** One REST action of another client, with its token; returns the envelope inside returnValue. */
	private static JsonObject rest(String ids, String token, JsonObject data) throws IOException {
		// The REST id holds three numbers separated by dashes, in the order processor, dispatch,
		// action.
		String[] p = ids.split("-");
		// The token goes inside the action's data, not into an HTTP header.
		data.addProperty("token", token);
		JsonObject dfc = new JsonObject();
		dfc.addProperty("processorId", Integer.parseInt(p[0]));
		dfc.addProperty("jobDispatchId", Integer.parseInt(p[1]));
		dfc.addProperty("actionId", Integer.parseInt(p[2]));
		// The action data travels as a string field of the dispatch envelope.
		dfc.addProperty("newData", data.toString());
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Servers.REST_PORT + "/" + RestIds.DISPATCHER_PATH).openConnection();
		// Turning on output makes the request a POST with the envelope as its body.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(dfc.toString().getBytes(StandardCharsets.UTF_8));
		}
		String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// returnValue holds the envelope as a JSON string, so the answer is parsed twice; the
		// inner object carries "code" and "data".
		return JsonParser.parseString(JsonParser.parseString(answer).getAsJsonObject().get("returnValue").getAsString()).getAsJsonObject();
	}

	/** Taps the packet message in the chat list and its popup's open button. */
	private static void tapAndOpen(ListView list, int row) {
		// A freshly built row is clicked, so its click handler is the adapter's current one.
		list.getAdapter().getView(row, null, list).findViewById(R.id.mv_chatcontent_main_layout).performClick();
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertNotNull("no red-packet popup", popup);
		assertTrue(popup.getContentView().findViewById(R.id.packet_popup_openBtn).performClick());
	}

	/**
	 * Returns the detail screen's list of claims after forcing a layout.
	 */
	private static RecyclerView claims(PacketInfoActivity info) {
		RecyclerView rv = info.findViewById(R.id.rvMain);
		// Measures and lays out at a fixed 1000 x 2000 size so the RecyclerView creates view
		// holders; otherwise findViewHolderForAdapterPosition finds none.
		rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1000, 2000);
		return rv;
	}

	@Test
	public void aFriendPacketIsPaidFromTheBalanceAfterThePayPasswordAndDelivered() throws Exception {
		// The peer is B's IM connection and receives whatever A sends; try-with-resources closes
		// it when the test ends.
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			logInA();
			FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(app(), b.user_uid)).setup().get();
			SendPacketActivity send = openSendPacket(chat, R.id.chatting_list_view_plusBtn, R.id.chatting_list_view_bottomContentFL);
			// A one-to-one packet has no share-count section.
			assertEquals(View.GONE, send.findViewById(R.id.llTeam).getVisibility());
			type(send, R.id.etMoney, "3.50");
			type(send, R.id.etPacket, "Good luck");
			pay(send);
			assertTrue(waitFor(send::isFinishing));
			// 10.00 - 3.50 = 6.50 is taken from A as soon as the send completes.
			assertEquals(0, new BigDecimal("6.50").compareTo(balance(a)));

			JsonObject got = nextOfType(peer, 9);
			assertNotNull("B got no red packet", got);
			// The message's "m" field is the packet itself as a JSON string, holding its notes and
			// reb_packet_id.
			JsonObject packet = JsonParser.parseString(got.get("m").getAsString()).getAsJsonObject();
			assertEquals("Good luck", packet.get("notes").getAsString());
			ListView list = chat.findViewById(R.id.chatting_list_view_listView);
			assertTrue("the packet shows in A's chat", waitFor(() -> packetRow(list) >= 0));
			JsonObject claim = new JsonObject();
			claim.addProperty("reb_packet_id", packet.get("reb_packet_id").getAsString());
			// B claims through REST with a fresh token; code 0 marks success.
			assertEquals(0, rest(RestIds.OPEN_RED_PACKET, store.issueToken(b.user_uid), claim).get("code").getAsInt());
			// The notice A expects: B's nickname with the "you" string for A.
			String notice = app().getString(R.string.packet_notify, "Bob", app().getString(R.string.you));
			assertTrue("A sees B's claim", waitFor(() -> notice.equals(lastText(list))));

			SendPacketActivity tooMuch = openSendPacket(chat, R.id.chatting_list_view_plusBtn, R.id.chatting_list_view_bottomContentFL);
			// 6.51 is one cent more than A's remaining 6.50.
			type(tooMuch, R.id.etMoney, "6.51");
			pay(tooMuch);
			// The server refuses the send after the pay password; the app shows the refusal as a
			// toast.
			assertTrue("more than the balance is refused", waitFor(() -> app().getString(R.string.e10023).equals(ShadowToast.getTextOfLatestToast())));
			// The send screen stays open after the refusal, so the amount can be changed.
			assertFalse(tooMuch.isFinishing());
			assertEquals(0, new BigDecimal("6.50").compareTo(balance(a)));
			// No second packet reaches B; nextOfType waits up to 5000 ms before returning null.
			assertNull(nextOfType(peer, 9));
		}
	}

	@Test
	public void aGroupPacketTakesEqualOrRandomSharesThatAddUpToItsTotal() throws Exception {
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			logInA();
			GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class,
					IntentFactory.createGroupChatIntent(app(), group.g_id, group.g_name)).setup().get();
			SendPacketActivity send = openSendPacket(chat, R.id.multi_chatting_list_view_plusBtn, R.id.multi_chatting_list_view_bottomContentFL);
			assertEquals(View.VISIBLE, send.findViewById(R.id.llTeam).getVisibility());
			// The count shown is the group's three members.
			assertEquals(send.getString(R.string.teamCount, "3"), text(send, R.id.tvCount));
			// Equal-share mode: the amount typed is per share, and tvMoney shows amount times
			// count.
			send.findViewById(R.id.rbNormal).performClick();
			type(send, R.id.etMoney, "2");
			type(send, R.id.etCount, "3");
			// 2 per share x 3 shares = 6.0.
			assertEquals("6.0", text(send, R.id.tvMoney));
			pay(send);
			assertTrue(waitFor(send::isFinishing));
			// 10.00 - 6.00 = 4.00.
			assertEquals("equal shares: the amount each", 0, new BigDecimal("4.00").compareTo(balance(a)));
			JsonObject got = nextOfType(peer, 9);
			assertNotNull("the group got no red packet", got);
			// The packet's id from the message is used to look up its shares in the store.
			Store.RedPacket equal = store.redPackets.get(JsonParser.parseString(got.get("m").getAsString()).getAsJsonObject().get("reb_packet_id").getAsString());
			assertEquals(3, equal.shares.size());
			assertTrue(equal.shares.stream().allMatch(s -> s.compareTo(new BigDecimal("2")) == 0));

			send = openSendPacket(chat, R.id.multi_chatting_list_view_plusBtn, R.id.multi_chatting_list_view_bottomContentFL);
			// The default mode is random shares: the amount typed is the total, shown unchanged.
			type(send, R.id.etMoney, "1");
			type(send, R.id.etCount, "3");
			assertEquals("random shares: the total", "1", text(send, R.id.tvMoney));
			pay(send);
			assertTrue(waitFor(send::isFinishing));
			// 4.00 - 1 = 3.00.
			assertEquals(0, new BigDecimal("3.00").compareTo(balance(a)));
			got = nextOfType(peer, 9);
			assertNotNull(got);
			Store.RedPacket random = store.redPackets.get(JsonParser.parseString(got.get("m").getAsString()).getAsJsonObject().get("reb_packet_id").getAsString());
			assertEquals(3, random.shares.size());
			// Random shares may differ from one another, but the three must add up to the total of
			// 1.
			assertEquals(0, new BigDecimal("1").compareTo(random.shares.stream().reduce(BigDecimal.ZERO, BigDecimal::add)));
			ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
			assertTrue(waitFor(() -> packetRow(list) >= 0));
		}
	}

	@Test
	public void aGroupFormWithoutACountAsksForItAndGoesNoFurther() throws Exception {
		// Opens the send screen directly for the group, without a login.
		SendPacketActivity send = Robolectric.buildActivity(SendPacketActivity.class, SendPacketActivity.Companion.getIntent(app(), 1, group.g_id)).setup().get();
		type(send, R.id.etMoney, "2");
		// The share count is left empty on purpose.
		click(send, R.id.btnSendPacket);
		assertEquals(app().getString(R.string.etHint), ShadowToast.getTextOfLatestToast());
		// A refused form starts no activity, so the pay-password screen never opens.
		assertNull("the pay password was asked for", shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void tappingAPacketClaimsAShareOnceAndShowsItsDetails() throws Exception {
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			logInA();
			FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(app(), b.user_uid)).setup().get();
			// B is funded here because only A was given money in setUp.
			synchronized (store) {
				b.balance = "5.00";
			}
			JsonObject req = new JsonObject();
			req.addProperty("money", 2.5);
			req.addProperty("to", a.user_uid);
			req.addProperty("notes", "For you");
			req.addProperty("from", b.user_uid);
			// B sends A a 2.50 packet as another client would; A's chat must then show it.
			assertEquals(0, rest(RestIds.SEND_RED_PACKET, store.issueToken(b.user_uid), req).get("code").getAsInt());
			ListView list = chat.findViewById(R.id.chatting_list_view_listView);
			assertTrue(waitFor(() -> packetRow(list) >= 0));

			tapAndOpen(list, packetRow(list));
			PacketInfoActivity info = opened(PacketInfoActivity.class);
			// Claim details load asynchronously; one claim is expected, A's own.
			assertTrue(waitFor(() -> claims(info).getAdapter().getItemCount() == 1));
			assertEquals("Bob", text(info, R.id.tvName));
			assertEquals("For you", text(info, R.id.tvContent));
			// The packet summary lists one share and the 2.50 total.
			assertEquals(info.getString(R.string.packet_count, "1", "2.50"), text(info, R.id.tvCount));
			assertEquals("2.50", text(info, R.id.tvMoney));
			View claimRow = claims(info).findViewHolderForAdapterPosition(0).itemView;
			assertEquals("Alice", ((TextView) claimRow.findViewById(R.id.tvName)).getText().toString());
			assertEquals("2.50", ((TextView) claimRow.findViewById(R.id.tvMoney)).getText().toString());
			assertEquals(View.VISIBLE, info.findViewById(R.id.tvMoney).getVisibility());
			// 10.00 + 2.50 claimed = 12.50.
			assertEquals(0, new BigDecimal("12.50").compareTo(balance(a)));
			// 95 is the type the claim-notice assertions in this class look for: B hears that A
			// claimed.
			JsonObject notice = nextOfType(peer, 95);
			assertNotNull("the sender got no claim notice", notice);
			assertEquals("Alice", JsonParser.parseString(notice.get("m").getAsString()).getAsJsonObject().get("src_user").getAsString());

			click(info, R.id.tvWallet);
			assertEquals(MyWalletActivity.class.getName(), nextStarted().getComponent().getClassName());

			tapAndOpen(list, packetRow(list));
			// A second claim is refused with a toast.
			assertTrue("a second claim is refused", waitFor(() -> app().getString(R.string.e10026).equals(ShadowToast.getTextOfLatestToast())));
			// Even after the refusal, the detail screen still opens.
			assertEquals(PacketInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
			// A's balance is unchanged by the refused claim.
			assertEquals(0, new BigDecimal("12.50").compareTo(balance(a)));
		}
	}

	@Test
	public void aFinishedGroupPacketCannotBeClaimed() throws Exception {
		logInA();
		GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class,
				IntentFactory.createGroupChatIntent(app(), group.g_id, group.g_name)).setup().get();
		// One token is used for both of B's REST calls.
		String bToken = store.issueToken(b.user_uid);
		synchronized (store) {
			b.balance = "1.00";
		}
		JsonObject req = new JsonObject();
		req.addProperty("money", 1);
		req.addProperty("to", group.g_id);
		req.addProperty("amount", 1);
		req.addProperty("chat_type", 2);
		req.addProperty("reb_packet_type", 2);
		// The packet B sends to the group has a total of 1 and a single share.
		String id = rest(RestIds.SEND_RED_PACKET, bToken, req).get("data").getAsJsonObject().get("reb_packet_id").getAsString();
		JsonObject claim = new JsonObject();
		claim.addProperty("reb_packet_id", id);
		// B claims that only share, so nothing is left for A.
		assertEquals(0, rest(RestIds.OPEN_RED_PACKET, bToken, claim).get("code").getAsInt());
		ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
		assertTrue(waitFor(() -> packetRow(list) >= 0));

		tapAndOpen(list, packetRow(list));
		// The refusal comes as a toast, and the details screen still opens.
		assertTrue(waitFor(() -> app().getString(R.string.e10024).equals(ShadowToast.getTextOfLatestToast())));
		PacketInfoActivity info = opened(PacketInfoActivity.class);
		assertTrue(waitFor(() -> claims(info).getAdapter().getItemCount() == 1));
		assertEquals(View.VISIBLE, info.findViewById(R.id.tvTeam).getVisibility());
		// A holds no share, so no amount of A's own is shown.
		assertEquals("no share of A's", View.GONE, info.findViewById(R.id.tvMoney).getVisibility());
		// A's 10.00 from setUp is untouched.
		assertEquals(0, new BigDecimal("10.00").compareTo(balance(a)));
	}
}
