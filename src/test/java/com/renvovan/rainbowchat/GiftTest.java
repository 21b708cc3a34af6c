/*
 * Exercises gifts in the friend chat under Robolectric, with Alice logged in and Bob only an
 * ImPeer whose frames are read and who sends gifts back. Alice opens the gifts window from the
 * chat's plus panel, and helpers find gifts in its grid by display name, building adapter views to
 * read their text. One test gives and receives a gift and checks Bob's frame, the Store's
 * holdings, the chat rows and the received-gift dialog. The other asks for gifts and checks that
 * no holdings change and no received dialog shows.
 */
package com.renvovan.rainbowchat;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvovan.rainbowchat.TestSupport.ImPeer;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Map;

import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.friends;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gifts in the friend chat: the server's gifts, given or asked for, with B as a plain IM peer. */
@RunWith(RobolectricTestRunner.class)
public class GiftTest extends TestSupport.AppTest {
	private final Store store = Store.get();
	private Store.User a;
	private Store.User b;

	@Before
	public void setUp() {
		// friends returns the users in argument order; a is the one logged in, and b is played by
		// the peer.
		Store.User[] users = friends("Alice", "Bob");
		a = users[0];
		b = users[1];
	}

	@Test
	public void giftGivenReachesTheFriendAndOneReceivedShowsItsEffect() throws Exception {
		try (ImPeer peer = peer()) {
			FriendChattingActivity chat = openChat();
			View gifts = openGifts(chat);
			choose(gifts, "Cake");
			// Choosing Cake and then sending; nextGift skips frames until it finds a body of ty 3
			// or 4.
			tap(gifts, R.id.gifts_tools_popup_sendBtn);
			MsgBodyRoot got = nextGift(peer);
			assertNotNull("B got no gift", got);
			// Bob's frame must carry ty 3 and the id "cake", the Store must count one cake for
			// Bob, and Alice's row shows 5 in its price field.
			assertEquals(3, got.getTy());
			assertEquals("cake", got.getM());
			assertEquals(Integer.valueOf(1), held(b).get("cake"));
			ListView list = chat.findViewById(R.id.chatting_list_view_listView);
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
			assertEquals("5", rowText(list, 0, R.id.ev_chatcontent_price_4sendgift));

			// Bob sends a rose back with ty 3. Alice gets a second row and a dialog naming the
			// display name Rose, and the Store credits her one rose. The still-open gifts window
			// then shows a held count of 1.
			peer.send(a.user_uid, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(b.user_uid, a.user_uid, "rose", 3)));
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
			assertTrue("no received-gift effect", waitFor(() -> shows(app().getString(R.string.gift_received, "Rose"))));
			assertEquals(Integer.valueOf(1), held(a).get("rose"));
			assertEquals(app().getString(R.string.gift_held, 1), itemText(gifts, "Rose", R.id.gifts_tools_popup_item_heldView));
		}
	}

	/** Asking sends the gift's words and gives nobody the gift; nothing goes before a gift is chosen. */
	@Test
	public void askingForAGiftShowsItsWordsAndNobodyHoldsIt() throws Exception {
		try (ImPeer peer = peer()) {
			FriendChattingActivity chat = openChat();
			View gifts = openGifts(chat);
			// With nothing chosen, asking only toasts the choose-first text and sends nothing.
			tap(gifts, R.id.gifts_tools_popup_askBtn);
			assertEquals(app().getString(R.string.gift_choose_first), ShadowToast.getTextOfLatestToast());

			choose(gifts, "Camera");
			tap(gifts, R.id.gifts_tools_popup_askBtn);
			MsgBodyRoot got = nextGift(peer);
			assertNotNull("B got no request", got);
			// Asking sends ty 4 with the id "camera", and the row's wording puts the gift's name
			// in lower case.
			assertEquals(4, got.getTy());
			assertEquals("camera", got.getM());
			ListView list = chat.findViewById(R.id.chatting_list_view_listView);
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
			assertEquals("Would you give me a camera?", rowText(list, 0, R.id.ev_chatcontent_dialogue_4getgift));

			// Bob's ask for a globe also uses ty 4. settle gives any dialog time to appear before
			// the check that none shows Globe as received, and neither side's holdings nor Globe's
			// held count change.
			peer.send(a.user_uid, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(b.user_uid, a.user_uid, "globe", 4)));
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
			assertEquals("Would you give me a globe?", rowText(list, 1, R.id.ev_chatcontent_dialogue_4getgift));
			TestSupport.settle();
			assertTrue("a request showed as received", !shows(app().getString(R.string.gift_received, "Globe")));
			assertNull(held(a).get("globe"));
			assertNull(held(b).get("camera"));
			assertEquals(app().getString(R.string.gift_held, 0), itemText(gifts, "Globe", R.id.gifts_tools_popup_item_heldView));
		}
	}

	private ImPeer peer() throws IOException {
		return new ImPeer(b.user_uid, store.issueToken(b.user_uid));
	}

	private FriendChattingActivity openChat() throws InterruptedException {
		// Logs Alice in before the chat is built straight from the chat intent for Bob.
		logIn(a);
		return Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(app(), b.user_uid)).setup().get();
	}

	/** Taps the gift entry of the "+" panel; returns the gifts window's content once the server's gifts show. */
	private View openGifts(Activity chat) throws InterruptedException {
		// The plus button fills the bottom panel with a grid. The gift entry is found by its
		// chat_more_gift text, built from each adapter view, rather than by position.
		click(chat, R.id.chatting_list_view_plusBtn);
		GridView panel = (GridView) ((ViewGroup) chat.findViewById(R.id.chatting_list_view_bottomContentFL)).getChildAt(0);
		String entry = app().getString(R.string.chat_more_gift);
		for (int i = 0; i < panel.getAdapter().getCount(); i++) {
			if (entry.equals(((TextView) panel.getAdapter().getView(i, null, panel)).getText().toString()))
				panel.performItemClick(null, i, i);
		}
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue("no gifts window", popup != null && popup.isShowing());
		GridView grid = popup.getContentView().findViewById(R.id.gifts_tools_popup_gridView);
		int count;
		// The window counts as loaded once its grid holds as many entries as the Store has gifts,
		// a count read under the Store's lock.
		synchronized (store) {
			count = store.gifts.size();
		}
		assertTrue("the gifts did not load", waitFor(() -> grid.getAdapter().getCount() == count));
		return popup.getContentView();
	}

	private static void tap(View gifts, int id) {
		assertTrue(gifts.findViewById(id).performClick());
	}

	private static void choose(View gifts, String name) {
		GridView grid = gifts.findViewById(R.id.gifts_tools_popup_gridView);
		grid.performItemClick(null, position(grid, name), 0);
	}

	private static String itemText(View gifts, String name, int id) {
		GridView grid = gifts.findViewById(R.id.gifts_tools_popup_gridView);
		return String.valueOf(((TextView) grid.getAdapter().getView(position(grid, name), null, grid).findViewById(id)).getText());
	}

	/**
	 * Builds each item view afresh and compares its name text, so the match is on display name,
	 * such as Cake, not on the id; an absent name fails the test.
	 */
	private static int position(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView nameView = grid.getAdapter().getView(i, null, grid).findViewById(R.id.gifts_tools_popup_item_nameView);
			if (name.equals(String.valueOf(nameView.getText())))
				return i;
		}
		throw new AssertionError("no gift " + name);
	}

	/** The gifts the user holds, as the server counts them. */
	private Map<String, Integer> held(Store.User u) {
		synchronized (store) {
			// Copies the map under the lock so callers get a fixed snapshot. A user with no entry
			// gets an empty map, so get returns null for every gift.
			return Map.copyOf(store.giftPackages.getOrDefault(u.user_uid, Map.of()));
		}
	}

	/** Whether a dialog showing holds that text. */
	private static boolean shows(String text) {
		// Only the latest dialog is checked, and only while it shows; its whole view tree is
		// searched for a TextView with exactly that text.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && contains(d.getWindow().getDecorView(), text);
	}

	private static boolean contains(View v, String text) {
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())))
			return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (contains(((ViewGroup) v).getChildAt(i), text))
					return true;
			}
		}
		return false;
	}

	/** The next gift message (type 3 or 4) the peer gets. */
	private static MsgBodyRoot nextGift(ImPeer peer) throws IOException {
		for (JsonObject f; (f = peer.next("data", 5000)) != null; ) {
			// Frames from "0" are skipped unparsed; others have dc parsed as a message body. Only
			// ty 3 or 4 ends the loop, and null means next gave up first.
			MsgBodyRoot body = "0".equals(f.get("from").getAsString()) ? null : MsgBodyRoot.parseFromSender(f.get("dc").getAsString());
			if (body != null && (body.getTy() == 3 || body.getTy() == 4))
				return body;
		}
		return null;
	}

	private static String rowText(ListView list, int i, int id) {
		// Builds the row from the adapter, so the row need not be attached to the list.
		return String.valueOf(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText());
	}
}
