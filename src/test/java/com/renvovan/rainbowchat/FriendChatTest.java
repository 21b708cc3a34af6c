/*
 * Robolectric tests of a one-to-one chat between a, who uses the app, and b, played by an ImPeer
 * holding a raw IM connection. The first test adds a sensitive word to the store and checks that
 * a's text reaches b masked. It also checks the masked row is marked sent on screen and in the
 * chat history table, and that b's reply appears. The second test checks that the online label
 * follows b's connection and that a message arriving while older rows are shown raises the unread
 * balloon, which scrolls to the bottom when clicked. openChat logs a in and builds the chat
 * activity for b.
 */
package com.renvovan.rainbowchat;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.normerex.LanUtil;
import com.renvovan.rainbowchat.TestSupport.ImPeer;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;
import com.renvovan.rainbowchat.utils.IntentFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.friends;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.type;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FriendChatTest extends TestSupport.AppTest {
	private final Store store = Store.get();
	private Store.User a;
	private Store.User b;

	@Before
	public void setUp() {
		Store.User[] users = friends("Alice", "Bob");
		a = users[0];
		b = users[1];
	}

	@Test
	public void textGoesBothWaysLiveMaskedAndMarkedSent() throws Exception {
		String word = unique("bad");
		synchronized (store) {
			store.sensitiveWords.add(word);
		}
		// Clearing the static word list makes the app load it again, so the newly added word is
		// included; the wait checks the stored "shield" string.
		MessageHelper.shield = null;
		// b connects before the chat opens, and leaving the try closes the connection.
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			FriendChattingActivity chat = openChat();
			assertTrue(waitFor(() -> LanUtil.getStringData(app(), "shield").contains(word)));

			type(chat, R.id.chatting_list_view_msgEdit, "you " + word + "!");
			click(chat, R.id.chatting_list_view_sendBtn);
			MsgBodyRoot got = nextText(peer);
			assertNotNull("B got no text", got);
			assertEquals(a.user_uid, got.getF());
			// Each character of the word becomes '*' and the rest of the text is kept; a
			// 4-character word would give "you ****!".
			String masked = "you " + "*".repeat(word.length()) + "!";
			assertEquals(masked, got.getM());
			ListView list = chat.findViewById(R.id.chatting_list_view_listView);
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
			assertEquals(masked, rowText(list, 0));
			// The send-failed marker going GONE is taken as the acknowledgement of the send.
			assertTrue("not marked sent", waitFor(() -> row(list, 0).findViewById(R.id.mv_chat_send_faild).getVisibility() == View.GONE));
			String fp = ((com.renvovan.rainbowchat.logic.chat_root.model.Message) list.getAdapter().getItem(0)).getFingerPrintOfProtocal();
			// The history row with this message's fingerprint should have send status 1.
			assertEquals("not stored as sent", 1, ChatHistoryTable.getInstance(app()).query(0, "fingerPrintOfProtocal=?", fp).get(0).getSendStatus());

			peer.send(a.user_uid, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(b.user_uid, a.user_uid, "Hello Alice", 0)));
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
			assertEquals("Hello Alice", rowText(list, 1));
		}
	}

	@Test
	public void theFriendsOnlineStateAndTheUnreadBalloonFollowTheChat() throws Exception {
		FriendChattingActivity chat = openChat();
		TextView live = chat.findViewById(R.id.chatting_list_view_liveStatusView);
		// b has not connected yet, so the label starts offline.
		assertEquals(chat.getString(R.string.general_offline), String.valueOf(live.getText()));
		TextView balloon = chat.findViewById(R.id.chatting_list_view_unreadBallonBtn);
		ListView list = chat.findViewById(R.id.chatting_list_view_listView);
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			assertTrue(waitFor(() -> chat.getString(R.string.chat_activity_livestatus_onlie_desc).equals(String.valueOf(live.getText()))));
			for (int i = 0; i < 20; i++)
				peer.send(a.user_uid, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(b.user_uid, a.user_uid, "line " + i, 0)));
			// Each of the 20 messages adds one row.
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 20));
			// Selecting row 0 and forcing a layout puts the view on older rows, away from the
			// bottom.
			list.setSelection(0);
			layOut(list);
			peer.send(a.user_uid, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(b.user_uid, a.user_uid, "while reading", 0)));
			// A message that arrives while older rows are shown should raise the balloon.
			assertTrue("reading older rows: the new one counts on the balloon", waitFor(() -> balloon.getVisibility() == View.VISIBLE));
			click(chat, R.id.chatting_list_view_unreadBallonBtn);
			layOut(list);
			// Position 20 is the 21st row, the latest message, so the balloon click scrolled to
			// the bottom.
			assertEquals(20, list.getLastVisiblePosition());
			assertEquals(View.GONE, balloon.getVisibility());
		}
		// Once the try block closes b's connection, the label should return to offline.
		assertTrue(waitFor(() -> chat.getString(R.string.general_offline).equals(String.valueOf(live.getText()))));
	}

	/**
	 * A fixed 1000×800 measure and layout pass updates the list's visible positions.
	 */
	private static void layOut(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 800);
	}

	/** A logs in through the screens and opens the chat with B once B is in A's roster. */
	private FriendChattingActivity openChat() throws InterruptedException {
		logIn(a);
		return Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(app(), b.user_uid)).setup().get();
	}

	/** The next text message (type 0) the peer gets; server notices and read receipts are skipped. */
	private static MsgBodyRoot nextText(ImPeer peer) throws IOException {
		// Data frames are read with a 5000 ms wait each, and the loop ends on null. Frames from
		// "0" are skipped, and only bodies of type 0 are returned.
		for (JsonObject f; (f = peer.next("data", 5000)) != null; ) {
			MsgBodyRoot body = "0".equals(f.get("from").getAsString()) ? null : MsgBodyRoot.parseFromSender(f.get("dc").getAsString());
			if (body != null && body.getTy() == 0)
				return body;
		}
		return null;
	}

	private static View row(ListView list, int i) {
		// The adapter builds a fresh view for the row, so this works for rows that are not laid
		// out.
		return list.getAdapter().getView(i, null, list);
	}

	private static String rowText(ListView list, int i) {
		return String.valueOf(((TextView) row(list, i).findViewById(R.id.mv_chatcontent)).getText());
	}
}
