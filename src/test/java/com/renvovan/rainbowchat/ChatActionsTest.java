/*
 * Robolectric tests of the friend chat's actions, with A in the app, B as an ImPeer and C as a
 * third friend. B's messages reach A as typeu 3 frames built by body, and what A sends is read on
 * B's or C's side with next, which matches on the body's ty. Each test opens the chat with
 * openChat and works through the views, the + panel, the long-press menu and the screens the app
 * starts. It waits with waitFor before checking the list adapter, ChatHistoryTable, the Store or
 * Servers. Screens started for a result hand it back through passResult, and the static helpers
 * are package-visible for other tests.
 */
package com.renvovan.rainbowchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.normerex.activity.HistoryActivity;
import com.normerex.activity.MultiChoiceActivity;
import com.renvovan.rainbowchat.TestSupport.ImPeer;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.UserChooseActivity;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendlocation.GetLocationActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendlocation.ViewLocationActivity;
import com.renvovan.rainbowchat.logic.search.SearchMsgsDetailActivity;
import com.renvovan.rainbowchat.logic.sns_friend.ChatInfoActivity;
import com.renvovan.rainbowchat.logic.sns_friend.FriendInfoActivity;
import com.renvovan.rainbowchat.logic.sns_friend.FriendRemarkEditActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.android.widget.SearchInputView;
import com.selsatec.android.widget.SimpleGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.Servers;
import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.clickDialog;
import static com.renvovan.rainbowchat.TestSupport.friends;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.passResult;
import static com.renvovan.rainbowchat.TestSupport.restartServers;
import static com.renvovan.rainbowchat.TestSupport.type;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friend chat's contact cards, locations, message menu, resend, chat info and search jump. */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest extends TestSupport.AppTest {
	private final Store store = Store.get();
	private Store.User a;
	private Store.User b;
	private Store.User c;
	/**
	 * The Intent that openInfo started ChatInfoActivity with, kept so a later passResult can
	 * deliver that screen's result to the chat.
	 */
	private Intent infoRequest;

	@Before
	public void setUp() {
		// A is the app's account, B the chat partner and C another friend in A's roster.
		Store.User[] users = friends("Alice", "Bob", "Carol");
		a = users[0];
		b = users[1];
		c = users[2];
	}

	@Test
	public void contactCardAndLocationAreSentAndShown() throws Exception {
		try (ImPeer peer = peer()) {
			FriendChattingActivity chat = openChat();
			ListView list = list(chat);

			// The contact entry starts UserChooseActivity for a result; the chooser is built from
			// that Intent so its result can be returned to the chat.
			plus(chat, R.string.general_contact_desc);
			ShadowActivity.IntentForResult choose = forResult(chat, UserChooseActivity.class);
			UserChooseActivity chooser = Robolectric.buildActivity(UserChooseActivity.class, choose.intent).setup().get();
			RecyclerView friends = chooser.findViewById(R.id.user_choose_list_listView);
			// The friend list fills asynchronously; layOut then gives it child views to click.
			assertTrue(waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getItemCount() > 0));
			layOut(friends);
			// With B excluded only C is offered, so row 0 is Carol.
			assertEquals("the chat partner is not offered", 1, friends.getAdapter().getItemCount());
			assertTrue(friends.getChildAt(0).findViewById(R.id.user_choose_list_item_contentLL).performClick());
			assertTrue(chooser.getCustomeTitleBar().getRightGeneralButton().performClick());
			// passResult hands the chooser's result back to the chat, which asks for confirmation
			// before sending the card as ty 7.
			passResult(chooser, choose.intent, chat);
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			MsgBodyRoot card = next(peer, 7);
			// The card's content is ContactMeta JSON, and its uid must be C's.
			assertEquals(c.user_uid, ContactMeta.fromJSON(card.getM()).getUid());
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
			assertEquals("Carol", rowText(list, 0));

			plus(chat, R.string.general_location_desc);
			ShadowActivity.IntentForResult get = forResult(chat, GetLocationActivity.class);
			GetLocationActivity getter = Robolectric.buildActivity(GetLocationActivity.class, get.intent).setup().get();
			// Only a title is typed. Confirming finishes the getter, and its result makes the chat
			// send a ty 8 location whose preview picture is uploaded.
			type(getter, R.id.get_location_titleEdit, "Harbour");
			assertTrue(getter.getCustomeTitleBar().getRightGeneralButton().performClick());
			assertTrue(waitFor(getter::isFinishing));
			passResult(getter, get.intent, chat);
			LocationMeta sent = LocationMeta.fromJSON(next(peer, 8).getM());
			assertEquals("Harbour", sent.getLocationTitle());
			// The preview is stored on the REST server under location/ plus the file name carried
			// in the message.
			assertNotNull("the preview was not uploaded", Servers.rest().msgFiles.get("location/" + sent.getPrewviewImgFileName()));
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
			assertEquals("Harbour", rowText(list, 1));

			// Tapping the location row's content opens ViewLocationActivity with the same location
			// in its Intent.
			assertTrue(row(list, 1).findViewById(R.id.mv_chatcontent_main_layout).performClick());
			ViewLocationActivity view = opened(ViewLocationActivity.class);
			assertEquals("Harbour", IntentFactory.parseViewLocationActivityIntent(view.getIntent()).getLocationTitle());
		}
	}

	@Test
	public void messageMenuCopiesRepliesDeletesAndRevokesOnBothSides() throws Exception {
		try (ImPeer peer = peer()) {
			FriendChattingActivity chat = openChat();
			ListView list = list(chat);
			// Two of A's own messages; the second's fingerprint is taken now, because the delete
			// below moves it to row 0.
			sendText(chat, "first words");
			sendText(chat, "second words");
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
			String secondFp = message(list, 1).getFingerPrintOfProtocal();

			// Copy puts row 0's text on the clipboard as the first clip item.
			menu(list, 0, R.string.menu_copy);
			ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("first words", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));

			// Reply puts the message, in curly quotes, into the input box.
			menu(list, 0, R.string.sns_friend_strange_message_form_reply);
			assertTrue(TestSupport.text(chat, R.id.chatting_list_view_msgEdit).contains("“first words”"));

			// The fingerprint must be read before deleting, since the row is gone afterwards; the
			// delete also removes the row from ChatHistoryTable.
			String firstFp = message(list, 0).getFingerPrintOfProtocal();
			menu(list, 0, R.string.menu_delete);
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
			assertFalse(ChatHistoryTable.getInstance(app()).exists(0, b.user_uid, firstFp));

			// Row 0 is now the second message. Revoking sends a ty 91 body whose RevokedMeta names
			// its fingerprint. The row leaves the list, but the stored message is kept with its
			// type changed to 91.
			menu(list, 0, R.string.menu_revoke);
			MsgBodyRoot revoke = next(peer, 91);
			assertEquals(secondFp, RevokedMeta.fromJSON(revoke.getM()).getFpForMessage());
			assertTrue("the revoked message still shows", waitFor(() -> list.getAdapter().getCount() == 0));
			assertEquals(91, imc().getMessagesProvider().findMessageByFingerPrint(b.user_uid, secondFp).getMsgType());

			// Revoke from B's side: B sends a text, then a ty 91 body whose RevokedMeta carries
			// that text's fingerprint, and the row must leave A's list.
			peer.send(a.user_uid, 3, body("take this back", 0));
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
			String theirFp = message(list, 0).getFingerPrintOfProtocal();
			peer.send(a.user_uid, 3, body(new Gson().toJson(new RevokedMeta(theirFp, b.user_uid, "Bob", null, null)), 91));
			assertTrue("the friend's revoke did not take it away", waitFor(() -> list.getAdapter().getCount() == 0));
		}
	}

	@Test
	public void onlyOwnMessagesYoungerThanTwoMinutesCanBeRevoked() throws Exception {
		try (ImPeer peer = peer()) {
			FriendChattingActivity chat = openChat();
			ListView list = list(chat);
			// An own message dated 3 × 60 × 1000 = 180000 ms back, put straight into the provider
			// rather than sent, so that it is old.
			imc().getMessagesProvider().putMessage(chat, b.user_uid, new Message(a.user_uid, "Alice",
					System.currentTimeMillis() - 3 * 60 * 1000, "sent long ago", 0, 3, 1, unique("fp")));
			peer.send(a.user_uid, 3, body("from Bob", 0));
			sendText(chat, "just now");
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));

			// Rows are in the order added: 0 is the old own message, 1 is B's and 2 is A's fresh
			// one. Only row 2 offers revoke, because row 0 is past two minutes and row 1 is not
			// A's.
			assertFalse(menuItems(list, 0).contains(app().getString(R.string.menu_revoke)));
			assertFalse(menuItems(list, 1).contains(app().getString(R.string.menu_revoke)));
			assertTrue(menuItems(list, 2).contains(app().getString(R.string.menu_revoke)));
		}
	}

	@Test
	public void forwardGoesToChosenFriendsAndGroups() throws Exception {
		Store.Group g;
		// A owns group Walkers with B as a member; both are set under the store's lock before A
		// logs in.
		synchronized (store) {
			g = store.addGroup("Walkers", a.user_uid);
			store.addMember(g, b.user_uid);
		}
		// B and C are both connected, so C can receive the friend forward and B the group one.
		try (ImPeer bob = peer(); ImPeer carol = new ImPeer(c.user_uid, store.issueToken(c.user_uid))) {
			FriendChattingActivity chat = openChat();
			// Waits for the group list to reach A, since the group picker reads it.
			assertTrue(waitFor(() -> imc().getGroupsProvider().getGroupsListData(chat, false).getDataList().size() == 1));
			ListView list = list(chat);
			peer(bob, "worth passing on");
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));

			// A forward to a friend arrives at C as a ty 0 text whose sender field is A, not B.
			forward(chat, list, R.string.friend, "Carol");
			MsgBodyRoot toCarol = next(carol, 0);
			assertEquals("worth passing on", toCarol.getM());
			assertEquals(a.user_uid, toCarol.getF());

			forward(chat, list, R.string.team, "Walkers");
			JsonObject f = null;
			// Group forwards are read as raw frames. Up to 200 rounds each advance the main looper
			// 25 ms and read for 25 ms, until a typeu 45 frame reaches B.
			for (int i = 0; i < 200 && (f == null || f.get("typeu").getAsInt() != 45); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
				f = bob.next("data", 25);
			}
			assertTrue("the group did not get the forward", f != null && f.get("dc").getAsString().contains("worth passing on"));
		}
	}

	@Test
	public void collectedPictureIsSentFromTheCollectTabAndDeleted() throws Exception {
		try (ImPeer peer = peer()) {
			FriendChattingActivity chat = openChat();
			ListView list = list(chat);
			peer.send(a.user_uid, 3, body("holiday.jpg", 1));
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));

			// Collect saves the picture to the store's collects for A, with the file name as
			// msg_content, and shows it in the chat's rvCollect tab.
			menu(list, 0, R.string.menu_collect);
			assertTrue(waitFor(() -> collects().size() == 1));
			assertEquals("holiday.jpg", collects().get(0).msg_content);
			RecyclerView tab = chat.findViewById(R.id.rvCollect);
			assertTrue(waitFor(() -> tab.getAdapter().getItemCount() == 1));

			// layOut creates the tab's item view; tapping it sends the picture again as an
			// outgoing ty 1 message.
			layOut(tab);
			assertTrue(tab.getChildAt(0).performClick());
			MsgBodyRoot sent = next(peer, 1);
			assertEquals("holiday.jpg", sent.getM());
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
			assertTrue(message(list, 1).isOutgoing());

			// A long press on the item asks to delete it; confirming removes it from both the
			// store and the tab.
			tab.getChildAt(0).performLongClick();
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			assertTrue(waitFor(() -> collects().isEmpty()));
			assertTrue(waitFor(() -> tab.getAdapter().getItemCount() == 0));
		}
	}

	@Test
	public void failedPictureShowsItsIconAndResendsOnTap() throws Exception {
		FriendChattingActivity chat = openChat();
		ListView list = list(chat);
		// With the REST server stopped the picture's upload fails, leaving the message at send
		// status 2 with the failure icon showing.
		Servers.rest().stop();
		try {
			plus(chat, R.string.general_image_desc);
			// A null class accepts any start: the image entry asks for ACTION_GET_CONTENT,
			// answered here with a file Uri as the host's picker would.
			ShadowActivity.IntentForResult pick = forResult(chat, null);
			assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
			shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
			PreviewAndSendActivity preview = opened(PreviewAndSendActivity.class);
			// Function button 1 on the preview sends the picture.
			assertTrue(preview.getFunctionButton1().performClick());
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 1 && message(list, 0).getSendStatus() == 2));
			assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.mv_chat_send_faild).getVisibility());
		} finally {
			// Restarted in finally, so a failed assertion does not leave the servers stopped.
			restartServers();
		}
		// The steps below need A logged in to IM again after the restart, so the test waits until
		// the IM server sees A online.
		assertTrue("no new IM login", waitFor(() -> Servers.im().isOnline(a.user_uid)));
		try (ImPeer peer = peer()) {
			// Tapping the failure icon and confirming sends again. The resend appears as a second
			// row, which reaches send status 1 once uploaded under image/.
			assertTrue(row(list, 0).findViewById(R.id.mv_chat_send_faild).performClick());
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
			row(list, 1);
			MsgBodyRoot got = next(peer, 1);
			assertNotNull("the picture was not sent again", got);
			assertNotNull(Servers.rest().msgFiles.get("image/" + got.getM()));
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 2 && message(list, 1).getSendStatus() == 1));
		}
	}

	@Test
	public void chatInfoShowsMediaAndFilesClearsHistoryAndClosesTheChatWhenTheFriendGoes() throws Exception {
		try (ImPeer peer = peer()) {
			FriendChattingActivity chat = openChat();
			ListView list = list(chat);
			// B sends a picture (ty 1) and a file (ty 5), and a text without a fingerprint is put
			// in locally; the history pages are counted from these three rows.
			peer.send(a.user_uid, 3, body("beach.jpg", 1));
			peer.send(a.user_uid, 3, body(new Gson().toJson(new FileMeta("notes.pdf", "0123456789abcdef0123456789abcdef", 2048, null)), 5));
			imc().getMessagesProvider().putMessage(chat, b.user_uid, new Message(a.user_uid, "Alice", System.currentTimeMillis(), "no fingerprint", 0, 3, 1));
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));

			ChatInfoActivity info = openInfo(chat);
			click(info, R.id.chat_info_activity_mediaHistoryBtn);
			HistoryActivity history = opened(HistoryActivity.class);
			// layOut makes the ViewPager create its pages: page 0 lists media and page 1 files,
			// one each, so the text is counted in neither.
			ViewGroup pages = history.findViewById(R.id.vpMain);
			layOut(pages);
			assertEquals("media", 1, ((RecyclerView) pages.getChildAt(0)).getAdapter().getItemCount());
			assertEquals("files", 1, ((RecyclerView) pages.getChildAt(1)).getAdapter().getItemCount());

			// Clearing history empties the list and removes B's rows from ChatHistoryTable;
			// queryBefore with Long.MAX_VALUE covers every time.
			click(info, R.id.chat_info_activity_clearHistoryBtn);
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 0));
			assertTrue("rows stay on the device", ChatHistoryTable.getInstance(app()).queryBefore(0, b.user_uid, Long.MAX_VALUE, 100).isEmpty());

			// B deletes A on its own thread, which is joined before waiting; the open info screen
			// then finishes with RESULT_FRIEND_DELETED.
			Thread delete = new Thread(() -> HttpRestHelper.submitDeleteFriendToServer(b.user_uid, a.user_uid));
			delete.start();
			delete.join();
			assertTrue(waitFor(info::isFinishing));
			assertEquals(ChatInfoActivity.RESULT_FRIEND_DELETED, shadowOf(info).getResultCode());
			// Handing that result back through infoRequest makes the chat finish too.
			passResult(info, infoRequest, chat);
			assertTrue("the chat stays open", chat.isFinishing());
		}
	}

	@Test
	public void chatOpenedFromASearchResultJumpsToAndMarksThatMessage() throws Exception {
		try (ImPeer peer = peer()) {
			FriendChattingActivity chat = openChat();
			ListView list = list(chat);
			for (int i = 0; i < 40; i++)
				peer.send(a.user_uid, 3, body(i == 3 ? "the needle here" : "hay " + i, 0));
			// Forty texts from B arrive; row 3 holds the needle, whose fingerprint the jump is
			// checked against.
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 40));
			String needleFp = message(list, 3).getFingerPrintOfProtocal();

			ChatInfoActivity info = openInfo(chat);
			click(info, R.id.chat_info_activity_searchHistoryBtn);
			SearchMsgsDetailActivity search = opened(SearchMsgsDetailActivity.class);
			((SearchInputView) search.findViewById(R.id.search_input_toolbar_search_input_view)).setKeyword("needle");
			// Setting the keyword starts the search, and exactly one hit is expected.
			RecyclerView results = search.findViewById(R.id.search_impl_fragment_listView);
			assertTrue(waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1));
			layOut(results);
			// The tap on the result puts the screen in touch mode, as on a device.
			Object thread = RuntimeEnvironment.getActivityThread();
			((Instrumentation) thread.getClass().getMethod("getInstrumentation").invoke(thread)).setInTouchMode(true);
			// Tapping the hit starts a new chat with B; that chat is only created at first.
			assertTrue(results.getChildAt(0).performClick());

			ActivityController<FriendChattingActivity> found =
					Robolectric.buildActivity(FriendChattingActivity.class, started(FriendChattingActivity.class)).create();
			// The message is already marked to highlight once before the chat starts. After start,
			// resume and idle, the list is scrolled to row 3 and the mark is used up.
			Message needle = imc().getMessagesProvider().findMessageByFingerPrint(b.user_uid, needleFp);
			assertTrue("not marked", needle.isHighlightOnce());
			found.start().postCreate(null).resume().visible();
			ListView foundList = list(found.get());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("not scrolled to the message", 3, foundList.getFirstVisiblePosition());
			assertFalse("the mark was not shown", needle.isHighlightOnce());
		}
	}

	// ------------------------------------------------------------------------------------------ helpers

	private ImPeer peer() throws IOException {
		// B's IM connection, with a token the store issues; once try-with-resources closes it, B
		// is offline.
		return new ImPeer(b.user_uid, store.issueToken(b.user_uid));
	}

	private void peer(ImPeer bob, String text) throws IOException {
		// A text from B: a typeu 3 frame carrying a ty 0 body addressed to A.
		bob.send(a.user_uid, 3, body(text, 0));
	}

	private String body(String content, int ty) {
		// A chat body from B to A with the given content and ty, as JSON for a typeu 3 frame.
		return new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(b.user_uid, a.user_uid, content, ty));
	}

	private static IMClientManager imc() {
		return MyApplication.getInstance2().getIMClientManager();
	}

	private List<Store.Collect> collects() {
		// A's entries are copied under the store's lock into a new list the caller can read
		// without holding it.
		synchronized (store) {
			List<Store.Collect> mine = new ArrayList<>();
			for (Store.Collect x : store.collects)
				if (x.user_uid.equals(a.user_uid))
					mine.add(x);
			return mine;
		}
	}

	/** A logs in and opens the chat with B once B and C are in A's roster. */
	private FriendChattingActivity openChat() throws InterruptedException {
		logIn(a);
		return Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(app(), b.user_uid)).setup().get();
	}

	private ChatInfoActivity openInfo(FriendChattingActivity chat) throws InterruptedException {
		// The info button starts ChatInfoActivity for a result with request code 1015; its Intent
		// is kept in infoRequest.
		click(chat, R.id.chatting_list_view_seeMoreBtn);
		ShadowActivity.IntentForResult started = forResult(chat, ChatInfoActivity.class);
		assertEquals(1015, started.requestCode);
		infoRequest = started.intent;
		return Robolectric.buildActivity(ChatInfoActivity.class, started.intent).setup().get();
	}

	private static void sendText(FriendChattingActivity chat, String text) {
		// Types into the message box and taps send.
		type(chat, R.id.chatting_list_view_msgEdit, text);
		click(chat, R.id.chatting_list_view_sendBtn);
	}

	/** Opens the "+" panel and taps the function labelled label. */
	static void plus(Activity chat, int label) {
		((EditText) chat.findViewById(R.id.chatting_list_view_msgEdit)).setText("");
		// Entries are matched by the adapter item's text rather than by a built view.
		click(chat, R.id.chatting_list_view_plusBtn);
		ViewGroup panel = chat.findViewById(R.id.chatting_list_view_bottomContentFL);
		SimpleGridView grid = (SimpleGridView) panel.getChildAt(0);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (app().getString(label).equals(((SimpleGridView.DefaultElementDTO) grid.getAdapter().getItem(i)).getText())) {
				grid.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no " + app().getString(label) + " in the panel");
	}

	/** What activity next starts for a result: the screen of cls (others are skipped), or with cls null anything. */
	static ShadowActivity.IntentForResult forResult(Activity activity, Class<?> cls) throws InterruptedException {
		// A one-element array, so the lambda can set the match.
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		waitFor(() -> {
			// Every queued start-for-result up to the match is taken off the queue, so skipped
			// entries are lost to later calls. A null cls matches the first start; otherwise the
			// component class name must equal cls. waitFor retries until one matches or it gives
			// up.
			for (ShadowActivity.IntentForResult x; r[0] == null && (x = shadowOf(activity).getNextStartedActivityForResult()) != null; )
				if (cls == null || x.intent.getComponent() != null && cls.getName().equals(x.intent.getComponent().getClassName()))
					r[0] = x;
			return r[0] != null;
		});
		assertNotNull("nothing started for a result", r[0]);
		return r[0];
	}

	/** Waits for the app to start cls (other starts are skipped) and shows it with its Intent. */
	static <T extends Activity> T opened(Class<T> cls) throws InterruptedException {
		return Robolectric.buildActivity(cls, started(cls)).setup().get();
	}

	/** The Intent the app starts cls with (other starts are skipped), waited for. */
	static Intent started(Class<? extends Activity> cls) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> {
			// The same draining as forResult, on the application's queue of plain starts;
			// non-matching starts are dropped.
			for (Intent x; next[0] == null && (x = shadowOf(app()).getNextStartedActivity()) != null; )
				if (x.getComponent() != null && cls.getName().equals(x.getComponent().getClassName()))
					next[0] = x;
			return next[0] != null;
		});
		assertNotNull(cls.getSimpleName() + " did not open", next[0]);
		return next[0];
	}

	/** Long-presses row i and returns the texts of the menu that pops up. */
	private static List<String> menuItems(ListView list, int i) {
		// Calls the list's long-click listener directly with a freshly built row view, as a long
		// press would.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), i, i));
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) popup.getContentView();
		List<String> texts = new ArrayList<>();
		for (int k = 0; k < items.getChildCount(); k++)
			texts.add(String.valueOf(((TextView) items.getChildAt(k)).getText()));
		// Dismissed, so the popup does not stay showing into the next step.
		popup.dismiss();
		return texts;
	}

	/** Long-presses row i and taps the menu item labelled label. */
	private static void menu(ListView list, int i, int label) {
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), i, i));
		// The menu is the latest popup window, and its children are the items as TextViews.
		ViewGroup items = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
		for (int k = 0; k < items.getChildCount(); k++) {
			if (app().getString(label).equals(String.valueOf(((TextView) items.getChildAt(k)).getText()))) {
				assertTrue(items.getChildAt(k).performClick());
				return;
			}
		}
		throw new AssertionError("no " + app().getString(label) + " in the menu");
	}

	/** Forwards row 0 through the menu to the one friend or group (kind: R.string.friend / R.string.team) called name. */
	private static void forward(FriendChattingActivity chat, ListView list, int kind, String name) throws InterruptedException {
		// Forward is the menu_resend item; it opens a dialog listing the kinds of target.
		menu(list, 0, R.string.menu_resend);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView kinds = choice.getListView();
		// Only two kinds are expected: if item 0 is not kind, item 1 is taken. For example, kind
		// team with item 0 reading friend gives k = 1.
		int k = app().getString(kind).equals(String.valueOf(kinds.getAdapter().getItem(0))) ? 0 : 1;
		kinds.performItemClick(null, k, k);
		ShadowActivity.IntentForResult started = forResult(chat, MultiChoiceActivity.class);
		MultiChoiceActivity picker = Robolectric.buildActivity(MultiChoiceActivity.class, started.intent).setup().get();
		RecyclerView rows = picker.findViewById(R.id.rvMain);
		// layOut creates the picker's rows; the matching row is ticked through its content view.
		layOut(rows);
		boolean found = false;
		for (int r = 0; r < rows.getChildCount(); r++) {
			TextView nameView = rows.getChildAt(r).findViewById(R.id.groupchat_groupmember_list_item_nameView);
			if (name.equals(String.valueOf(nameView.getText()))) {
				rows.getChildAt(r).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
				found = true;
				break;
			}
		}
		assertTrue("no row for " + name, found);
		// btnOk ends the picker, and its result goes back to the chat, which sends the forward.
		click(picker, R.id.btnOk);
		passResult(picker, started.intent, chat);
	}

	/** The next chat message of type ty the peer gets within about 10 s (others skipped), or null; the main looper runs meanwhile. */
	private static MsgBodyRoot next(ImPeer peer, int ty) throws IOException {
		// Each round advances the main looper 25 ms so the app can send, then reads for 25 ms.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			JsonObject f = peer.next("data", 25);
			// Frames whose from is "0" are skipped, as are bodies that do not parse.
			MsgBodyRoot body = f == null || "0".equals(f.get("from").getAsString()) ? null : MsgBodyRoot.parseFromSender(f.get("dc").getAsString());
			if (body != null && body.getTy() == ty)
				return body;
			// A round that got a frame is not counted, so only empty rounds use up the 200; a
			// steady stream of other frames keeps it waiting.
			if (f != null)
				i--;
		}
		return null;
	}

	/** A small picture file, as the host's picker would hand over. */
	static File picture() throws IOException {
		// A unique name in the cache dir keeps files from different calls apart.
		File f = new File(app().getCacheDir(), unique("pic") + ".png");
		// A 40×30 bitmap filled with one colour and written as PNG; the quality of 100 has no
		// effect on lossless PNG.
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	static void layOut(View v) {
		// Exact 1080×1920 specs give RecyclerViews and ViewPagers a size, so they create child
		// views that tests can click.
		v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 1080, 1920);
	}

	private static ListView list(Activity chat) {
		return chat.findViewById(R.id.chatting_list_view_listView);
	}

	private static Message message(ListView list, int i) {
		return (Message) list.getAdapter().getItem(i);
	}

	private static View row(ListView list, int i) {
		// A new view built by the adapter, not the one on screen; clicks on it go to whatever
		// listeners the adapter attached.
		return list.getAdapter().getView(i, null, list);
	}

	private static String rowText(ListView list, int i) {
		return String.valueOf(((TextView) row(list, i).findViewById(R.id.mv_chatcontent)).getText());
	}

	@Test
	public void chatInfoShowsTheNewRemarkWhenItIsBackInFront() throws Exception {
		FriendChattingActivity chat = openChat();
		click(chat, R.id.chatting_list_view_seeMoreBtn);
		// The info screen is kept as a controller, so it can later be stopped and brought back.
		ActivityController<ChatInfoActivity> info = Robolectric.buildActivity(ChatInfoActivity.class, forResult(chat, ChatInfoActivity.class).intent).setup();
		assertEquals("Bob", TestSupport.text(info.get(), R.id.chat_info_activity_nameView));

		// Opening the friend's profile covers the info screen, so it is paused and stopped as on a
		// device.
		click(info.get(), R.id.chat_info_activity_friendLL);
		info.pause().stop();
		FriendInfoActivity profile = opened(FriendInfoActivity.class);
		click(profile, R.id.sns_friend_list_form_item_setRemarkBtn);
		Intent toEdit = forResult(profile, FriendRemarkEditActivity.class).intent;
		FriendRemarkEditActivity edit = Robolectric.buildActivity(FriendRemarkEditActivity.class, toEdit).setup().get();
		// The remark is saved on the edit screen, and its result is not passed on, so only the
		// info screen's own reload can show it.
		type(edit, R.id.friend_remark_edit_activity_remarkView, "Uncle Bob");
		click(edit, R.id.friend_remark_edit_activity_saveBtn);
		assertTrue(waitFor(edit::isFinishing));

		// Bringing the info screen back to the front must show the new remark.
		info.restart().start().resume();
		assertEquals("Uncle Bob", TestSupport.text(info.get(), R.id.chat_info_activity_nameView));
	}
}
