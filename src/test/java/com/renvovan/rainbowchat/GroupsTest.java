/*
 * Drives the group screens of the app under Robolectric against an in-process Store, checking both
 * what the views show and what Store recorded. Each test starts from three fresh users made in
 * setUp and builds its groups with group(). Where live traffic matters, it opens an ImPeer
 * connection for another user, which sends group frames and reads what the server forwards. Chat
 * and info screens are either caught as the app starts them (opened, nextStarted) or built
 * straight from IntentFactory intents once the group is in the logged-in user's cache.
 */
package com.renvovan.rainbowchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.normerex.network.bean.GroupEntity;
import com.normerex.network.bean.GroupMemberEntity;
import com.renvovan.rainbowchat.TestSupport.ImPeer;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupInfoActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupMemberActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupsFragment;
import com.renvovan.rainbowchat.logic.sns_group.JoinGroupActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.server.Store;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.clickDialog;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.settle;
import static com.renvovan.rainbowchat.TestSupport.tab;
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

/** My groups, creating a group, the group chat, quitting and dismissing, joining by QR code. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends TestSupport.AppTest {
	private final Store store = Store.get();
	private Store.User a;
	private Store.User b;
	private Store.User c;

	/**
	 * Runs before every test, so each test gets three new accounts; friendships and groups are
	 * added by the tests that need them.
	 */
	@Before
	public void setUp() {
		a = user("Alice");
		b = user("Bob");
		c = user("Carol");
	}

	/** A friend chosen beforehand for the new group stays chosen through select-all and its cancel. */
	@Test
	public void aPreselectedFriendStaysChosenThroughSelectAllAndItsCancel() throws Exception {
		// Both friendships exist before login so the member picker has exactly the two rows the
		// wait below expects.
		synchronized (store) {
			store.makeFriends(a.user_uid, b.user_uid);
			store.makeFriends(a.user_uid, c.user_uid);
		}
		Activity main = logIn(a);
		// Passing b's uid preselects b, which the loop at the end checks is the only selection
		// left.
		GroupsFragment.gotoCreateGroup(main, b.user_uid);
		GroupMemberActivity create = opened(GroupMemberActivity.class);
		ListView list = create.findViewById(R.id.groupchat_groupmember_list_listView);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
		// Two taps on the title's right button: the first selects every row, the second cancels
		// it; the cancel must not clear the preselected friend.
		click(create, com.qingliao20240715.app.R.id.titleRight);
		click(create, com.qingliao20240715.app.R.id.titleRight);
		for (int i = 0; i < 2; i++) {
			GroupMemberEntity m = (GroupMemberEntity) list.getAdapter().getItem(i);
			// For b the row must be selected and for c it must not, so any other outcome of the
			// two taps fails here.
			assertEquals(m.getUser_uid().equals(b.user_uid), m.isSelected());
		}
	}

	@Test
	public void myGroupsShowNameCountAndOwnerAndATapOpensTheChat() throws Exception {
		// Owner a plus b and c gives three members, which is why the count text must contain 3 and
		// the owner badge must show.
		Store.Group g = group("Hikers", a, b, c);
		MainActivity main = (MainActivity) logIn(a);
		tab(main, R.string.main_tab_groups);
		RecyclerView list = main.findViewById(R.id.groupchat_groups_list_listView);
		// One group for a means exactly one laid-out child in the RecyclerView.
		assertTrue(waitFor(() -> list.getChildCount() == 1));
		View row = list.getChildAt(0);
		assertEquals("Hikers", ((TextView) row.findViewById(R.id.groupchat_groups_list_item_nameView)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.groupchat_groups_list_item_membernumView)).getText().toString().contains("3"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.groupchat_groups_list_item_ownerView).getVisibility());
		// The create-group row is hidden as soon as a has a group; the test near the end checks
		// the opposite case.
		assertEquals(View.GONE, main.findViewById(R.id.groupchat_groups_list_view_addGroupLL).getVisibility());

		assertTrue(row.performClick());
		Intent chat = nextStarted();
		assertEquals(GroupChattingActivity.class.getName(), chat.getComponent().getClassName());
		// The first value parsed from a group chat intent is the group id.
		assertEquals(g.g_id, IntentFactory.parseBBSChatIntent(chat).get(0));
	}

	@Test
	public void aGroupMadeFromChosenFriendsExistsForEveryMemberAndItsChatOpens() throws Exception {
		synchronized (store) {
			store.makeFriends(a.user_uid, b.user_uid);
			store.makeFriends(a.user_uid, c.user_uid);
		}
		// b is connected live so the frame sent to new members can be read; c has no connection
		// here.
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			Activity main = logIn(a);
			// No preselection: nothing is chosen until the loop taps both rows.
			GroupsFragment.gotoCreateGroup(main, null);
			GroupMemberActivity create = opened(GroupMemberActivity.class);
			ListView list = create.findViewById(R.id.groupchat_groupmember_list_listView);
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
			// getView builds a row bound to item i; clicking its content area selects that friend,
			// and each click must be handled (performClick true).
			for (int i = 0; i < 2; i++)
				assertTrue(list.getAdapter().getView(i, null, list).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick());
			// OK creates the group; the screen then starts the chat and finishes itself, both
			// checked below.
			click(create, com.qingliao20240715.app.R.id.btnOk);

			Intent chat = nextStarted();
			assertNotNull("the chat did not open", chat);
			String gid = IntentFactory.parseBBSChatIntent(chat).get(0);
			Store.Group g = store.groups.get(gid);
			assertNotNull(g);
			assertEquals(a.user_uid, g.owner);
			// containsAll checks the owner and both chosen friends are members without requiring
			// that nobody else is.
			assertTrue(g.members.keySet().containsAll(List.of(a.user_uid, b.user_uid, c.user_uid)));
			assertTrue(create.isFinishing());
			// b must get a typeu 46 frame from the server; its dc field holds JSON as a string, so
			// it is parsed a second time to read g_id.
			JsonObject invited = nextCommand(peer, 46);
			assertNotNull(invited);
			assertEquals(gid, new Gson().fromJson(invited.get("dc").getAsString(), JsonObject.class).get("g_id").getAsString());
			// The group must also be in the creator's own cache, not only on the server.
			assertNotNull("the creator's cache lacks the group", imc().getGroupsProvider().getGroupInfoByGid(gid));
		}
	}

	@Test
	public void groupTextReachesTheOthersLiveAndTheirsShowWithTheirNickname() throws Exception {
		Store.Group g = group("Chess", a, b, c);
		// Under the lock: b's in-group nickname, the notice shown above the chat, and the
		// is_show_nickname menu entry set to 1.
		synchronized (store) {
			g.members.get(b.user_uid).nickname_ingroup = "Bobby";
			g.g_notice = "Meet at nine";
			g.menus.put("is_show_nickname", 1);
		}
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			GroupChattingActivity chat = openChat(g);
			assertEquals(View.VISIBLE, chat.findViewById(R.id.tvNotify).getVisibility());
			assertEquals("Meet at nine", text(chat, R.id.tvNotify));

			// Typing is repeated on every poll until the latest dialog is a showing AlertDialog
			// with a list, so a late mention dialog is still caught.
			assertTrue("no mention list", waitFor(() -> {
				type(chat, R.id.multi_chatting_list_view_msgEdit, "Hi @");
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null;
			}));
			ListView mentions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			List<Object> names = new ArrayList<>();
			for (int i = 0; i < mentions.getAdapter().getCount(); i++)
				names.add(String.valueOf(mentions.getAdapter().getItem(i)));
			// The "all" entry comes first, then the other members by the name shown in the group:
			// b by in-group nickname, c by plain nickname; the sender is not listed.
			assertEquals(List.of(app().getString(R.string.general_all), "Bobby", "Carol"), names);
			// Position 1 picks b, so the sent text becomes the typed text plus b's in-group
			// nickname and a trailing space.
			mentions.performItemClick(null, 1, 1);
			click(chat, R.id.multi_chatting_list_view_sendBtn);
			JsonObject got = nextGroupMessage(peer);
			assertNotNull("B got nothing", got);
			// getM is the message text and getT the group id in the decoded body.
			MsgBody4Group body = new Gson().fromJson(got.get("dc").getAsString(), MsgBody4Group.class);
			assertEquals("Hi @Bobby ", body.getM());
			assertEquals(g.g_id, body.getT());
			ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
			// The sent row's failure marker must end up GONE, which is how the test tells a
			// delivered row.
			assertTrue("not marked sent", waitFor(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.mv_chat_send_faild).getVisibility() == View.GONE));
			// The newest stored group message must list only c as undelivered: b got it live, c
			// had no connection.
			synchronized (store) {
				assertEquals("C was offline: kept for C alone", List.of(c.user_uid),
						List.copyOf(store.groupMessages.get(store.groupMessages.size() - 1).undelivered));
			}

			// A typeu 44 frame addressed to the server "0", built by textBody, so the row carries
			// b's in-group nickname.
			peer.send("0", 44, textBody(b, g.g_id, "Hi Alice"));
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
			View row = list.getAdapter().getView(1, null, list);
			assertEquals("Hi Alice", ((TextView) row.findViewById(R.id.mv_chatcontent)).getText().toString());
			// texts walks the whole row, so the nickname can sit in any TextView of it.
			assertTrue(texts(row).contains("Bobby"));
		}
	}

	/** A muted member can't send (neither the screen nor the server lets it); a burst of sends starts the flood countdown. */
	@Test
	public void mutedMembersCannotSendAndFloodsAreHeldBack() throws Exception {
		// b owns this group and both a and c are muted; the second group, owned by a with nobody
		// muted, is for the flood part.
		Store.Group g = group("Quiet", b, a, c);
		Store.Group open = group("Loud", a, b);
		synchronized (store) {
			g.members.get(a.user_uid).is_muted = 1;
			g.members.get(c.user_uid).is_muted = 1;
		}
		GroupChattingActivity chat = openChat(g);
		// Once the chat knows a is muted the send button is disabled and the edit hint shows the
		// muted text.
		assertTrue(waitFor(() -> !chat.findViewById(R.id.multi_chatting_list_view_sendBtn).isEnabled()));
		assertEquals(app().getString(R.string.muted), ((TextView) chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).getHint().toString());
		// c is muted too and sends over its own connection, so the check below covers the server
		// and not only the screen.
		try (ImPeer peer = new ImPeer(c.user_uid, store.issueToken(c.user_uid))) {
			peer.send("0", 44, textBody(c, g.g_id, "sneaky"));
		}
		synchronized (store) {
			assertTrue("the server relayed a muted member", store.groupMessages.stream().noneMatch(m -> g.g_id.equals(m.gid)));
		}
		chat.finish();

		// a is still logged in from openChat, so the second chat is built directly; each send
		// waits for its row so the count follows the sends one by one.
		GroupChattingActivity loud = Robolectric.buildActivity(GroupChattingActivity.class,
				IntentFactory.createGroupChatIntent(app(), open.g_id, open.g_name)).setup().get();
		ListView list = loud.findViewById(R.id.multi_chatting_list_view_listView);
		for (int i = 1; i <= 6; i++) {
			type(loud, R.id.multi_chatting_list_view_msgEdit, "spam " + i);
			click(loud, R.id.multi_chatting_list_view_sendBtn);
			int sent = i;
			assertTrue(waitFor(() -> list.getAdapter().getCount() == sent));
		}
		// After six sends in a row the countdown text shows and reads 30.
		assertEquals(View.VISIBLE, loud.findViewById(R.id.multi_chatting_list_view_prohibitText).getVisibility());
		assertEquals("30", text(loud, R.id.multi_chatting_list_view_prohibitText));
	}

	/** Left in the background, the group chat counts what arrives as unread. */
	@Test
	public void messagesArrivingWhileTheChatIsInTheBackgroundCountAsUnread() throws Exception {
		Store.Group g = group("Away", a, b);
		GroupChattingActivity chat = openChat(g);
		// Pending work is settled first, then only the pause callback runs, leaving the chat
		// created but in the background.
		settle();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
		ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			// Each message is awaited and settled before the next so both arrivals are handled
			// while paused.
			for (int i = 1; i <= 2; i++) {
				peer.send("0", 44, textBody(b, g.g_id, "while away " + i));
				int got = i;
				assertTrue(waitFor(() -> list.getAdapter().getCount() == got));
				settle();
			}
		}
		// The alarm entry fetched with 9 and the group id must count 2 unread, one per message
		// that arrived while paused.
		assertEquals("2", imc().getAlarmsProvider().getAlarmDto(9, g.g_id).getFlagNum());
	}

	@Test
	public void theWorldChannelOpensWithoutGroupInfoAndFailsNoRequest() throws Exception {
		logIn(a);
		// Group id "-1" opens the world channel: no group info button and the silence layout
		// shows.
		GroupChattingActivity world = Robolectric.buildActivity(GroupChattingActivity.class,
				IntentFactory.createGroupChatIntent(app(), "-1", "World")).setup().get();
		assertEquals(View.GONE, world.findViewById(R.id.widget_title_viewGroupInfoLayout).getVisibility());
		assertEquals(View.VISIBLE, world.findViewById(R.id.multi_chatting_list_view_silenceLayout).getVisibility());
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			// A message from b to "-1" must reach a's world list.
			peer.send("0", 44, textBody(b, "-1", "Hello world"));
			ListView list = world.findViewById(R.id.multi_chatting_list_view_listView);
			assertTrue(waitFor(() -> list.getAdapter().getCount() > 0));
		}
		settle();
		// No request-failed toast may have been shown at any point during the test.
		assertFalse("a request failed", ShadowToast.showedToast(app().getString(R.string.framework_widget_request_failed)));
	}

	@Test
	public void groupMessagesSentWhileAwayArriveAtLoginAndANewMemberGetsTheEarlierOnes() throws Exception {
		synchronized (store) {
			// Set before any message is sent; the checks below expect group messages to wait for
			// an offline member and an invited member to get ones sent earlier.
			store.settings.is_group_async_state = 1;
		}
		// a is in this group but not yet in the second one, which holds only b and c.
		Store.Group mine = group("Mine", b, a);
		Store.Group g = group("Files", b, c);
		FileMeta meta = new FileMeta("notes.txt", "md5" + unique("m"), 12, null);
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			peer.send("0", 44, textBody(b, mine.g_id, "while you were out"));
			peer.send("0", 44, textBody(b, g.g_id, "before you came"));
			// A type 5 body whose text is the FileMeta JSON; it later comes back as the second row
			// with msgType 5.
			peer.send("0", 44, new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(5, b.user_uid, "Bob", g.g_id, new Gson().toJson(meta), "fp-" + unique("x"))));
			logIn(a);
			// Online, with the groups query answered (its answer would replace the invited group).
			assertTrue(waitFor(() -> imc().getGroupsProvider().getGroupInfoByGid(mine.g_id) != null
					&& store.online.contains(a.user_uid)));
			settle();
			ArrayList<ArrayList> rows = new ArrayList<>();
			// One invite row holds the group id, the invitee's uid and nickname; "1" is the return
			// value the test expects for a successful invite.
			rows.add(new ArrayList<>(List.of(g.g_id, a.user_uid, "Alice")));
			assertEquals("1", HttpRestHelper.submitInviteToGroupToServer("0", b.user_uid, "Bob", g.g_id, rows).getReturnValue());
		}
		// The message b sent while a was logged out must end up in a's local group messages.
		assertTrue(waitFor(() -> imc().getGroupsMessagesProvider().getMessages(app(), mine.g_id).getDataList().stream()
				.anyMatch(m -> "while you were out".equals(m.getText()))));
		assertTrue(waitFor(() -> imc().getGroupsProvider().getGroupInfoByGid(g.g_id) != null));
		GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class,
				IntentFactory.createGroupChatIntent(app(), g.g_id, g.g_name)).setup().get();
		ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
		// Both messages sent before a was invited must load: the text and the file.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
		Message file = (Message) list.getAdapter().getItem(1);
		assertEquals(5, file.getMsgType());
		// The file message's FileMeta must have a local file path filled in.
		assertNotNull("the offline file has no local path", FileMeta.fromJSON(file.getText()).getFilePath());
	}

	@Test
	public void olderMessagesLoadOnScrollingToTheTop() throws Exception {
		Store.Group g = group("Talkative", a, b);
		GroupChattingActivity first = openChat(g);
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			// Seventeen messages so that the page loaded later holds fewer than all of them.
			for (int i = 1; i <= 17; i++)
				peer.send("0", 44, textBody(b, g.g_id, "line " + i));
		}
		ListView firstList = first.findViewById(R.id.multi_chatting_list_view_listView);
		assertTrue(waitFor(() -> firstList.getAdapter().getCount() == 17));
		first.finish();
		// The IM client is released before TestSupport.launch starts the app again, so the second
		// chat loads what the first session stored locally.
		imc().releaseMobileIMSDK();

		TestSupport.openMain(TestSupport.launch());
		assertTrue(waitFor(() -> imc().getGroupsProvider().getGroupInfoByGid(g.g_id) != null));
		GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.createGroupChatIntent(app(), g.g_id, g.g_name)).setup().get();
		ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
		// The first page shows 15 of the 17 messages.
		assertEquals(15, list.getAdapter().getCount());
		// The chat's listener is read from ListView's private mOnScrollListener field, then fed
		// first visible item 0 with 5 of 15 visible and an idle state, as a user reaching the top
		// would.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScroll(list, 0, 5, 15);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The two older messages are added before the loaded page, so the oldest line comes first.
		assertEquals(17, list.getAdapter().getCount());
		assertEquals("line 1", ((Message) list.getAdapter().getItem(0)).getText());
	}

	@Test
	public void aMemberQuitsAndTheOwnerDismissesAndTheGroupLeavesEveryone() throws Exception {
		Store.Group mine = group("Mine", a, b);
		Store.Group theirs = group("Theirs", b, a);
		Store.Group gone = group("Gone", b, a);
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			logIn(a);
			// The group must be cached before b dismisses it over REST, otherwise the null check
			// below would pass without anything being removed.
			assertTrue(waitFor(() -> imc().getGroupsProvider().getGroupInfoByGid(gone.g_id) != null));
			assertEquals("1", HttpRestHelper.submitDismissGroupToServer(b.user_uid, "Bob", gone.g_id).getReturnValue());
			assertTrue("a dismissed group stays with its members", waitFor(() -> imc().getGroupsProvider().getGroupInfoByGid(gone.g_id) == null));
			// Dismissal also drops the group's alarm entry, fetched with 9 and the group id.
			assertNull(imc().getAlarmsProvider().getAlarmDto(9, gone.g_id));

			GroupInfoActivity info = openInfo(theirs);
			// a is a member but not the owner here, so the exit button shows.
			assertEquals(View.VISIBLE, info.findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn).getVisibility());
			click(info, R.id.groupchat_groupinfo_invite_exitGroupBtn);
			clickDialog(BUTTON_POSITIVE);
			assertTrue(waitFor(info::isFinishing));
			// Quitting finishes the info screen with result code 2002; dismissing below gives
			// 2001.
			assertEquals(2002, shadowOf(info).getResultCode());
			assertFalse(store.groups.get(theirs.g_id).members.containsKey(a.user_uid));
			assertNull(imc().getGroupsProvider().getGroupInfoByGid(theirs.g_id));
			// b, still in the group, gets a typeu 47 frame from the server after a quits.
			assertNotNull(nextCommand(peer, 47));

			GroupInfoActivity own = openInfo(mine);
			click(own, R.id.groupchat_groupinfo_invite_dismissBtn);
			clickDialog(BUTTON_POSITIVE);
			assertTrue(waitFor(own::isFinishing));
			assertEquals(2001, shadowOf(own).getResultCode());
			// Dismissing removes the group from Store entirely, not just a's membership.
			assertNull(store.groups.get(mine.g_id));
			assertNull(imc().getGroupsProvider().getGroupInfoByGid(mine.g_id));
			// b gets a typeu 48 frame from the server after the dismissal.
			assertNotNull(nextCommand(peer, 48));
		}
	}

	@Test
	public void aScannedGroupCodeJoinsTheGroupAndOpensItsChat() throws Exception {
		// a is not a member: the join screen starts in its not-joined state.
		Store.Group g = group("Open house", b, c);
		logIn(a);
		// The scanned code is the group id and the sharing member's uid joined by "_".
		JoinGroupActivity join = Robolectric.buildActivity(JoinGroupActivity.class,
				IntentFactory.createJoinGroupIntent(app(), g.g_id + "_" + b.user_uid)).setup().get();
		assertTrue(waitFor(() -> "Open house".equals(text(join, R.id.groupchat_join_group_nameView))));
		// A non-member sees the second button text; after joining, the first text shows instead.
		assertEquals(app().getString(R.string.join_group_activity_btn_text2), text(join, R.id.groupchat_join_group_okBtn));
		click(join, R.id.groupchat_join_group_okBtn);
		Intent chat = nextStarted();
		assertNotNull("the chat did not open", chat);
		assertEquals(GroupChattingActivity.class.getName(), chat.getComponent().getClassName());
		assertTrue(store.groups.get(g.g_id).members.containsKey(a.user_uid));
		assertNotNull(imc().getGroupsProvider().getGroupInfoByGid(g.g_id));

		JoinGroupActivity again = Robolectric.buildActivity(JoinGroupActivity.class,
				IntentFactory.createJoinGroupIntent(app(), g.g_id + "_" + b.user_uid)).setup().get();
		// The same code scanned again by a member shows the first button text, and a tap only
		// opens the chat.
		assertEquals(app().getString(R.string.join_group_activity_btn_text1), text(again, R.id.groupchat_join_group_okBtn));
		click(again, R.id.groupchat_join_group_okBtn);
		assertEquals(GroupChattingActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Three members after the second tap: b, c and a once, so the repeat join adds nobody.
		assertEquals(3, store.groups.get(g.g_id).members.size());
	}

	// ----------------------------------------------------------------------------------- helpers

	private Store.Group group(String name, Store.User owner, Store.User... members) {
		// The owner counts as a member after addGroup, as the three-member checks rely on; the
		// given users are added on top.
		synchronized (store) {
			Store.Group g = store.addGroup(name, owner.user_uid);
			for (Store.User m : members)
				store.addMember(g, m.user_uid);
			return g;
		}
	}

	/** A group text (typeu 44 body) from the user, named as the group shows them. */
	static String textBody(Store.User from, String gid, String text) {
		Store.Group g = Store.get().groups.get(gid);
		// For a known group the name is the one Store gives the sender in that group; for an
		// unknown id such as "-1" the plain nickname is used.
		String nick = g == null ? from.nickname : Store.get().nameInGroup(g, from.user_uid);
		// Type 0 here against 5 for the file message; each call gets a fresh fp- value so no two
		// bodies share one.
		return new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, from.user_uid, nick, gid, text, "fp-" + unique("x")));
	}

	static IMClientManager imc() {
		// Looked up on each call rather than kept in a field, so it follows the app across a
		// release and relaunch.
		return MyApplication.getInstance2().getIMClientManager();
	}

	/** A logs in and opens the group's chat once the group is in A's cache. */
	private GroupChattingActivity openChat(Store.Group g) throws InterruptedException {
		logIn(a);
		// Waits for both the cached group and MyApplication.user being a, so the chat opens with
		// a's identity and the group's data.
		assertTrue(waitFor(() -> imc().getGroupsProvider().getGroupInfoByGid(g.g_id) != null
				&& MyApplication.user != null && a.user_uid.equals(MyApplication.user.getUser_uid())));
		return Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.createGroupChatIntent(app(), g.g_id, g.g_name)).setup().get();
	}

	static GroupInfoActivity openInfo(Store.Group g) {
		// The info screen is built from the cached GroupEntity, so the group must already be
		// cached; the assert fails fast otherwise.
		GroupEntity cached = imc().getGroupsProvider().getGroupInfoByGid(g.g_id);
		assertNotNull(cached);
		return Robolectric.buildActivity(GroupInfoActivity.class, IntentFactory.createGroupInfoIntent(app(), cached)).setup().get();
	}

	/** The next group chat message (typeu 45) the peer gets. */
	static JsonObject nextGroupMessage(ImPeer peer) throws IOException {
		// Reads "data" frames with 5000 passed as the wait, skipping other types; returns null as
		// soon as next returns null.
		for (JsonObject f; (f = peer.next("data", 5000)) != null; ) {
			if (f.get("typeu").getAsInt() == 45)
				return f;
		}
		return null;
	}

	/** The next frame of the typeu from the server ("0") the peer gets. */
	static JsonObject nextCommand(ImPeer peer, int typeu) throws IOException {
		// Like nextGroupMessage, but a frame counts only if it comes from "0" and has the asked
		// typeu.
		for (JsonObject f; (f = peer.next("data", 5000)) != null; ) {
			if ("0".equals(f.get("from").getAsString()) && f.get("typeu").getAsInt() == typeu)
				return f;
		}
		return null;
	}

	/**
	 * Depth-first, parent before children; buttons and edit fields count too, as they are
	 * TextViews.
	 */
	static List<String> texts(View v) {
		List<String> all = new java.util.ArrayList<>();
		if (v instanceof TextView)
			all.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return all;
	}

	@Test
	public void withoutGroupsTheGroupsTabShowsTheCreateGroupRowThatOpensTheCreateScreen() throws Exception {
		// Logs in by mail with the password that LoginTest also uses for accounts from
		// TestSupport.user.
		MainActivity main = (MainActivity) logIn(a.user_mail, "secret1");
		tab(main, R.string.main_tab_groups);
		ViewGroup add = main.findViewById(R.id.groupchat_groups_list_view_addGroupLL);
		// A height above zero is awaited as well, since visibility alone doesn't show the row has
		// been laid out.
		assertTrue(waitFor(() -> add.getVisibility() == View.VISIBLE && add.getHeight() > 0));
		assertEquals(List.of(app().getString(R.string.main_alarms_more_menuitem_create_group)), texts(add));
		ImageView icon = (ImageView) add.getChildAt(0);
		// The row's first child must be the create-group icon, checked by the resource it was
		// inflated from.
		assertEquals(R.drawable.groupchat_groups_list_creategroup_btn, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertTrue(add.performClick());
		assertEquals(GroupMemberActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** Taps on the send button go through the window as a finger's would; while the flood countdown shows, the tap gets the hint. */
	@Test
	public void whileTheFloodCountdownShowsATapOnSendGivesTheHintAndSendsNothing() throws Exception {
		Store.Group g = group("Busy", a, b);
		GroupChattingActivity chat = openChat(g);
		ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
		View send = chat.findViewById(R.id.multi_chatting_list_view_sendBtn);
		View decor = chat.getWindow().getDecorView();
		// Seven taps: the first six send, the seventh falls in the countdown.
		for (int i = 1; i <= 7; i++) {
			type(chat, R.id.multi_chatting_list_view_msgEdit, "again " + i);
			// The tap is aimed at window coordinates, so the button must be laid out with no
			// layout pending.
			assertTrue(waitFor(() -> send.isShown() && send.getWidth() > 0 && !decor.isLayoutRequested()));
			int[] at = new int[2];
			send.getLocationInWindow(at);
			// Centre of the button in window coordinates, e.g. a button at x 600 and 100 wide is
			// hit at 650.
			float x = at[0] + send.getWidth() / 2f, y = at[1] + send.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			// DOWN then UP at the same point 50 ms later makes a tap through the normal touch
			// dispatch rather than performClick.
			decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			// Math.min caps the expected rows at 6: at i = 7 the count must stay 6.
			int sent = Math.min(i, 6);
			assertTrue(waitFor(() -> list.getAdapter().getCount() == sent));
		}
		settle();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.multi_chatting_list_view_prohibitText).getVisibility());
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(app().getString(R.string.bbs_send_message_prohibit_hint), ShadowToast.getTextOfLatestToast());
		synchronized (store) {
			// Store holds exactly 6 messages for the group, so the seventh tap sent nothing to the
			// server either.
			assertEquals(6, store.groupMessages.stream().filter(m -> g.g_id.equals(m.gid)).count());
		}
	}
}
