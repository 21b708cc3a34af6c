/*
 * Robolectric tests that drive the group info, member and management screens and check the result
 * in three places: the server-side Store, the app's local providers, and the frames that ImPeer
 * connections opened for other members receive. Most tests create a group with group(), then reach
 * GroupInfoActivity through openInfoFromChat, which logs Alice in and waits for the group to be
 * cached first. After that they tap buttons and fill dialogs with dialogEdit. Server replies
 * arrive asynchronously, so every check of Store or provider contents polls through waitFor. Tests
 * edit Store fields only inside synchronized (store), the same lock group() takes.
 */
package com.renvovan.rainbowchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.normerex.activity.TeamMemberActivity;
import com.normerex.activity.TeamSettingActivity;
import com.normerex.network.bean.GroupMemberEntity;
import com.renvovan.rainbowchat.TestSupport.ImPeer;
import com.renvovan.rainbowchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeGenerateActivity;
import com.renvovan.rainbowchat.logic.search.SearchMsgsDetailActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupInfoActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupMemberActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import standin.server.Store;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.renvovan.rainbowchat.GroupsTest.imc;
import static com.renvovan.rainbowchat.GroupsTest.nextCommand;
import static com.renvovan.rainbowchat.GroupsTest.nextGroupMessage;
import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.clickDialog;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.text;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.user;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group info, members, management, the group avatar. */
@RunWith(RobolectricTestRunner.class)
public class GroupManagementTest extends TestSupport.AppTest {
	/**
	 * Server-side data that the tests seed before an action and inspect after it, through groups,
	 * avatars and groupMessages.
	 */
	private final Store store = Store.get();
	private Store.User a;
	private Store.User b;
	private Store.User c;

	@Before
	public void setUp() {
		// Three fresh users for each test; Alice is the one who logs in through openInfoFromChat
		// and owns the group unless a test passes another owner to group().
		a = user("Alice");
		b = user("Bob");
		c = user("Carol");
	}

	@Test
	public void theOwnerRenamesSetsANicknameAndANoticeThatMembersGet() throws Exception {
		Store.Group g = group("Old name", a, b);
		// Bob's connection is opened before any change so that the broadcasts triggered by Alice's
		// edits reach him; try-with-resources closes it when the test ends.
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			GroupInfoActivity info = openInfoFromChat(g);
			click(info, R.id.groupchat_groupinfo_groupNameBtn);
			dialogEdit(R.id.groupchat_groupinfo_edit_gnameView, "New name");
			assertTrue(waitFor(() -> "New name".equals(text(info, R.id.groupchat_groupinfo_groupName_text))));
			assertEquals("New name", store.groups.get(g.g_id).g_name);
			// The rename must reach Bob as a command numbered 51; nextCommand returns null if none
			// arrives.
			assertNotNull(nextCommand(peer, 51));

			click(info, R.id.groupchat_groupinfo_nickNameInGroupBtn);
			dialogEdit(R.id.groupchat_groupinfo_edit_nickname_in_groupView, "Boss");
			assertTrue(waitFor(() -> "Boss".equals(store.groups.get(g.g_id).members.get(a.user_uid).nickname_ingroup)));

			click(info, R.id.groupchat_groupinfo_msgNoPromtBtn);
			// One tap is expected to turn the message tone off for this group id, so it has to
			// start on.
			assertFalse(PreferencesToolkits.isChatMsgToneOpen(app(), g.g_id));

			click(info, R.id.groupchat_groupinfo_qrcodeBtn);
			assertEquals(QRCodeGenerateActivity.class.getName(), nextStarted().getComponent().getClassName());
			click(info, R.id.groupchat_groupinfo_searhHistoryBtn);
			assertEquals(SearchMsgsDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
			// Bob sends a group text first so there is history to clear; without the wait below,
			// the empty check after clearing could pass even if nothing was ever stored.
			peer.send("0", 44, GroupsTest.textBody(b, g.g_id, "to be cleared"));
			assertTrue(waitFor(() -> imc().getGroupsMessagesProvider().getMessages(app(), g.g_id).getDataList().stream().anyMatch(m -> "to be cleared".equals(m.getText()))));
			click(info, R.id.groupchat_groupinfo_clearhHistoryBtn);
			clickDialog(BUTTON_POSITIVE);
			assertTrue(waitFor(() -> imc().getGroupsMessagesProvider().getMessages(app(), g.g_id).getDataList().isEmpty()));

			click(info, R.id.groupchat_groupinfo_notice_LL);
			dialogEdit(R.id.groupchat_groupinfo_edit_noticeView, "Bring snacks");
			assertTrue(waitFor(() -> "Bring snacks".equals(store.groups.get(g.g_id).g_notice)));
			// Saving the notice finishes the info screen, so no further taps on info follow this
			// point.
			assertTrue("not finished after sending the notice", waitFor(info::isFinishing));
			JsonObject notice = nextGroupMessage(peer);
			assertNotNull("the notice was not sent to the group", notice);
			// The notice goes out as an ordinary group message whose "dc" payload contains the
			// text.
			assertTrue(notice.get("dc").getAsString().contains("Bring snacks"));
		}
	}

	/** Where the server has no nickname nor notice yet (null), the first ones the owner writes are saved. */
	@Test
	public void aFirstNicknameAndAFirstNoticeAreSaved() throws Exception {
		Store.Group g = group("Fresh", a, b);
		// Setting the notice and Alice's nickname to null under the lock models a server that has
		// no value yet, which is the case this test covers.
		synchronized (store) {
			g.g_notice = null;
			g.members.get(a.user_uid).nickname_ingroup = null;
		}
		GroupInfoActivity info = openInfoFromChat(g);
		click(info, R.id.groupchat_groupinfo_nickNameInGroupBtn);
		dialogEdit(R.id.groupchat_groupinfo_edit_nickname_in_groupView, "Boss");
		assertTrue(waitFor(() -> "Boss".equals(store.groups.get(g.g_id).members.get(a.user_uid).nickname_ingroup)));
		click(info, R.id.groupchat_groupinfo_notice_LL);
		dialogEdit(R.id.groupchat_groupinfo_edit_noticeView, "Bring snacks");
		assertTrue(waitFor(() -> "Bring snacks".equals(store.groups.get(g.g_id).g_notice)));
	}

	/** A plain member sees the members of a group that is not in the local cache yet. */
	@Test
	public void aPlainMemberSeesTheMembersOfAGroupNotYetCached() throws Exception {
		Store.Group known = group("Known", a, b);
		// Bob logs in as a plain member, and the wait makes sure the group list has loaded; the
		// group "Later" is created only afterwards, so it is missing from his local cache when the
		// member screen opens.
		logIn(b);
		assertTrue(waitFor(() -> imc().getGroupsProvider().getGroupInfoByGid(known.g_id) != null));
		Store.Group g = group("Later", a, b);
		GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, IntentFactory.createGroupMemberActivityIntent(app(),
				GroupMemberActivity.USED_FOR_VIEW_OR_MANAGER_MEMBERS, g.g_id, false, null)).setup().get();
		ListView list = members.findViewById(R.id.groupchat_groupmember_list_listView);
		// Two rows are expected: Alice, the owner, and Bob, the only added member.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
		// Row order is not assumed; each row must show one of the two names.
		for (int i = 0; i < 2; i++)
			assertTrue(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.groupchat_groupmember_list_item_nameView)).getText().toString().matches("Alice|Bob"));
	}

	@Test
	public void theOwnerRemovesInvitesAndHandsOverMembersAndEachIsTold() throws Exception {
		Store.User d;
		// Dave becomes Alice's friend but not a member of the group, which makes him the one
		// candidate on the invite screen.
		synchronized (store) {
			d = user("Dave");
			store.makeFriends(a.user_uid, d.user_uid);
		}
		Store.Group g = group("Club", a, b, c);
		try (ImPeer peerB = new ImPeer(b.user_uid, store.issueToken(b.user_uid));
			 ImPeer peerC = new ImPeer(c.user_uid, store.issueToken(c.user_uid))) {
			GroupInfoActivity info = openInfoFromChat(g);
			// The invite list is built from Alice's roster, so Dave must be in it before the
			// invite button is tapped.
			assertTrue(waitFor(() -> imc().getFriendsListProvider().isUserInRoster2(d.user_uid)));

			click(info, R.id.groupchat_groupinfo_membersBtn);
			GroupMemberActivity members = opened(GroupMemberActivity.class);
			ListView list = members.findViewById(R.id.groupchat_groupmember_list_listView);
			// Three rows are expected: Alice, Bob and Carol.
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
			// Ticking Carol and confirming removes her; the removed member gets command 49, and a
			// remaining member gets command 47.
			select(list, c.user_uid);
			click(members, com.qingliao20240715.app.R.id.btnOk);
			assertTrue(waitFor(() -> !store.groups.get(g.g_id).members.containsKey(c.user_uid)));
			assertNotNull(nextCommand(peerC, 49));
			assertNotNull(nextCommand(peerB, 47));

			click(info, R.id.groupchat_groupinfo_inviteBtn);
			GroupMemberActivity invite = opened(GroupMemberActivity.class);
			ListView friends = invite.findViewById(R.id.groupchat_groupmember_list_listView);
			// After Carol's removal, Alice's only friend outside the group is Dave, so the invite
			// list has exactly one row.
			assertTrue(waitFor(() -> friends.getAdapter().getCount() == 1));
			select(friends, d.user_uid);
			click(invite, com.qingliao20240715.app.R.id.btnOk);
			assertTrue(waitFor(() -> store.groups.get(g.g_id).members.containsKey(d.user_uid)));
			assertNotNull(nextCommand(peerB, 47));

			click(info, R.id.groupchat_groupinfo_invite_transferBtn);
			GroupMemberActivity transfer = opened(GroupMemberActivity.class);
			ListView others = transfer.findViewById(R.id.groupchat_groupmember_list_listView);
			// The transfer list holds the members other than the owner, which are now Bob and
			// Dave.
			assertTrue(waitFor(() -> others.getAdapter().getCount() == 2));
			select(others, b.user_uid);
			click(transfer, com.qingliao20240715.app.R.id.btnOk);
			assertTrue(waitFor(() -> b.user_uid.equals(store.groups.get(g.g_id).owner)));
			assertNotNull(nextCommand(peerB, 47));
		}
	}

	@Test
	public void theOwnerSilencesTheGroupMutesAndPromotesMembersAndSetsItsSwitches() throws Exception {
		Store.Group g = group("Managed", a, b, c);
		GroupInfoActivity info = openInfoFromChat(g);
		// The manager section shows only to the owner; the plain-member test below expects it to
		// be gone.
		assertEquals(View.VISIBLE, info.findViewById(R.id.llManager).getVisibility());

		click(info, R.id.flMute);
		// Tapping the mute button sets the group's is_silence menu flag on the server.
		assertTrue(waitFor(() -> store.groups.get(g.g_id).menu("is_silence")));
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			// Bob posts while the group is silenced; closing the peer at the end of this block
			// comes before the relay check.
			peer.send("0", 44, GroupsTest.textBody(b, g.g_id, "anyone?"));
		}
		synchronized (store) {
			// No stored group message may carry this group's id, meaning the server did not relay
			// Bob's post.
			assertTrue("a silenced group relayed a member", store.groupMessages.stream().noneMatch(m -> g.g_id.equals(m.gid)));
		}

		click(info, R.id.flMuteList);
		TeamMemberActivity mute = opened(TeamMemberActivity.class);
		// clickMember waits for the three member rows before tapping Carol.
		clickMember(mute, c.user_uid);
		assertTrue(waitFor(() -> store.groups.get(g.g_id).members.get(c.user_uid).is_muted == 1));

		click(info, R.id.flManager);
		TeamMemberActivity managers = opened(TeamMemberActivity.class);
		clickMember(managers, b.user_uid);
		assertTrue(waitFor(() -> store.groups.get(g.g_id).members.get(b.user_uid).is_manager == 1));

		click(info, R.id.flSetting);
		TeamSettingActivity settings = opened(TeamSettingActivity.class);
		settings.findViewById(R.id.cbNoExit).performClick();
		assertTrue(waitFor(() -> store.groups.get(g.g_id).menu("no_exit")));
		// The no-exit switch has to reach both the server and the locally cached group menus.
		assertTrue(waitFor(() -> imc().getGroupsProvider().getGroupInfoByGid(g.g_id).getG_menus().getNo_exit() == 1));
	}

	/** What a plain member may not do: rename, write the notice, leave a no-exit group, manage, see a hidden member list. */
	@Test
	public void aPlainMemberIsRefusedTheOwnersOperations() throws Exception {
		// Bob owns this group, so Alice, who logs in, is a plain member. The no_exit and
		// is_hide_all flags cover the leave and member-list refusals.
		Store.Group g = group("Strict", b, a, c);
		synchronized (store) {
			g.menus.put("no_exit", 1);
			g.menus.put("is_hide_all", 1);
		}
		GroupInfoActivity info = openInfoFromChat(g);
		click(info, R.id.groupchat_groupinfo_groupNameBtn);
		// A plain member's rename tap produces a toast and opens no dialog.
		assertEquals(app().getString(R.string.name_permission_denied), ShadowToast.getTextOfLatestToast());
		click(info, R.id.groupchat_groupinfo_notice_LL);
		assertEquals(app().getString(R.string.notify_permission_denied), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, info.findViewById(R.id.groupchat_groupinfo_memberBtns_ll).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.groupchat_groupinfo_ownerBtns_ll).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.llManager).getVisibility());
		// The avatar row is hidden too, so a plain member cannot start an avatar change.
		assertEquals(View.GONE, info.findViewById(R.id.user_info_avatarRL).getVisibility());
		click(info, R.id.groupchat_groupinfo_membersBtn);
		// With is_hide_all set, tapping the members button starts no activity.
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
		// The refused rename left the server-side name unchanged.
		assertEquals("Strict", store.groups.get(g.g_id).g_name);
	}

	@Test
	public void theOwnersNewGroupAvatarIsUploadedAndMembersAreTold() throws Exception {
		Store.Group g = group("Pictured", a, b);
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			GroupInfoActivity info = openInfoFromChat(g);
			assertEquals(View.VISIBLE, info.findViewById(R.id.user_info_avatarRL).getVisibility());
			click(info, R.id.user_info_avatarRL);
			Dialog choice = ShadowDialog.getLatestDialog();
			// Item 1 of the avatar choice dialog is expected to open a gallery pick, which the
			// next assertion checks as ACTION_PICK.
			assertTrue(((AlertDialog) choice).getListView().performItemClick(null, 1, 1));
			Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, pick.getAction());

			// A real 40×30 PNG is written to the cache dir under a unique name, so the upload has
			// a readable image to send.
			File png = new File(app().getCacheDir(), unique("pic") + ".png");
			Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			try (FileOutputStream out = new FileOutputStream(png)) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// Returns the picked file's Uri to the info screen as the gallery result, which starts
			// the upload.
			shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
			// The uploaded avatar is stored under the group id; members are then told with command
			// 50.
			assertTrue(waitFor(() -> store.avatars.containsKey(g.g_id)));
			assertNotNull(nextCommand(peer, 50));
			assertTrue(waitFor(() -> app().getString(R.string.avatar_wrapper_group_avatar_changed).equals(ShadowToast.getTextOfLatestToast())));
		}
	}

	// ----------------------------------------------------------------------------------- helpers

	private Store.Group group(String name, Store.User owner, Store.User... members) {
		// Creating the group and adding its members under the store lock keeps them as one step
		// relative to the other synchronized accesses. Because the members list of the owner's
		// group also holds the owner, group("Club", a, b, c) yields three rows.
		synchronized (store) {
			Store.Group g = store.addGroup(name, owner.user_uid);
			for (Store.User m : members)
				store.addMember(g, m.user_uid);
			return g;
		}
	}

	/** A logs in, opens the group's chat and from it the group info. */
	private GroupInfoActivity openInfoFromChat(Store.Group g) throws InterruptedException {
		// Waits both for the group to be cached and for MyApplication.user to be Alice, so that
		// the chat and info screens open with her login fully in place.
		logIn(a);
		assertTrue(waitFor(() -> imc().getGroupsProvider().getGroupInfoByGid(g.g_id) != null
				&& MyApplication.user != null && a.user_uid.equals(MyApplication.user.getUser_uid())));
		GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class,
				IntentFactory.createGroupChatIntent(app(), g.g_id, g.g_name)).setup().get();
		click(chat, R.id.widget_title_right_viewGroupInfoBtn);
		return opened(GroupInfoActivity.class);
	}

	/** Types into the edit field of the dialog showing last and saves. */
	private static void dialogEdit(int editId, String value) {
		// Takes whichever dialog was shown last, so it must be called right after the tap that
		// opens the edit dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		((EditText) d.findViewById(editId)).setText(value);
		clickDialog(BUTTON_POSITIVE);
	}

	private static void select(ListView list, String uid) {
		// Looks up the row by the uid of the adapter item, not by displayed text. A fresh row view
		// from getView carries the click handler that toggles selection, and a missing uid fails
		// the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (uid.equals(((GroupMemberEntity) list.getAdapter().getItem(i)).getUser_uid())) {
				assertTrue(list.getAdapter().getView(i, null, list).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick());
				return;
			}
		}
		throw new AssertionError("no row of " + uid);
	}

	/** Taps the member's row in a TeamMemberActivity list, once its members are loaded. */
	private static void clickMember(TeamMemberActivity screen, String uid) throws InterruptedException {
		RecyclerView rv = screen.findViewById(R.id.rvMain);
		com.normerex.adapter.BaseAdapter<?> adapter = (com.normerex.adapter.BaseAdapter<?>) rv.getAdapter();
		// Every caller's group has three members, so both the adapter and the laid-out children
		// must reach three before a row can be tapped.
		assertTrue(waitFor(() -> adapter.getItemCount() == 3 && rv.getChildCount() == 3));
		for (int i = 0; i < rv.getChildCount(); i++) {
			View row = rv.getChildAt(i);
			// getChildAdapterPosition maps each visible child to its adapter item, because child
			// index and item position need not match.
			if (uid.equals(((GroupMemberEntity) adapter.getItem(rv.getChildAdapterPosition(row))).getUser_uid())) {
				assertTrue(row.performClick());
				return;
			}
		}
		throw new AssertionError("no row of " + uid);
	}

	@Test
	public void turningShowNicknamesOffInGroupInfoHidesTheNamesInTheChat() throws Exception {
		Store.Group g = group("Named", a, b);
		synchronized (store) {
			// Bob gets a group nickname, and is_show_nickname is on, so his messages first show
			// "Bobby" as the sender name.
			g.members.get(b.user_uid).nickname_ingroup = "Bobby";
			g.menus.put("is_show_nickname", 1);
		}
		logIn(a.user_mail, "secret1");
		assertTrue(waitFor(() -> imc().getGroupsProvider().getGroupInfoByGid(g.g_id) != null));
		GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class,
				IntentFactory.createGroupChatIntent(app(), g.g_id, g.g_name)).setup().get();
		ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			peer.send("0", 44, GroupsTest.textBody(b, g.g_id, "Hello"));
			// The list fills only after Bob's message arrives; the peer is closed once it is
			// shown.
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
		}
		TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.mv_username);
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals("Bobby", name.getText().toString());

		click(chat, R.id.widget_title_right_viewGroupInfoBtn);
		GroupInfoActivity info = opened(GroupInfoActivity.class);
		click(info, R.id.groupchat_groupinfo_showNickBtn);
		// A newly built row reflects the current setting, so after the toggle the sender name must
		// be GONE.
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.mv_username).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aGroupAvatarChangedWhileAMemberWasAwayShowsAtTheirNextLogin() throws Exception {
		// Bob owns the group and its avatar is red before Alice ever logs in.
		Store.Group g = group("Repainted", b, a);
		synchronized (store) {
			store.avatars.put(g.g_id, png(Color.RED));
		}
		Activity main = logIn(a.user_mail, "secret1");
		// groupAvatarColor returns 0 when no avatar shows; red is not 0, so this waits for the
		// image itself.
		assertTrue(waitFor(() -> groupAvatarColor(main) == Color.RED));
		main.finish();
		// Finishing the main screen and releasing the IM connection models Alice going away before
		// the avatar changes.
		imc().releaseMobileIMSDK();

		synchronized (store) {
			store.avatars.put(g.g_id, png(Color.BLUE));
		}
		Activity again = TestSupport.openMain(TestSupport.launch());
		// After the next launch the new blue avatar must replace the red one cached at the first
		// login.
		assertTrue("the old avatar shows", waitFor(() -> groupAvatarColor(again) == Color.BLUE));
	}

	private static byte[] png(int color) {
		// A 40×40 bitmap filled with one colour is compressed to PNG bytes, so any pixel read back
		// equals the colour passed in.
		Bitmap bm = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Opens the groups tab of the main screen and reads the middle pixel of the first group's avatar (0 when none shows). */
	private static int groupAvatarColor(Activity main) {
		TestSupport.tab(main, R.string.main_tab_groups);
		RecyclerView list = main.findViewById(R.id.groupchat_groups_list_listView);
		// Returns 0 while the groups list is missing or has no rows, which lets waitFor keep
		// polling.
		if (list == null || list.getChildCount() == 0)
			return 0;
		ImageView icon = list.getChildAt(0).findViewById(R.id.groupchat_groups_list_item_imageView);
		// A drawable that is not a BitmapDrawable has no pixels to read, so it also counts as no
		// avatar.
		if (!(icon.getDrawable() instanceof BitmapDrawable))
			return 0;
		Bitmap bm = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		// For a 40×40 avatar this reads pixel (20, 20).
		return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
	}
}
