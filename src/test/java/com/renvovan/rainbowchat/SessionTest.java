/*
 * Tests the session lifecycle under Robolectric: logout from the user page, the login screen's
 * back key, a kick by a login of the same account elsewhere with and without a screen open, losing
 * and regaining the IM link, and what an IM login fetches. Each test checks both sides: the
 * Store's online set and logout records through helpers that lock the Store, and the IM client
 * manager's providers and the auto-login preference on the device. ImPeer acts as a second IM
 * client and is opened in try-with-resources, so it is closed when the test block ends.
 */
package com.renvovan.rainbowchat;

import android.content.DialogInterface;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.TestSupport.ImPeer;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.selsatec.android.AppManager;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import standin.server.Servers;
import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.clickDialog;
import static com.renvovan.rainbowchat.TestSupport.dialogMessage;
import static com.renvovan.rainbowchat.TestSupport.friends;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.restartServers;
import static com.renvovan.rainbowchat.TestSupport.text;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.user;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends TestSupport.AppTest {
	private final Store store = Store.get();

	private IMClientManager imc() {
		return MyApplication.getInstance2().getIMClientManager();
	}

	private boolean online(String uid) {
		synchronized (store) {
			return store.online.contains(uid);
		}
	}

	/**
	 * A logout counts only when it was recorded and the user has also left the online set; either
	 * one alone is not enough.
	 */
	private boolean loggedOut(String uid) {
		synchronized (store) {
			return store.logouts.contains(uid) && !store.online.contains(uid);
		}
	}

	private static boolean autoLogin() {
		// Reads the auto-login flag of the stored default login.
		return PreferencesToolkits.getDefaultLoginName(app()).isAutoLogin();
	}

	@Test
	public void logoutFromTheUserPageTellsBothServersAndGoesBackToTheLogin() throws Exception {
		Store.User u = user("Leaving");
		MainActivity main = (MainActivity) logIn(u);
		assertTrue(online(u.user_uid));
		// Built directly rather than opened by a click.
		UserActivity me = Robolectric.buildActivity(UserActivity.class).setup().get();

		click(me, R.id.user_activity_logoutBtn);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The logout reaches the Store asynchronously, so the check polls.
		assertTrue(waitFor(() -> loggedOut(u.user_uid)));
		assertNotNull(opened(LoginActivity.class));
		// Both screens finish, the auto-login flag and the local user are cleared, and the process
		// stays alive.
		assertTrue(main.isFinishing() && me.isFinishing());
		assertFalse(autoLogin());
		assertNull(imc().getLocalUserInfo());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void theLoginScreensBackKeyAsksThenLogsOutAndEndsTheApp() throws Exception {
		Store.User u = user("Back key");
		logIn(u);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		login.onBackPressed();
		// A first press answered with the negative button must change nothing; settle lets any
		// pending work run before the check.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		TestSupport.settle();
		assertTrue(online(u.user_uid));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		login.onBackPressed();
		// A second press confirmed with the positive button logs out and kills the process.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> loggedOut(u.user_uid)));
		assertTrue(waitFor(() -> ShadowProcess.wasKilled(Process.myPid())));
		assertTrue(login.isFinishing());
	}

	@Test
	public void aLoginOfTheSameAccountElsewhereKicksThisDeviceBackToTheLogin() throws Exception {
		Store.User u = user("Kicked");
		MainActivity main = (MainActivity) logIn(u);

		// The peer logs in as the same user with this device's own token.
		try (ImPeer elsewhere = new ImPeer(u.user_uid, imc().getLocalUserInfo().getToken())) {
			// The peer's login must return code 0 before the kick is looked for.
			assertEquals(0, elsewhere.loginCode);
			assertTrue(waitFor(() -> dialogMessage() != null));
			assertEquals(app().getString(R.string.kickout_prompt_comtent_duplicate_login), dialogMessage());
			assertFalse(autoLogin());
			// while the dialog shows, the kicked device does not log in again (which would kick the other one in turn)
			assertNull(elsewhere.next("kickout", 4000));
			// The kicked device is disconnected while its dialog shows.
			assertFalse(ClientCoreSDK.getInstance().isConnectedToServer());

			clickDialog(DialogInterface.BUTTON_POSITIVE);
			// The login form comes back filled with the account's mail.
			assertEquals(u.user_mail, text(opened(LoginActivity.class), R.id.login_form_uidEdit));
			assertTrue(main.isFinishing());
			assertNull(imc().getLocalUserInfo());
			// The account stays online, held by the other login.
			assertTrue(online(u.user_uid));
		}
	}

	@Test
	public void aKickWithNoScreenOpenOnlyToastsAndKeepsTheAutoLogin() throws Exception {
		Store.User u = user("Background");
		logIn(u);
		// With every screen closed, no activity can host a dialog.
		AppManager.getAppManager().finishAllActivity();

		try (ImPeer elsewhere = new ImPeer(u.user_uid, imc().getLocalUserInfo().getToken())) {
			assertEquals(0, elsewhere.loginCode);
			assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
			assertEquals(app().getString(R.string.kickout_prompt_comtent_duplicate_login), ShadowToast.getTextOfLatestToast());
			assertNull(dialogMessage());
			// Unlike the kick with a screen open, this keeps auto-login on.
			assertTrue(autoLogin());
		}
	}

	@Test
	public void aLostImLinkShowsOnTheConversationsTabAndTheReconnectFetchesWhatCameMeanwhile() throws Exception {
		Store.User[] users = friends("Dropped", "Friend");
		Store.User u = users[0];
		Store.User friend = users[1];
		MainActivity main = (MainActivity) logIn(u);
		View hint = main.findViewById(R.id.main_alarms_list_netConnectionFaildHintView);
		assertEquals(View.GONE, hint.getVisibility());

		boolean shown;
		// Stopping the IM server drops the link while the HTTP side keeps running.
		Servers.im().stop();
		try {
			shown = waitFor(() -> hint.getVisibility() == View.VISIBLE);
			synchronized (store) {
				// Queued for u while the link is down, so only a fetch after reconnecting can
				// deliver it.
				store.offlineMessages.add(new Store.ChatMsg(friend.user_uid, u.user_uid, 0, "While you were away",
						System.currentTimeMillis(), UUID.randomUUID().toString()));
			}
		} finally {
			// Restarting in finally brings the servers back even if the wait throws; shown is
			// asserted only after the restart.
			restartServers();
		}
		assertTrue(shown);
		assertTrue(waitFor(() -> hint.getVisibility() == View.GONE));
		assertTrue(ClientCoreSDK.getInstance().isConnectedToServer());
		// The reconnect must fetch the queued text, shown as the type 4 alarm keyed by the
		// friend's uid.
		assertTrue(waitFor(() -> imc().getAlarmsProvider().getAlarmDto(4, friend.user_uid) != null));
		assertEquals("While you were away", imc().getAlarmsProvider().getAlarmDto(4, friend.user_uid).getAlarmContent());
	}

	@Test
	public void eachImLoginFetchesTheRosterGroupsOfflineMessagesAndFriendRequests() throws Exception {
		Store.User[] users = friends("Returning", "Old friend");
		Store.User u = users[0];
		Store.User friend = users[1];
		Store.User stranger = user("Stranger");
		Store.Group group;
		synchronized (store) {
			// The friend owns the group, and u is added as a member.
			group = store.addGroup(unique("Team "), friend.user_uid);
			store.addMember(group, u.user_uid);
		}
		// Both peers log in with freshly issued tokens, send while u is offline, and are closed
		// before u logs in.
		try (ImPeer f = new ImPeer(friend.user_uid, store.issueToken(friend.user_uid));
			 ImPeer s = new ImPeer(stranger.user_uid, store.issueToken(stranger.user_uid))) {
			f.send(u.user_uid, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(
					friend.user_uid, u.user_uid, "Sent while you were out", 0)));
			// Addressed to "0" with type 5, the body carries u's uid and a description; the checks
			// below expect it to arrive as a friend request from the stranger.
			s.send("0", 5, "{\"friendUserUid\":\"" + u.user_uid + "\",\"desc\":\"Hi\"}");
		}

		MainActivity main = (MainActivity) logIn(u);

		// All four items must arrive from this one login; waitFor polls until every condition
		// holds.
		assertTrue(waitFor(() -> imc().getFriendsListProvider().isUserInRoster2(friend.user_uid)
				&& imc().getGroupsProvider().getGroupInfoByGid(group.g_id) != null
				&& imc().getFriendsReqProvider().getUnreadCount() == 1
				&& imc().getAlarmsProvider().getAlarmDto(4, friend.user_uid) != null));
		// Only the friend is in the roster; the stranger who sent a request is not.
		assertEquals(1, imc().getFriendsListProvider().size());
		Message m = imc().getMessagesProvider().getMessages(app(), friend.user_uid).getDataList().get(0);
		assertEquals("Sent while you were out", m.getText());
		// The request alarm is type 1 with a null key, and its first extra string names the
		// requester.
		AlarmDto request = imc().getAlarmsProvider().getAlarmDto(1, null);
		assertEquals(stranger.user_uid, request.getExtraString1());

		RecyclerView list = main.findViewById(R.id.main_alarms_list_listView);
		// Two conversation rows are expected: the friend's chat and the friend request.
		assertTrue(waitFor(() -> list.getChildCount() == 2));
		String shown = "";
		// Joins each row as "title: message" so the checks below can match it and print it on
		// failure.
		for (int i = 0; i < list.getChildCount(); i++) {
			View item = list.getChildAt(i);
			shown += ((TextView) item.findViewById(R.id.main_alarms_list_item_titleView)).getText() + ": "
					+ ((TextView) item.findViewById(R.id.main_alarms_list_item_msgView)).getText() + "\n";
		}
		assertTrue(shown, shown.contains("Old friend: Sent while you were out"));
		assertTrue(shown, shown.contains(app().getString(R.string.cache_alarm_friend_req_content, "Stranger")));
	}
}
