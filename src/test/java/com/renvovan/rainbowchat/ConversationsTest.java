/*
 * Robolectric tests of the main screen's conversation list, where a logs in after messages from b
 * and c are already waiting on the server as offline messages. The first test checks each row's
 * last text, date and unread count. It also checks that opening a chat clears that row's count,
 * that the title bar's confirmed action clears the rest, and that the search entry opens search.
 * The second test drives the long-press menu to pin, unpin and delete rows. The helpers find rows
 * by their title text among the RecyclerView's attached children, so they only see rows that have
 * been laid out.
 */
package com.renvovan.rainbowchat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.logic.search.SearchMainActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.UUID;

import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.clickDialog;
import static com.renvovan.rainbowchat.TestSupport.friends;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest extends TestSupport.AppTest {
	/**
	 * Shared server-side state; the test changes it directly before the app logs in.
	 */
	private final Store store = Store.get();
	private Store.User a;
	private Store.User b;
	private Store.User c;

	/**
	 * The three users come back in argument order, and a is always the one who logs in.
	 */
	@Before
	public void setUp() {
		Store.User[] users = friends("Alice", "Bob", "Carol");
		a = users[0];
		b = users[1];
		c = users[2];
	}

	@Test
	public void conversationsShowLastTextTimeAndUnreadOpenTheChatAndAreMarkedAllRead() throws Exception {
		// Two messages from b, at times 1000 and 2000, should make one row with unread count 2
		// whose text is the later message, "second".
		waiting(b, "first", 1000);
		waiting(b, "second", 2000);
		waiting(c, "hi from Carol", 3000);
		MainActivity main = (MainActivity) logIn(a);
		RecyclerView list = main.findViewById(R.id.main_alarms_list_listView);
		// Loading is asynchronous, so this polls until there is one row per sender (two, not
		// three) and b's badge reads 2.
		assertTrue(waitFor(() -> list.getChildCount() == 2 && "2".equals(cell(list, "Bob", R.id.main_alarms_list_item_flagNumView))));

		assertEquals("second", cell(list, "Bob", R.id.main_alarms_list_item_msgView));
		assertFalse(cell(list, "Bob", R.id.main_alarms_list_item_dateView).isEmpty());
		assertEquals("1", cell(list, "Carol", R.id.main_alarms_list_item_flagNumView));

		assertTrue(row(list, "Bob").performClick());
		// Started activities are only recorded, so the test checks the intent and then builds the
		// chat activity itself.
		Intent chat = nextStarted();
		assertEquals(FriendChattingActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(b.user_uid, IntentFactory.parseChatIntent(chat).get(0));
		Robolectric.buildActivity(FriendChattingActivity.class, chat).setup();
		// Opening b's chat should hide only b's badge, while c's stays visible.
		assertTrue(waitFor(() -> row(list, "Bob").findViewById(R.id.main_alarms_list_item_flagNumView).getVisibility() == View.GONE));
		assertEquals(View.VISIBLE, row(list, "Carol").findViewById(R.id.main_alarms_list_item_flagNumView).getVisibility());

		// Confirming the dialog behind the title bar's left button is expected to clear every
		// remaining badge, including c's.
		assertTrue(main.getCustomeTitleBar().getLeftBackButton().performClick());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> row(list, "Carol").findViewById(R.id.main_alarms_list_item_flagNumView).getVisibility() == View.GONE));

		assertTrue(main.findViewById(R.id.cvSearch).performClick());
		assertEquals(SearchMainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aLongPressPinsUnpinsAndDeletesAConversation() throws Exception {
		// c's message is newer (2000 > 1000), so c's row should start on top.
		waiting(b, "from Bob", 1000);
		waiting(c, "from Carol", 2000);
		MainActivity main = (MainActivity) logIn(a);
		RecyclerView list = main.findViewById(R.id.main_alarms_list_listView);
		assertTrue(waitFor(() -> list.getChildCount() == 2 && "Carol".equals(title(list, 0))));

		// The menu item with this label toggles pinning, so the first press pins b.
		menu(main, list, "Bob", app().getString(R.string.sns_chat_info_activity_clear_top_btn_title));
		assertTrue("Bob not pinned first", waitFor(() -> "Bob".equals(title(list, 0))));
		// The peer connects as c with a token the store issues and sends a live message;
		// try-with-resources closes the connection.
		try (TestSupport.ImPeer peer = new TestSupport.ImPeer(c.user_uid, store.issueToken(c.user_uid))) {
			peer.send(a.user_uid, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(c.user_uid, a.user_uid, "Carol again", 0)));
		}
		assertTrue(waitFor(() -> "Carol again".equals(cell(list, "Carol", R.id.main_alarms_list_item_msgView))));
		// c's conversation is now the newest, but the pinned row must stay first.
		assertEquals("a pinned conversation stays above a newer one", "Bob", title(list, 0));

		// Pressing the same item again unpins, so the newest conversation, c, goes back to the
		// top.
		menu(main, list, "Bob", app().getString(R.string.sns_chat_info_activity_clear_top_btn_title));
		assertTrue("Bob not unpinned", waitFor(() -> "Carol".equals(title(list, 0))));

		// Delete asks for confirmation, and after the positive button only b's row should remain.
		menu(main, list, "Carol", app().getString(R.string.general_delete));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> list.getChildCount() == 1 && "Bob".equals(title(list, 0))));
	}

	/** A text from friend to A, kept as an offline message sent at the given time. */
	private void waiting(Store.User friend, String text, long time) {
		// Store lists are edited while holding the store's monitor, like the other direct list
		// edits in these tests.
		synchronized (store) {
			// Each message gets a fresh random UUID string, so the two texts from b stay separate
			// entries.
			store.offlineMessages.add(new Store.ChatMsg(friend.user_uid, a.user_uid, 0, text, time, UUID.randomUUID().toString()));
		}
	}

	/** Long-presses the conversation titled title and clicks the menu item. */
	private static void menu(Activity main, RecyclerView list, String title, String item) {
		assertTrue(row(list, title).performLongClick());
		// The long-press menu opens as its own window, and the last view known to the shadow
		// window manager is taken as that newest window.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
		ViewGroup menu = (ViewGroup) windows.get(windows.size() - 1);
		assertTrue("no menu item " + item, clickText(menu, item));
	}

	/**
	 * A depth-first search clicks the first TextView whose text equals the given text exactly and
	 * returns what performClick returned. It returns false when no view matches.
	 */
	private static boolean clickText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v.performClick();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickText(((ViewGroup) v).getChildAt(i), text))
					return true;
			}
		}
		return false;
	}

	/**
	 * This returns null past the last attached child, so conditions polled by waitFor stay false
	 * until the rows exist.
	 */
	private static String title(RecyclerView list, int i) {
		View row = list.getChildAt(i);
		return row == null ? null : ((TextView) row.findViewById(R.id.main_alarms_list_item_titleView)).getText().toString();
	}

	/**
	 * A missing row fails the test with an AssertionError instead of returning null.
	 */
	private static View row(RecyclerView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(title(list, i)))
				return list.getChildAt(i);
		}
		throw new AssertionError("no conversation " + title);
	}

	/**
	 * This returns null when no row has the title, so an equals check against it stays false while
	 * the list is still loading.
	 */
	private static String cell(RecyclerView list, String title, int id) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(title(list, i)))
				return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
		}
		return null;
	}
}
