/*
 * Robolectric tests in which A uses the app and B is an ImPeer logged into IM, so every call
 * signal is a typeu frame. B's signals go out with peer.send(A's uid, typeu, B's uid), and A's are
 * read back by signal, which expects A's uid as the content. Each test opens the friend chat or a
 * main screen, then triggers or receives a call. It follows the app through the voice bar and
 * dialogs in the chat, VideoCallActivity for video, or a notification when no screen exists. B
 * counts as online only while its ImPeer is open.
 */
package com.renvovan.rainbowchat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.renvovan.rainbowchat.TestSupport.ImPeer;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VideoCallActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.clickDialog;
import static com.renvovan.rainbowchat.TestSupport.dialogMessage;
import static com.renvovan.rainbowchat.TestSupport.friends;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice calls in the friend chat and video calls on their screen, signalled over IM with B as a plain IM peer. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends TestSupport.AppTest {
	private final Store store = Store.get();
	/**
	 * A is the account the app logs in as; B is only ever driven through an ImPeer.
	 */
	private Store.User a;
	private Store.User b;

	@Before
	public void setUp() {
		// Camera and microphone permissions are granted before any call screen runs, so the app's
		// permission checks pass.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		// users[0] becomes A and users[1] B; B is in A's roster, which the online and deletion
		// checks below depend on.
		Store.User[] users = friends("Alice", "Bob");
		a = users[0];
		b = users[1];
	}

	@Test
	public void voiceCallOutIsAnsweredAndHungUp() throws Exception {
		try (ImPeer peer = peer()) {
			FriendChattingActivity chat = openChat().get();
			// Choosing voice call with B online sends a typeu 31 frame carrying A's uid and shows
			// a calling dialog.
			plus(chat, R.string.chat_more_voice_call);
			assertEquals(a.user_uid, signal(peer, 31));
			assertTrue("no calling dialog", ShadowDialog.getLatestDialog().isShowing());

			// B's typeu 33 frame replaces the calling dialog with the voice bar and its hang-up
			// button.
			peer.send(a.user_uid, 33, b.user_uid);
			View bar = chat.findViewById(R.id.realtime_voice_bar);
			assertTrue("not talking", waitFor(() -> bar.isShown() && chat.findViewById(R.id.realtime_voice_bar_hangupBtn).isShown()));
			assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

			// Hanging up asks for confirmation; only the positive button sends typeu 35 and hides
			// the bar.
			click(chat, R.id.realtime_voice_bar_hangupBtn);
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			assertEquals(a.user_uid, signal(peer, 35));
			assertEquals(View.GONE, bar.getVisibility());
		}
	}

	@Test
	public void voiceCallInIsAnsweredThenEndedByTheCallerOrDeclined() throws Exception {
		try (ImPeer peer = peer()) {
			FriendChattingActivity chat = openChat().get();
			View bar = chat.findViewById(R.id.realtime_voice_bar);
			// B's typeu 31 frame, arriving while the chat is open, shows the accept prompt in the
			// voice bar and names B through the vv_call_voice_incoming format.
			peer.send(a.user_uid, 31, b.user_uid);
			assertTrue("no prompt", waitFor(() -> chat.findViewById(R.id.realtime_voice_bar_acceptBtn).isShown()));
			assertEquals(app().getString(R.string.vv_call_voice_incoming, "Bob"), TestSupport.text(chat, R.id.realtime_voice_bar_hintView));
			// Accepting sends typeu 33 and shows the hang-up button.
			click(chat, R.id.realtime_voice_bar_acceptBtn);
			assertEquals(a.user_uid, signal(peer, 33));
			assertTrue(chat.findViewById(R.id.realtime_voice_bar_hangupBtn).isShown());

			// A typeu 35 from B ends the call from the caller's side and hides the bar.
			peer.send(a.user_uid, 35, b.user_uid);
			assertTrue("the caller's end did not end the call", waitFor(() -> bar.getVisibility() == View.GONE));

			// A second call from B is declined, and the decline goes out as typeu 34.
			peer.send(a.user_uid, 31, b.user_uid);
			assertTrue(waitFor(() -> chat.findViewById(R.id.realtime_voice_bar_rejectBtn).isShown()));
			click(chat, R.id.realtime_voice_bar_rejectBtn);
			assertEquals(a.user_uid, signal(peer, 34));
			assertEquals(View.GONE, bar.getVisibility());
		}
	}

	/** Offline friends can't be called; a request withdrawn or declined ends it on the other side. */
	@Test
	public void callsToOfflineFriendsAreRefusedAndRequestsEndWhenAbortedOrDeclined() throws Exception {
		FriendChattingActivity chat = openChat().get();
		// No ImPeer is open yet, so B is offline: the voice call is refused with a toast and no
		// calling dialog opens.
		plus(chat, R.string.chat_more_voice_call);
		// The offline text fills its {0} placeholder by replace, not by format arguments, so the
		// expected text is built the same way.
		String offline = app().getString(R.string.general_lover_offline).replace("{0}", "Bob");
		assertEquals(offline, ShadowToast.getTextOfLatestToast());
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog may be one left from earlier, or none at all; either way it must not
		// be the calling dialog.
		assertTrue("a call dialog opened", d == null || d.findViewById(R.id.voice_call_out_dialog_hintView) == null);
		plus(chat, R.string.chat_more_video_call);
		// Video is refused too: once pending work settles, no activity has been started.
		TestSupport.settle();
		assertNull("the video call opened", shadowOf(app()).getNextStartedActivity());

		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		try (ImPeer peer = peer()) {
			// Connecting B's peer must first mark B online in A's roster, or the call below would
			// still be refused.
			assertTrue(waitFor(() -> imc.getFriendsListProvider().getFriendInfoByUid2(b.user_uid).isOnline()));
			plus(chat, R.string.chat_more_voice_call);
			assertEquals(a.user_uid, signal(peer, 31));
			Dialog calling = ShadowDialog.getLatestDialog();
			// Cancelling from the calling dialog withdraws the call with typeu 32 and closes the
			// dialog.
			assertTrue(calling.findViewById(R.id.voice_call_out_dialog_cancelBtn).performClick());
			assertEquals("abort", a.user_uid, signal(peer, 32));
			assertFalse(calling.isShowing());

			plus(chat, R.string.chat_more_voice_call);
			assertEquals(a.user_uid, signal(peer, 31));
			// B's typeu 34 declines A's call: the calling dialog closes and a rejected toast names
			// B.
			peer.send(a.user_uid, 34, b.user_uid);
			assertTrue("declined", waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
			assertEquals(app().getString(R.string.vv_call_rejected, "Bob"), ShadowToast.getTextOfLatestToast());

			// B calls and then withdraws with typeu 32 before A answers; the prompt goes away and
			// a missed call toast shows.
			peer.send(a.user_uid, 31, b.user_uid);
			assertTrue(waitFor(() -> chat.findViewById(R.id.realtime_voice_bar_acceptBtn).isShown()));
			peer.send(a.user_uid, 32, b.user_uid);
			assertTrue("the caller's abort left the prompt", waitFor(() -> !chat.findViewById(R.id.realtime_voice_bar).isShown()));
			assertEquals(app().getString(R.string.vv_call_missed, "Bob"), ShadowToast.getTextOfLatestToast());
		}
		// B drops A: with B out of the roster, a video call is refused alike.
		Thread delete = new Thread(() -> HttpRestHelper.submitDeleteFriendToServer(b.user_uid, a.user_uid));
		// The delete runs on its own thread and is joined, so the call has returned before the
		// roster is polled.
		delete.start();
		delete.join();
		// Once B is gone from A's roster, the video call gets the same offline toast.
		assertTrue(waitFor(() -> imc.getFriendsListProvider().getFriendInfoByUid2(b.user_uid) == null));
		plus(chat, R.string.chat_more_video_call);
		assertEquals(offline, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Out of the chat a call opens it, asking to answer; with no screen of the app, a notification
	 * does, and opened too late it offers to tell the caller of the missed call.
	 */
	@Test
	public void callOutOfTheChatOpensItOrNotifiesAndLateOpenPromptsMissedCall() throws Exception {
		try (ImPeer peer = peer()) {
			// A's main screen is open but no chat, so B's call makes the app start the chat with
			// B, which chatStarted checks.
			Activity main = logIn(a);
			peer.send(a.user_uid, 31, b.user_uid);
			// Built from that Intent, the chat shows the accept prompt at once.
			ActivityController<FriendChattingActivity> chat = Robolectric.buildActivity(FriendChattingActivity.class, chatStarted()).setup();
			assertTrue(chat.get().findViewById(R.id.realtime_voice_bar_acceptBtn).isShown());
			click(chat.get(), R.id.realtime_voice_bar_rejectBtn);
			assertEquals(a.user_uid, signal(peer, 34));
			// Destroying the chat and the main screen leaves the app with no screen, so the next
			// call has to come through a notification.
			chat.pause().stop().destroy();
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);

			peer.send(a.user_uid, 31, b.user_uid);
			NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
			assertTrue("no notification", waitFor(() -> nm.getActiveNotifications().length > 0));
			Notification n = nm.getActiveNotifications()[0].getNotification();
			// The notification's Intent parses to B's uid, then true, then at index 2 the call's
			// time in milliseconds, which the next step backdates.
			ArrayList<?> call = IntentFactory.parseChatIntent(shadowOf(n.contentIntent).getSavedIntent());
			assertEquals(Arrays.asList(b.user_uid, true), call.subList(0, 2));
			// Opened 27 s after the call: idling the looper does not move the wall clock the chat reads, so the call is dated back.
			Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(app(), b.user_uid, true, (Long) call.get(2) - 27_000)).setup();
			// Opened late, the chat asks whether to tell B of the missed call; yes sends that hint
			// to B as a plain text message.
			assertEquals(app().getString(R.string.real_time_chat_be_request_from_notification_timeout_hint), dialogMessage());
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			assertEquals(app().getString(R.string.real_time_chat_be_request_from_notification_timeout_hint_message), nextText(peer));
		}
	}

	/** A main screen destroyed after a second one came to the front leaves the second one's call observers in place. */
	@Test
	public void callsStillReachASecondMainScreenAfterTheFirstIsDestroyed() throws Exception {
		try (ImPeer peer = peer()) {
			Activity first = logIn(a);
			TestSupport.openMain(IntentFactory.createPortalIntent(app()));
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(first);
			peer.send(a.user_uid, 31, b.user_uid);
			// chatStarted fails unless the call made the app start the chat with B.
			chatStarted();
		}
	}

	/** A's video call, declined by B and then answered, switched and hung up. */
	@Test
	public void videoCallOutIsDeclinedOrAnsweredSwitchedAndHungUp() throws Exception {
		try (ImPeer peer = peer()) {
			FriendChattingActivity chat = openChat().get();
			// Choosing video call starts VideoCallActivity, which sends typeu 17 with A's uid.
			plus(chat, R.string.chat_more_video_call);
			ActivityController<VideoCallActivity> declined = callStarted();
			assertEquals(a.user_uid, signal(peer, 17));
			// B's typeu 20 declines: the screen finishes with a rejected toast, and the controller
			// is destroyed before the next call.
			peer.send(a.user_uid, 20, b.user_uid);
			assertTrue("B's decline", waitFor(declined.get()::isFinishing));
			assertEquals(app().getString(R.string.vv_call_rejected, "Bob"), ShadowToast.getTextOfLatestToast());
			declined.pause().stop().destroy();

			plus(chat, R.string.chat_more_video_call);
			VideoCallActivity call = callStarted().get();
			assertEquals(a.user_uid, signal(peer, 17));
			// B's typeu 19 answers, and the switch button and remote view appear.
			peer.send(a.user_uid, 19, b.user_uid);
			assertTrue("not talking", waitFor(() -> call.findViewById(R.id.video_call_switchBtn).isShown()));
			assertTrue(call.findViewById(R.id.video_call_remoteView).isShown());
			// A typeu 15 from B hides the remote view; A's switch button then sends typeu 16, and
			// the remote view shows again.
			peer.send(a.user_uid, 15, b.user_uid);
			assertTrue("the peer's voice only", waitFor(() -> !call.findViewById(R.id.video_call_remoteView).isShown()));
			click(call, R.id.video_call_switchBtn);
			assertEquals(a.user_uid, signal(peer, 16));
			assertTrue(call.findViewById(R.id.video_call_remoteView).isShown());

			// Hanging up sends typeu 14 and finishes the screen with no wait needed.
			click(call, R.id.video_call_hangupBtn);
			assertEquals(a.user_uid, signal(peer, 14));
			assertTrue(call.isFinishing());
		}
	}

	/** B's video calls out of the chat: answered then ended by B, declined, withdrawn. */
	@Test
	public void videoCallInIsAnsweredDeclinedOrWithdrawn() throws Exception {
		try (ImPeer peer = peer()) {
			// Only the main screen is open, so each typeu 17 frame from B makes the app start
			// VideoCallActivity.
			logIn(a);

			peer.send(a.user_uid, 17, b.user_uid);
			ActivityController<VideoCallActivity> call = callStarted();
			assertEquals(app().getString(R.string.vv_call_video_incoming, "Bob"), TestSupport.text(call.get(), R.id.video_call_hintView));
			// Accepting sends typeu 19; B's typeu 14 then ends the call and finishes the screen.
			click(call.get(), R.id.video_call_acceptBtn);
			assertEquals(a.user_uid, signal(peer, 19));
			peer.send(a.user_uid, 14, b.user_uid);
			assertTrue("B's end", waitFor(call.get()::isFinishing));
			call.pause().stop().destroy();

			peer.send(a.user_uid, 17, b.user_uid);
			ActivityController<VideoCallActivity> declined = callStarted();
			// Declining sends typeu 20 and finishes the screen at once.
			click(declined.get(), R.id.video_call_rejectBtn);
			assertEquals(a.user_uid, signal(peer, 20));
			assertTrue(declined.get().isFinishing());
			declined.pause().stop().destroy();

			peer.send(a.user_uid, 17, b.user_uid);
			VideoCallActivity withdrawn = callStarted().get();
			// B's typeu 18 withdraws the call before A answers: the screen finishes with a missed
			// call toast.
			peer.send(a.user_uid, 18, b.user_uid);
			assertTrue("B's abort", waitFor(withdrawn::isFinishing));
			assertEquals(app().getString(R.string.vv_call_missed, "Bob"), ShadowToast.getTextOfLatestToast());
		}
	}

	private ImPeer peer() throws IOException {
		// B's connection to IM, logged in with a token the store issues for B; try-with-resources
		// closes it, after which B is offline for A.
		return new ImPeer(b.user_uid, store.issueToken(b.user_uid));
	}

	/** A logs in through the screens and opens the chat with B once B is in A's roster. */
	private ActivityController<FriendChattingActivity> openChat() throws InterruptedException {
		logIn(a);
		// Built with setup, so the chat is created, started and resumed and its views can be
		// clicked.
		return Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(app(), b.user_uid)).setup();
	}

	/** The video call screen the app started, shown. */
	private static ActivityController<VideoCallActivity> callStarted() throws InterruptedException {
		// The Intent that nextStarted returns must name VideoCallActivity; the screen is then
		// built from it, so it reads the same extras the app put in.
		Intent next = nextStarted();
		assertNotNull("no call screen", next);
		assertEquals(VideoCallActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(VideoCallActivity.class, next).setup();
	}

	/** The chat with B that the app started, being called. */
	private Intent chatStarted() throws InterruptedException {
		// Index 0 of the parsed chat Intent is the friend's uid and index 1 must be true. The
		// Intent is returned unbuilt, so the caller decides when the chat is created.
		Intent next = nextStarted();
		assertNotNull("the chat did not open", next);
		assertEquals(FriendChattingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(b.user_uid, IntentFactory.parseChatIntent(next).get(0));
		assertEquals(true, IntentFactory.parseChatIntent(next).get(1));
		return next;
	}

	/** Opens the "+" panel and taps the entry with that text. */
	private static void plus(Activity chat, int textRes) {
		// The panel is the first child of the bottom content frame; each entry's view is built
		// with getView and read as a TextView to match the label.
		click(chat, R.id.chatting_list_view_plusBtn);
		GridView grid = (GridView) ((android.view.ViewGroup) chat.findViewById(R.id.chatting_list_view_bottomContentFL)).getChildAt(0);
		String text = app().getString(textRes);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (text.equals(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString())) {
				// performItemClick, with the entry's position as both position and id, fires the
				// grid's item listener as a tap would.
				grid.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no entry " + text);
	}

	/** The content of the next data frame of that typeu from A (others are skipped), or null. */
	private String signal(ImPeer peer, int typeu) throws IOException {
		// Idling the main looper first lets work queued by the preceding click run before frames
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Each read waits up to 5 s; a null from next ends the search, so a signal that never
		// comes yields null and the caller's equality assertion fails.
		for (JsonObject f; (f = peer.next("data", 5000)) != null; ) {
			// Frames of another typeu, or from anyone but A, are dropped and reading goes on.
			if (f.get("typeu").getAsInt() == typeu && a.user_uid.equals(f.get("from").getAsString()))
				return f.get("dc").getAsString();
		}
		return null;
	}

	/** The next text message (type 0) from A. */
	private String nextText(ImPeer peer) throws IOException {
		// Text messages arrive as typeu 3 frames whose dc is a chat body. Bodies whose getTy is
		// not 0 are skipped, and null comes back once signal finds no more typeu 3 frames.
		for (String dc; (dc = signal(peer, 3)) != null; ) {
			MsgBodyRoot body = MsgBodyRoot.parseFromSender(dc);
			if (body != null && body.getTy() == 0)
				return body.getM();
		}
		return null;
	}

	/** With no screen of the app, the notification of B's video call opens the call screen, offering to answer. */
	@Test
	public void videoCallNotificationOpensTheCallScreenToAnswer() throws Exception {
		try (ImPeer peer = peer()) {
			// Logs in by mail and password, then waits until B is in A's roster before the main
			// screen is destroyed.
			Activity main = logIn(a.user_mail, "secret1");
			IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
			assertTrue(waitFor(() -> imc.getFriendsListProvider().isUserInRoster2(b.user_uid)));
			// With the main screen destroyed the app has no screen, so B's typeu 17 frame can only
			// show a notification.
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);

			peer.send(a.user_uid, 17, b.user_uid);
			NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
			assertTrue("no notification", waitFor(() -> nm.getActiveNotifications().length > 0));
			// The notification's Intent targets VideoCallActivity itself; built from it, the
			// screen shows the incoming hint and lets A accept with typeu 19.
			Intent tap = shadowOf(nm.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
			assertEquals(VideoCallActivity.class.getName(), tap.getComponent().getClassName());
			VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class, tap).setup().get();
			assertEquals(app().getString(R.string.vv_call_video_incoming, "Bob"), TestSupport.text(call, R.id.video_call_hintView));
			click(call, R.id.video_call_acceptBtn);
			assertEquals(a.user_uid, signal(peer, 19));
		}
	}
}
