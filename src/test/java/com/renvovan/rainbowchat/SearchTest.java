/*
 * Drives the app's search screens through Robolectric. Each test seeds the shared Store with
 * friends, groups and queued offline messages for the user "Me", logs in, and waits until the
 * conversation list holds the expected chats. It then types keywords into the search box and reads
 * the result rows. The helpers friend and message write to the Store under its monitor before
 * login. find, rows and tap act on the live RecyclerView, and tap returns the Intent a row starts,
 * so the test builds the next screen from that Intent itself.
 */
package com.renvovan.rainbowchat;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.logic.search.SearchFriendsActivity;
import com.renvovan.rainbowchat.logic.search.SearchMainActivity;
import com.renvovan.rainbowchat.logic.search.SearchMsgsDetailActivity;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;
import com.selsatec.android.widget.SearchInputView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.user;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends TestSupport.AppTest {
	/**
	 * What rows reports for a result row that has no name view, which is a "see more" row.
	 */
	private static final String MORE = "<see more>";
	/**
	 * Every access to this shared Store in this class locks on it.
	 */
	private final Store store = Store.get();
	private Store.User me;

	@Before
	public void setUp() {
		// Recreated before each test, so each test searches as a fresh user.
		me = user("Me");
	}

	@Test
	public void friendsGroupsAndChatRecordsAreFoundAndATapOpensTheChatAtTheMessage() throws Exception {
		// Bob's remark is "Bobby", so his rows show the remark, while Carla has an empty remark
		// and her rows show her nickname.
		Store.User bob = friend("Bob", "Bobby");
		Store.User carla = friend("Carla", "");
		synchronized (store) {
			// The group is created by me, and its name holds "bob" in lower case.
			store.addGroup("The bob band", me.user_uid);
		}
		// Offsets 1000, 2000 and 3000 make Carla's text the oldest and fpNew the newest of the
		// three.
		String fpCarla = message(carla, "the lake is cold", 1000);
		String fpOld = message(bob, "see you at the lake", 2000);
		String fpNew = message(bob, "Lake house photos", 3000);
		MainActivity main = logInAndWaitForChats(2);
		SearchMainActivity search = openSearch(main);
		RecyclerView list = search.findViewById(R.id.search_impl_fragment_listView);

		// An upper-case keyword still finds the friend and the lower-case group name, so matching
		// ignores case.
		find(search, "BOB");
		assertTrue(waitFor(() -> List.of("Bobby", "The bob band").equals(rows(list))));
		// Row 1 is the group, and tapping it opens the group chat.
		assertEquals(GroupChattingActivity.class.getName(), tap(list, 1).getComponent().getClassName());

		find(search, "lake");
		// Bob has two texts holding "lake" or "Lake" and Carla has one, yet each chat gets a
		// single row.
		assertTrue(waitFor(() -> List.of("Bobby", "Carla").equals(rows(list))));
		// Carla's row has one hit, so the tap opens the chat directly and passes that message's
		// fingerprint as the highlight extra.
		Intent chat = tap(list, 1);
		assertEquals(FriendChattingActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(fpCarla, chat.getStringExtra("__highlight_msg_fp__"));

		// Bob's row has two hits, so it opens the list of that chat's hits instead of the chat.
		Intent toDetail = tap(list, 0);
		assertEquals(SearchMsgsDetailActivity.class.getName(), toDetail.getComponent().getClassName());
		// The start is only recorded, not launched, so the detail screen is built here from the
		// recorded Intent.
		SearchMsgsDetailActivity detail = org.robolectric.Robolectric.buildActivity(SearchMsgsDetailActivity.class, toDetail).setup().get();
		RecyclerView hits = detail.findViewById(R.id.search_impl_fragment_listView);
		assertTrue(waitFor(() -> hits.getChildCount() == 2));
		// Hits are listed newest first: offset 3000 comes before offset 2000.
		assertEquals(fpNew, tap(hits, 0).getStringExtra("__highlight_msg_fp__"));
		assertEquals(fpOld, tap(hits, 1).getStringExtra("__highlight_msg_fp__"));

		// An empty keyword hides the results and shows the hint again.
		find(search, "");
		assertTrue(waitFor(() -> list.getVisibility() == View.GONE));
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_impl_fragment_hintView).getVisibility());
	}

	@Test
	public void friendsMatchByAccountNicknameOrRemarkAndSeeMoreShowsThemAll() throws Exception {
		// Ann matches only through her account, which is set below.
		Store.User byAccount = friend("Ann", "");
		friend("Pal Joey", "");
		friend("Zed", "my PAL");
		friend("Ulla", "pal three");
		friend("Nobody", "");
		synchronized (store) {
			// The "pal" prefix makes the account match, and the six random characters keep it
			// distinct across tests.
			byAccount.user_mail = "pal" + UUID.randomUUID().toString().substring(0, 6);
		}
		MainActivity main = logInAndWaitForChats(0);
		SearchMainActivity search = openSearch(main);
		RecyclerView list = search.findViewById(R.id.search_impl_fragment_listView);

		find(search, "Pal");
		// Four friends match, but the main list shows three friend rows followed by a "see more"
		// row at index 3.
		assertTrue(waitFor(() -> rows(list).size() == 4));
		assertEquals(MORE, rows(list).get(3));
		Intent more = tap(list, 3);
		assertEquals(SearchFriendsActivity.class.getName(), more.getComponent().getClassName());
		SearchFriendsActivity all = org.robolectric.Robolectric.buildActivity(SearchFriendsActivity.class, more).setup().get();
		RecyclerView allList = all.findViewById(R.id.search_impl_fragment_listView);
		assertTrue(waitFor(() -> rows(allList).size() == 4));
		String names = String.join("|", rows(allList));
		// Ann's row is expected to show her account in parentheses after her name.
		assertTrue(names, names.contains("Ann(pal") && names.contains("Pal Joey") && names.contains("my PAL") && names.contains("pal three"));
	}

	@Test
	public void aKeywordWithPercentOrUnderscoreMatchesOnlyThoseCharacters() throws Exception {
		Store.User bob = friend("Bob", "");
		Store.User carla = friend("Carla", "");
		Store.User dan = friend("Dan", "");
		// Carla's text holds "500" and "file21", which "50%" and "e_1" would match if they were
		// read as LIKE patterns; only Bob and Dan may be found.
		message(bob, "up 50% today", 1000);
		message(carla, "up 500 today, see file21", 2000);
		message(dan, "file_1", 3000);
		MainActivity main = logInAndWaitForChats(3);
		SearchMainActivity search = openSearch(main);
		RecyclerView list = search.findViewById(R.id.search_impl_fragment_listView);

		find(search, "50%");
		assertTrue(waitFor(() -> List.of("Bob").equals(rows(list))));
		find(search, "e_1");
		assertTrue(waitFor(() -> List.of("Dan").equals(rows(list))));
	}

	// --------------------------------------------------------------------------------- helpers

	private Store.User friend(String nickname, String remark) {
		synchronized (store) {
			Store.User u = user(nickname);
			store.makeFriends(me.user_uid, u.user_uid);
			// The remark lives on my side of the friendship, in the friends map under my uid and
			// then the friend's uid.
			store.friends.get(me.user_uid).get(u.user_uid).remark = remark;
			return u;
		}
	}

	/** A text from u kept for me while offline, sent at base + offset ms; returns its fingerprint. */
	private String message(Store.User from, String text, long offset) {
		String fp = UUID.randomUUID().toString();
		synchronized (store) {
			// The timestamp is now minus 10000 plus the offset, so offsets 1000 to 3000 fall 9 to
			// 7 seconds in the past, in offset order.
			store.offlineMessages.add(new Store.ChatMsg(from.user_uid, me.user_uid, 0, text, System.currentTimeMillis() - 10000 + offset, fp));
		}
		return fp;
	}

	private MainActivity logInAndWaitForChats(int chats) throws InterruptedException {
		MainActivity main = (MainActivity) logIn(me);
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		// The check is "at least", so a count of 0 passes as soon as login returns.
		assertTrue(waitFor(() -> imc.getAlarmsProvider().getAlarmsData().getDataList().size() >= chats));
		return main;
	}

	/** Taps the search box of the conversations tab. */
	private static SearchMainActivity openSearch(MainActivity main) throws InterruptedException {
		// Drops already recorded starts, so only the start this click makes is left to look up.
		shadowOf(app()).clearNextStartedActivities();
		assertTrue(main.findViewById(R.id.cvSearch).performClick());
		return opened(SearchMainActivity.class);
	}

	private static void find(Activity search, String keyword) {
		((SearchInputView) search.findViewById(R.id.search_input_toolbar_search_input_view)).getEditView().setText(keyword);
	}

	/** Each result row's name, MORE for a "see more" row. */
	private static List<String> rows(RecyclerView list) {
		List<String> names = new ArrayList<>();
		// Only rows currently laid out as children are read.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.search_result_item_nameView);
			// A row without a name view is taken to be the "see more" row.
			names.add(name == null ? MORE : name.getText().toString());
		}
		return names;
	}

	/** Taps row i and returns the Intent of the screen it starts. */
	private static Intent tap(RecyclerView list, int i) throws InterruptedException {
		// Clears earlier starts so nextStarted returns the one this click makes.
		shadowOf(app()).clearNextStartedActivities();
		assertTrue(list.getChildAt(i).performClick());
		Intent next = nextStarted();
		assertTrue("row " + i + " opened nothing", next != null);
		return next;
	}

	@Test
	public void aHitOlderThanTheLoadedMessagesOpensTheChatLoadedBackToItAndMarksIt() throws Exception {
		Store.User bob = friend("Bob", "");
		MainActivity main = logInAndWaitForChats(0);
		// Bob's chat as an earlier session kept it on the device: 20 texts, the hit the third oldest.
		String fp = null;
		// Timestamps run from 100 s ago in 1 s steps, so index 2 is the third oldest; the texts go
		// straight into the local history table, not through the Store.
		for (int i = 0; i < 20; i++) {
			Message m = new Message(bob.user_uid, "Bob", System.currentTimeMillis() - 100_000 + i * 1000,
					i == 2 ? "the old needle" : "hay " + i, 0, 0, 1, UUID.randomUUID().toString());
			ChatHistoryTable.getInstance(app()).insert(0, bob.user_uid, m);
			// Keeps only the fingerprint of the text at index 2.
			fp = i == 2 ? m.getFingerPrintOfProtocal() : fp;
		}
		SearchMainActivity search = openSearch(main);
		RecyclerView list = search.findViewById(R.id.search_impl_fragment_listView);
		find(search, "needle");
		assertTrue(waitFor(() -> List.of("Bob").equals(rows(list))));
		// The Instrumentation is reached by reflection on the activity thread object and put into
		// touch mode before the row is tapped.
		Object thread = RuntimeEnvironment.getActivityThread();
		((Instrumentation) thread.getClass().getMethod("getInstrumentation").invoke(thread)).setInTouchMode(true);
		Intent open = tap(list, 0);
		assertEquals(fp, open.getStringExtra("__highlight_msg_fp__"));

		// Only created here, so the adapter can be checked before the screen is started and shown.
		ActivityController<FriendChattingActivity> chat = Robolectric.buildActivity(FriendChattingActivity.class, open).create();
		ListView messages = chat.get().findViewById(R.id.chatting_list_view_listView);
		// All 20 texts must be loaded, so that the hit sits at position 2.
		assertEquals("not loaded back to the hit", 20, messages.getAdapter().getCount());
		Message needle = (Message) messages.getAdapter().getItem(2);
		assertEquals(fp, needle.getFingerPrintOfProtocal());
		assertTrue("not marked", needle.isHighlightOnce());
		// After the rest of the lifecycle and an idle main looper, the list must show the hit
		// first and the one-shot mark must be used up.
		chat.start().postCreate(null).resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("not scrolled to the hit", 2, messages.getFirstVisiblePosition());
		assertFalse("the mark was not shown", needle.isHighlightOnce());
	}
}
