/*
 * Drives Alice's friends screens end to end under Robolectric against the Store: the roster,
 * finding an account, sending, accepting and refusing friend requests, remarks, deleting a friend,
 * and viewing photos and voice intros. Each test seeds Store state, changing it under the Store's
 * lock, and logs Alice in through TestSupport. It then clicks through real activities. Bob is
 * either only data in the Store or a live ImPeer, whose frames the test reads and sends to play
 * the other side. Results arrive asynchronously, so assertions poll with waitFor.
 */
package com.renvovan.rainbowchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovan.rainbowchat.TestSupport.ImPeer;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.logic.profile.photo.PhotosViewActivity;
import com.renvovan.rainbowchat.logic.profile.photo.UploadPhotoHelper;
import com.renvovan.rainbowchat.logic.profile.voice.PVoiceViewActivity;
import com.renvovan.rainbowchat.logic.profile.voice.UploadPVoiceHelper;
import com.renvovan.rainbowchat.logic.sns_friend.FindFriendActivity;
import com.renvovan.rainbowchat.logic.sns_friend.FriendInfoActivity;
import com.renvovan.rainbowchat.logic.sns_friend.FriendRemarkEditActivity;
import com.renvovan.rainbowchat.logic.sns_friend.VerificationRemindersActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.android.widget.ImageViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.UUID;

import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.clickDialog;
import static com.renvovan.rainbowchat.TestSupport.dialogMessage;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.passResult;
import static com.renvovan.rainbowchat.TestSupport.tab;
import static com.renvovan.rainbowchat.TestSupport.text;
import static com.renvovan.rainbowchat.TestSupport.type;
import static com.renvovan.rainbowchat.TestSupport.user;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends TestSupport.AppTest {
	private final Store store = Store.get();
	/**
	 * The user every test logs in as.
	 */
	private Store.User a;
	/**
	 * The other side: a friend, a searched account or a live ImPeer, depending on the test.
	 */
	private Store.User b;

	/**
	 * Users are created fresh for each test but not linked, so tests that need Bob in Alice's
	 * roster call befriend themselves.
	 */
	@Before
	public void setUp() {
		a = user("Alice");
		b = user("Bob");
	}

	@Test
	public void theContactsTabShowsTheRosterWithRemarksAndOnlineStateLiveAndATapOpensTheProfile() throws Exception {
		// Bob is befriended with the remark Bobby and starts offline, so his row must show the
		// remark and the offline text.
		befriend("Bobby");
		MainActivity main = logInA();
		RecyclerView list = contactsTab(main);
		assertTrue(waitFor(() -> list.getChildCount() == 1));
		assertEquals("Bobby", rowText(list, R.id.contact_friend_list_item_nameView));
		assertEquals(app().getString(R.string.general_offline), rowText(list, R.id.contact_friend_list_item_statusView));

		// Connecting an ImPeer as Bob with a token the Store issues must turn his row online
		// without reopening the tab.
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			String online = app().getString(R.string.contact_friend_list_online);
			assertTrue(waitFor(() -> online.equals(rowText(list, R.id.contact_friend_list_item_statusView))));
		}
		// This runs after the try block has closed the peer, so the offline text here comes from
		// Bob's disconnect.
		assertTrue(waitFor(() -> app().getString(R.string.general_offline).equals(rowText(list, R.id.contact_friend_list_item_statusView))));

		// Tapping the row opens the profile, and its nickname view shows the remark rather than
		// Bob's own name.
		assertTrue(list.getChildAt(0).performClick());
		FriendInfoActivity profile = opened(FriendInfoActivity.class);
		assertEquals("Bobby", text(profile, R.id.sns_friend_info_form_nickNameView));
	}

	@Test
	public void aUserFoundByAccountShowsTheProfileAndAnUnknownAccountIsToldSo() throws Exception {
		// The three avatar bytes set here are compared later with what the image viewer's URL
		// returns.
		synchronized (store) {
			b.whatsUp = "Out fishing";
			b.userAvatarFileName = "b.jpg";
			store.avatars.put(b.user_uid, new byte[]{1, 2, 3});
		}
		MainActivity main = logInA();
		// Item 0 of the contacts tab's title-bar menu opens FindFriendActivity.
		tapAddMenu(main, 0);
		FindFriendActivity find = opened(FindFriendActivity.class);

		// The random suffix keeps this account out of the Store, and the toast only has to mention
		// the typed text.
		type(find, R.id.find_friend_activity_accountView, "nobody" + UUID.randomUUID());
		click(find, R.id.find_friend_activity_searchBtn);
		assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("nobody")));

		// Upper-casing Bob's mail checks that the search still finds the account, and the profile
		// then shows the mail as stored.
		type(find, R.id.find_friend_activity_accountView, b.user_mail.toUpperCase());
		click(find, R.id.find_friend_activity_searchBtn);
		FriendInfoActivity profile = opened(FriendInfoActivity.class);
		assertEquals("Bob", text(profile, R.id.sns_friend_info_form_nickNameView));
		assertEquals(b.user_mail, text(profile, R.id.sns_friend_info_form_uidView));
		assertEquals(b.register_time, text(profile, R.id.sns_friend_info_form_registerTimeView));
		assertEquals("Out fishing", text(profile, R.id.sns_friend_list_form_item_whatsupView));
		// Bob is not Alice's friend here, so both the guest flag and the add button must be
		// visible.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.sns_friend_info_form_guestFlagView).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.sns_friend_info_form_addFriendBtn).getVisibility());

		// Tapping the avatar starts ImageViewActivity with a URL extra, and download fetches it to
		// check the avatar bytes came through.
		click(profile, R.id.sns_friend_info_form_friendAdavarImageView);
		Intent full = nextStarted();
		assertEquals(ImageViewActivity.class.getName(), full.getComponent().getClassName());
		assertArrayEquals(new byte[]{1, 2, 3}, download(full.getStringExtra(ImageViewActivity.EXTRA_IMAGE_DATA_SRC)));
	}

	@Test
	public void aFriendRequestSentWithAGreetingAndAcceptedPutsTheNewFriendInBothRosters() throws Exception {
		// Bob stays connected for the whole test, so the request reaches him live and he can
		// answer it.
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			MainActivity main = logInA();
			FriendInfoActivity profile = profileOf(main, b);
			sendRequest(profile, "Hi Bob, Alice here");
			// nextData reads Bob's frames until one has typeu 7; its dc field is itself JSON text,
			// hence the second parse to reach the requester's uid and the greeting.
			JsonObject req = JsonParser.parseString(nextData(peer, 7).get("dc").getAsString()).getAsJsonObject();
			assertEquals(a.user_uid, req.get("user_uid").getAsString());
			assertEquals("Hi Bob, Alice here", req.get("desc").getAsString());
			// After a successful request the profile finishes itself and shows the success toast.
			assertTrue(waitFor(profile::isFinishing));
			assertEquals(app().getString(R.string.sns_friend_info_form_request_success), ShadowToast.getTextOfLatestToast());

			// Bob's reply names himself as localUserUid and Alice as friendUserUid. The app must
			// then add Bob to its roster, and the Store must list Alice among Bob's friends.
			peer.send("0", 8, "{\"localUserUid\":\"" + b.user_uid + "\",\"friendUserUid\":\"" + a.user_uid + "\"}");
			assertTrue(waitFor(() -> imc().getFriendsListProvider().isUserInRoster2(b.user_uid)));
			assertTrue(store.friendsOf(b.user_uid).contains(a.user_uid));
			RecyclerView list = contactsTab(main);
			assertTrue(waitFor(() -> list.getChildCount() == 1));
			assertEquals("Bob", rowText(list, R.id.contact_friend_list_item_nameView));
		}
	}

	@Test
	public void aRequestArrivingLiveShowsInTheRequestsScreenAndAcceptingMakesFriendsOnBothSides() throws Exception {
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			MainActivity main = logInA();
			// Bob sends the request while Alice is online, and the request provider's unread count
			// reaching 1 shows it arrived.
			peer.send("0", 5, "{\"friendUserUid\":\"" + a.user_uid + "\",\"desc\":\"Hello from Bob\"}");
			assertTrue(waitFor(() -> imc().getFriendsReqProvider().getUnreadCount() == 1));

			VerificationRemindersActivity reqs = openRequests(main);
			RecyclerView list = reqs.findViewById(R.id.verification_reminders_activity_listView);
			assertTrue(waitFor(() -> list.getChildCount() == 1));
			View row = list.getChildAt(0);
			assertEquals("Bob", ((TextView) row.findViewById(R.id.verification_reminders_item_nameView)).getText().toString());
			assertEquals("Hello from Bob", ((TextView) row.findViewById(R.id.verification_reminders_item_contentView)).getText().toString());
			assertEquals(View.VISIBLE, row.findViewById(R.id.verification_reminders_item_newView).getVisibility());
			// Showing the list marks the request read, so the count drops to 0 even though the row
			// still shows its new badge.
			assertEquals("read once shown", 0, imc().getFriendsReqProvider().getUnreadCount());

			// Accepting sends Bob a typeu 10 frame naming Alice, puts Bob in her roster and
			// removes the row from the list.
			assertTrue(row.findViewById(R.id.verification_reminders_item_acceptBtn).performClick());
			JsonObject friend = JsonParser.parseString(nextData(peer, 10).get("dc").getAsString()).getAsJsonObject();
			assertEquals(a.user_uid, friend.get("user_uid").getAsString());
			assertTrue(waitFor(() -> imc().getFriendsListProvider().isUserInRoster2(b.user_uid)));
			assertTrue(waitFor(() -> list.getChildCount() == 0));
		}
	}

	@Test
	public void aRequestSentWhileOfflineArrivesAfterLoginAndRefusingTellsTheRequester() throws Exception {
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			// The request goes out before Alice logs in, so it has to reach her at login, where it
			// shows as the main-list entry looked up with 1 and null.
			peer.send("0", 5, "{\"friendUserUid\":\"" + a.user_uid + "\",\"desc\":\"Add me\"}");
			MainActivity main = logInA();
			assertTrue(waitFor(() -> imc().getAlarmsProvider().getAlarmIndex(1, null) >= 0));

			VerificationRemindersActivity reqs = openRequests(main);
			RecyclerView list = reqs.findViewById(R.id.verification_reminders_activity_listView);
			assertTrue(waitFor(() -> list.getChildCount() == 1));
			// Refusing sends Bob a typeu 12 frame naming Alice. It leaves the two unfriended and
			// leaves the Store with no request addressed to Alice.
			assertTrue(list.getChildAt(0).findViewById(R.id.verification_reminders_item_refuseBtn).performClick());
			JsonObject refuser = JsonParser.parseString(nextData(peer, 12).get("dc").getAsString()).getAsJsonObject();
			assertEquals(a.user_uid, refuser.get("user_uid").getAsString());
			assertFalse(store.friendsOf(a.user_uid).contains(b.user_uid));
			synchronized (store) {
				assertTrue(store.friendRequests.stream().noneMatch(r -> r.to.equals(a.user_uid)));
			}
		}
	}

	@Test
	public void aNewRemarkMobileAndDescriptionShowInTheProfileTheRosterAndTheChatTitle() throws Exception {
		// An empty remark leaves nothing to override Bob's name until the edit below sets one.
		befriend("");
		MainActivity main = logInA();
		RecyclerView list = contactsTab(main);
		assertTrue(waitFor(() -> list.getChildCount() == 1));
		// The chat screen is built before the edit, so the test checks that an already open chat
		// picks up the new remark in its title.
		FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(app(), b.user_uid)).setup().get();
		FriendInfoActivity profile = profileOf(main, b);

		click(profile, R.id.sns_friend_list_form_item_setRemarkBtn);
		// The remark button starts FriendRemarkEditActivity for a result. The test builds it from
		// the captured intent and hands its result back with passResult, because Robolectric does
		// not run that round trip itself.
		Intent toEdit = shadowOf(profile).getNextStartedActivityForResult().intent;
		FriendRemarkEditActivity edit = Robolectric.buildActivity(FriendRemarkEditActivity.class, toEdit).setup().get();
		type(edit, R.id.friend_remark_edit_activity_remarkView, "Bobby");
		type(edit, R.id.friend_remark_edit_activity_mobileNumView, "555 0101");
		type(edit, R.id.friend_remark_edit_activity_moreDescView, "From the club");
		click(edit, R.id.friend_remark_edit_activity_saveBtn);
		assertTrue(waitFor(edit::isFinishing));
		passResult(edit, toEdit, profile);

		// The Store keeps the notes on Alice's entry for Bob; joining the three fields checks that
		// all of them were saved in one assertion.
		Store.Friend notes = store.friends.get(a.user_uid).get(b.user_uid);
		assertEquals("Bobby|555 0101|From the club", notes.remark + "|" + notes.mobileNum + "|" + notes.moreDesc);
		assertEquals("Bobby", text(profile, R.id.sns_friend_info_form_nickNameView));
		assertEquals("555 0101", text(profile, R.id.sns_friend_list_form_item_mobileNum_text));
		assertEquals("From the club", text(profile, R.id.sns_friend_list_form_item_update_moreDesc_text));
		assertTrue(waitFor(() -> "Bobby".equals(rowText(list, R.id.contact_friend_list_item_nameView))));
		assertTrue(waitFor(() -> "Bobby".equals(text(chat, R.id.chatting_list_view_nickNameView))));
	}

	@Test
	public void deletingAFriendEmptiesBothRostersDropsTheConversationAndShowsTheMainScreen() throws Exception {
		befriend("");
		synchronized (store) {
			// An offline message from Bob gives Alice a conversation with him at login, which the
			// delete must then remove.
			store.offlineMessages.add(new Store.ChatMsg(b.user_uid, a.user_uid, 0, "Hi", System.currentTimeMillis(), UUID.randomUUID().toString()));
		}
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			MainActivity main = logInA();
			// The entry looked up with 4 and Bob's uid appears once the message is delivered, and
			// the same lookup must return -1 after the delete.
			assertTrue(waitFor(() -> imc().getAlarmsProvider().getAlarmIndex(4, b.user_uid) >= 0));
			FriendInfoActivity profile = profileOf(main, b);
			deleteFromMenu(profile);

			assertTrue(waitFor(() -> !imc().getFriendsListProvider().isUserInRoster2(b.user_uid)));
			assertTrue(store.friendsOf(a.user_uid).isEmpty() && store.friendsOf(b.user_uid).isEmpty());
			// Bob, still connected, must get a typeu 53 frame; nextData only returns frames of the
			// asked typeu, so the equality restates the match.
			assertEquals(53, nextData(peer, 53).get("typeu").getAsInt());
			assertEquals(-1, imc().getAlarmsProvider().getAlarmIndex(4, b.user_uid));
			// The last activity the delete starts carries the action made of the package name plus
			// ".main".
			assertEquals(app().getPackageName() + ".main", nextStarted().getAction());
		}
	}

	@Test
	public void theProfileShowsThePhotosAndVoiceIntrosAndTheirScreensOpenEach() throws Exception {
		befriend("");
		synchronized (store) {
			// th_p1.jpg gets different bytes from p1.jpg, so each download shows which of the two
			// files a URL fetched.
			store.photos.put(b.user_uid, List.of("p1.jpg", "p2.jpg"));
			store.pvoices.put(b.user_uid, List.of("v1.amr"));
			store.profileFiles.put("p1.jpg", new byte[]{7, 7});
			store.profileFiles.put("th_p1.jpg", new byte[]{7});
			store.profileFiles.put("v1.amr", new byte[]{9, 9, 9});
		}
		MainActivity main = logInA();
		FriendInfoActivity profile = profileOf(main, b);
		// The counts fill in asynchronously; the second preview becomes visible once two photos
		// are known.
		assertTrue(waitFor(() -> "2".equals(text(profile, R.id.sns_friend_list_form_item_photos_count))));
		assertEquals("1", text(profile, R.id.sns_friend_list_form_item_pvoices_count));
		assertTrue(waitFor(() -> profile.findViewById(R.id.sns_friend_list_form_item_photos_preview2View).getVisibility() == View.VISIBLE));
		assertArrayEquals(new byte[]{7}, download(UploadPhotoHelper.getPhotoDownloadURL(app(), "th_p1.jpg")));

		click(profile, R.id.sns_friend_list_form_item_photos_LL);
		PhotosViewActivity photos = opened(PhotosViewActivity.class);
		GridView grid = photos.findViewById(R.id.profile_photos_view_gridView);
		assertTrue(waitFor(() -> grid.getAdapter().getCount() == 2));
		// The first grid cell starts ImageViewActivity, and its URL must yield p1.jpg's bytes {7,
		// 7}, not the single byte of th_p1.jpg.
		assertTrue(grid.performItemClick(null, 0, 0));
		Intent full = nextStarted();
		assertEquals(ImageViewActivity.class.getName(), full.getComponent().getClassName());
		assertArrayEquals(new byte[]{7, 7}, download(full.getStringExtra(ImageViewActivity.EXTRA_IMAGE_DATA_SRC)));

		click(profile, R.id.sns_friend_list_form_item_profilevoices_LL);
		PVoiceViewActivity voices = opened(PVoiceViewActivity.class);
		ListView vlist = voices.findViewById(R.id.profile_pvoice_view_listView);
		assertTrue(waitFor(() -> vlist.getAdapter().getCount() == 1));
		// The voice list is only counted, and the file is fetched straight from the URL
		// UploadPVoiceHelper builds for v1.amr.
		assertArrayEquals(new byte[]{9, 9, 9}, download(UploadPVoiceHelper.getPVoiceDownloadURL(app(), "v1.amr")));
	}

	// ----------------------------------------------------------------------------------- rules

	@Test
	public void addingYourselfAFriendOrPastTheLimitIsRefusedBeforeTheServerIsAsked() throws Exception {
		// Carol is made and Alice's maxFriend set to "1" under the lock; once Bob is befriended,
		// Alice is at her limit.
		Store.User c;
		synchronized (store) {
			c = user("Carol");
			a.maxFriend = "1";
		}
		befriend("");
		MainActivity main = logInA();

		// On Alice's own profile, tapping add must only toast the self tip.
		FriendInfoActivity self = profileOf(main, a);
		click(self, R.id.sns_friend_info_form_addFriendBtn);
		assertEquals(app().getString(R.string.sns_friend_info_form_tempchat_self_tip), ShadowToast.getTextOfLatestToast());

		// Calling sendAddFriendRequest directly for Bob, already a friend, must toast the
		// has-friend text with his name formatted in.
		FriendInfoActivity.sendAddFriendRequest(main, b.user_uid, "Bob", 0, "again");
		assertEquals(MessageFormat.format(app().getString(R.string.sns_friend_info_form_has_friend_tip), "Bob"), ShadowToast.getTextOfLatestToast());

		FriendInfoActivity carol = profileOf(main, c);
		sendRequest(carol, "Hi");
		// Past the limit a dialog shows the limit, 1, formatted into its message. settle then lets
		// queued work run, so the Store check below can show that no request from Alice went out.
		assertEquals(MessageFormat.format(app().getString(R.string.sns_friend_info_form_info_more_than_one_hint_msg), 1), dialogMessage());
		TestSupport.settle();
		synchronized (store) {
			assertTrue(store.friendRequests.stream().noneMatch(r -> r.from.equals(a.user_uid)));
		}
	}

	/** A profile opened with no user warns instead of failing; one opened with nobody logged in sends the request, which the server refuses. */
	@Test
	public void aProfileWithoutAUserWarnsAndARequestWithoutALocalUserIsLeftToTheServer() throws Exception {
		Robolectric.buildActivity(FriendInfoActivity.class).setup();
		assertTrue("no warning", ShadowDialog.getLatestDialog().isShowing());

		// rosterJson(b, null) gives Bob's record in the login reply format, which
		// parseLoginFromServer turns into what createFriendInfoIntent takes. No one is logged in
		// here.
		FriendInfoActivity profile = Robolectric.buildActivity(FriendInfoActivity.class, IntentFactory.createFriendInfoIntent(app(),
				HttpRestHelper.parseLoginFromServer(store.rosterJson(b, null).toString()))).setup().get();
		sendRequest(profile, "Hi");
		assertTrue(waitFor(profile::isFinishing));
		assertEquals(app().getString(R.string.e_10001), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDeleteTheServerRefusesIsShownAndKeepsTheFriend() throws Exception {
		befriend("");
		MainActivity main = logInA();
		FriendInfoActivity profile = profileOf(main, b);
		synchronized (store) {
			// The delete switch is turned off only after the profile has opened. The refusal toast
			// must then carry Bob's name and the server's reason, and Bob stays in both the app
			// roster and the Store.
			store.settings.del_friend_state = 0;
		}
		deleteFromMenu(profile);
		String refused = MessageFormat.format(app().getString(R.string.roster_list_delete_return_failure), "Bob", "deleting friends is turned off");
		assertTrue(waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(imc().getFriendsListProvider().isUserInRoster2(b.user_uid));
		assertTrue(store.friendsOf(a.user_uid).contains(b.user_uid));
	}

	// --------------------------------------------------------------------------------- helpers

	private void befriend(String remark) {
		// The remark is set only on Alice's entry for Bob, the one her screens read.
		synchronized (store) {
			store.makeFriends(a.user_uid, b.user_uid);
			store.friends.get(a.user_uid).get(b.user_uid).remark = remark;
		}
	}

	private MainActivity logInA() throws InterruptedException {
		return (MainActivity) logIn(a);
	}

	/**
	 * The app's IM client; its providers hold the roster, the friend requests and the main list's
	 * entries that the tests poll.
	 */
	private static IMClientManager imc() {
		return MyApplication.getInstance2().getIMClientManager();
	}

	/** Switches to the contacts tab and returns its list. */
	private static RecyclerView contactsTab(MainActivity main) {
		tab(main, R.string.main_tab_friends);
		RecyclerView list = main.findViewById(R.id.contact_friend_list_listView);
		assertNotNull("no contacts tab", list);
		return list;
	}

	/** Taps item i of the contacts tab's title-bar menu. */
	static void tapAddMenu(MainActivity main, int i) {
		// The tab is opened first so the title bar's button is the contacts menu. Clearing the
		// started-activity queue leaves only what this tap starts.
		contactsTab(main);
		shadowOf(app()).clearNextStartedActivities();
		assertTrue(main.getCustomeTitleBar().getRightGeneralButton().performClick());
		PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
		// The popup's content is treated as a ViewGroup whose i-th child is the i-th menu item.
		assertTrue(((ViewGroup) menu.getContentView()).getChildAt(i).performClick());
	}

	private static String rowText(RecyclerView list, int id) {
		// Reads only the first row; each test that calls it first waits for the list to hold
		// exactly one row.
		return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
	}

	private static FriendInfoActivity profileOf(Activity from, Store.User u) throws InterruptedException {
		// Clearing the queue first means opened picks up the profile this call starts, not an
		// earlier activity.
		shadowOf(app()).clearNextStartedActivities();
		QueryFriendInfo.gotoWatchUserInfo(from, u.user_uid, null);
		return opened(FriendInfoActivity.class);
	}

	/** Taps "add friend" on the profile and sends the greeting from its dialog. */
	private static void sendRequest(FriendInfoActivity profile, String greeting) throws InterruptedException {
		// The add button shows a dialog with a greeting field. The greeting is typed there, the
		// positive button sends it, and settle lets the request go out.
		click(profile, R.id.sns_friend_info_form_addFriendBtn);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.sns_friend_request_send_form_editSaySomthing)).setText(greeting);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		TestSupport.settle();
	}

	private static void deleteFromMenu(FriendInfoActivity profile) {
		// The delete item sits in the title bar's popup. The queue is cleared before confirming so
		// that a caller can read the intent the delete starts with nextStarted.
		assertTrue(profile.getCustomeTitleBar().getRightGeneralButton().performClick());
		View menu = shadowOf(app()).getLatestPopupWindow().getContentView();
		assertTrue(menu.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete).performClick());
		shadowOf(app()).clearNextStartedActivities();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps the friend-requests conversation in the main screen's list. */
	private static VerificationRemindersActivity openRequests(MainActivity main) throws InterruptedException {
		// The requests entry's index comes from the alarms provider. The wait also needs the list
		// to hold more rows than that index, since getChildAt only returns attached rows, and the
		// one-element array carries the index out of the lambda.
		RecyclerView alarms = main.findViewById(R.id.main_alarms_list_listView);
		int[] at = new int[1];
		assertTrue(waitFor(() -> (at[0] = imc().getAlarmsProvider().getAlarmIndex(1, null)) >= 0 && alarms.getChildCount() > at[0]));
		shadowOf(app()).clearNextStartedActivities();
		assertTrue(alarms.getChildAt(at[0]).performClick());
		return opened(VerificationRemindersActivity.class);
	}

	/** The next data frame of this typeu the peer gets. */
	private static JsonObject nextData(ImPeer peer, int typeu) throws IOException {
		// Waits up to 5000 for each data frame and skips other typeu values; if next returns null
		// first, the test fails naming the typeu it wanted.
		for (JsonObject f; (f = peer.next("data", 5000)) != null; ) {
			if (f.get("typeu").getAsInt() == typeu)
				return f;
		}
		throw new AssertionError("no typeu " + typeu);
	}

	static byte[] download(String url) throws IOException {
		// A null URL fails this assertion rather than a URL constructor error; otherwise the whole
		// stream is read into one array.
		assertNotNull(url);
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
