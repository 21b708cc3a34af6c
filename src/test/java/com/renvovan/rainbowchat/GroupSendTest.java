/*
 * Robolectric tests of group send, where one message goes to several friends. Alice ticks friends
 * in MultiChoiceActivity, which returns their uids under LIST_DATA to UserActivity, and
 * UserActivity then opens MultiChattingActivity. Some tests instead build MultiChattingActivity
 * directly with that extra. Each chosen friend has an ImPeer connection; next() waits for a data
 * frame of a given chat type, and body() parses it. The tests also check files uploaded to the
 * REST side and the messages kept locally under each friend with their send status.
 */
package com.renvovan.rainbowchat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.normerex.activity.MultiChattingActivity;
import com.normerex.activity.MultiChoiceActivity;
import com.renvovan.rainbowchat.TestSupport.ImPeer;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.UserChooseActivity;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ShortVideoRecordActivity;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.Servers;
import standin.server.Store;

import static com.renvovan.rainbowchat.ChatActionsTest.forResult;
import static com.renvovan.rainbowchat.ChatActionsTest.layOut;
import static com.renvovan.rainbowchat.ChatActionsTest.opened;
import static com.renvovan.rainbowchat.ChatActionsTest.picture;
import static com.renvovan.rainbowchat.ChatActionsTest.plus;
import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.clickDialog;
import static com.renvovan.rainbowchat.TestSupport.friends;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.passResult;
import static com.renvovan.rainbowchat.TestSupport.settle;
import static com.renvovan.rainbowchat.TestSupport.tabBarButton;
import static com.renvovan.rainbowchat.TestSupport.type;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static com.renvovan.rainbowchat.TestSupport.waitForFriends;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending to several friends at once from the user's page. */
@RunWith(RobolectricTestRunner.class)
public class GroupSendTest extends TestSupport.AppTest {
	private final Store store = Store.get();
	private Store.User a;
	private Store.User b;
	private Store.User c;
	private Store.User d;

	@Before
	public void setUp() {
		// Four users from friends(); Alice logs in, and the contact chooser later expects her
		// three friends Bob, Carol and Dave.
		Store.User[] users = friends("Alice", "Bob", "Carol", "Dave");
		a = users[0];
		b = users[1];
		c = users[2];
		d = users[3];
	}

	@Test
	public void groupSendFromTheUserPageGivesEachChosenFriendItsOwnTextAndCard() throws Exception {
		// All three peers connect before Alice logs in so that none of them misses a frame; Dave's
		// connection is used to show he gets nothing.
		try (ImPeer bob = peer(b); ImPeer carol = peer(c); ImPeer dave = peer(d)) {
			Activity main = logIn(a.user_mail, "secret1");
			waitForRoster();
			tabBarButton(main, app().getString(R.string.main_tab_me)).performClick();
			UserActivity me = opened(UserActivity.class);
			click(me, R.id.user_activity_groupSendBtn);
			ShadowActivity.IntentForResult choose = forResult(me, MultiChoiceActivity.class);
			MultiChoiceActivity picker = Robolectric.buildActivity(MultiChoiceActivity.class, choose.intent).setup().get();
			RecyclerView rows = picker.findViewById(R.id.rvMain);
			// Lays out the picker's rows so that tick can find them among the RecyclerView's
			// children.
			layOut(rows);
			tick(rows, "Bob");
			tick(rows, "Carol");
			click(picker, R.id.btnOk);
			// Hands the picker's result to the user page, which then opens the group-send screen.
			passResult(picker, choose.intent, me);
			MultiChattingActivity multi = opened(MultiChattingActivity.class);

			type(multi, R.id.chatting_list_view_msgEdit, "Hello you two");
			click(multi, R.id.chatting_list_view_sendBtn);
			// The typed text arrives as type 0 at each friend, addressed to that friend's own uid.
			JsonObject toBob = next(bob, 0);
			JsonObject toCarol = next(carol, 0);
			assertEquals("Hello you two", body(toBob).getM());
			assertEquals(b.user_uid, body(toBob).getT());
			assertEquals("Hello you two", body(toCarol).getM());
			assertEquals(c.user_uid, body(toCarol).getT());
			// Different "fp" values show that each friend received a message of their own rather
			// than one shared frame.
			assertNotEquals("one message for both", toBob.get("fp").getAsString(), toCarol.get("fp").getAsString());

			// Sends a contact card: the chooser lists Alice's three friends, and Dave is ticked as
			// the card's subject.
			plus(multi, R.string.general_contact_desc);
			ShadowActivity.IntentForResult card = forResult(multi, UserChooseActivity.class);
			UserChooseActivity chooser = Robolectric.buildActivity(UserChooseActivity.class, card.intent).setup().get();
			RecyclerView friends = chooser.findViewById(R.id.user_choose_list_listView);
			assertTrue(waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getItemCount() == 3));
			layOut(friends);
			for (int i = 0; i < friends.getChildCount(); i++)
				if ("Dave".contentEquals(((TextView) friends.getChildAt(i).findViewById(R.id.user_choose_list_item_nameView)).getText()))
					assertTrue(friends.getChildAt(i).findViewById(R.id.user_choose_list_item_contentLL).performClick());
			assertTrue(chooser.getCustomeTitleBar().getRightGeneralButton().performClick());
			passResult(chooser, card.intent, multi);
			// The card arrives as type 7, and its ContactMeta names Dave.
			assertEquals(d.user_uid, ContactMeta.fromJSON(body(next(bob, 7)).getM()).getUid());
			assertEquals(d.user_uid, ContactMeta.fromJSON(body(next(carol, 7)).getM()).getUid());
			// Drains Dave's frames until 300 ms pass without one; body() returns null only for
			// frames from "0", so any chat message to Dave fails the test.
			for (JsonObject f; (f = dave.next("data", 300)) != null; )
				assertNull("Dave was not chosen", body(f));
		}
	}

	@Test
	public void aTickStaysWithItsFriendWhenTheListScrollsAndItsRowShowsAnother() throws Exception {
		// Thirty more friends make the list far taller than the 300‑pixel viewport used below.
		synchronized (store) {
			for (int i = 0; i < 30; i++)
				store.makeFriends(a.user_uid, TestSupport.user("Friend " + i).user_uid);
		}
		Activity main = logIn(a);
		tabBarButton(main, app().getString(R.string.main_tab_me)).performClick();
		UserActivity me = opened(UserActivity.class);
		click(me, R.id.user_activity_groupSendBtn);
		MultiChoiceActivity picker = Robolectric.buildActivity(MultiChoiceActivity.class, forResult(me, MultiChoiceActivity.class).intent).setup().get();
		RecyclerView rows = picker.findViewById(R.id.rvMain);
		// A 1080×300 size binds only the first few rows, so scrolling recycles their views for
		// other friends.
		rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1080, 300);
		assertTrue(rows.getChildAt(0).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick());
		// Scrolling 5000 pixels moves the first ticked row out of view, and its view can be reused
		// for another friend.
		rows.scrollBy(0, 5000);
		click(picker, R.id.btnOk);
		assertTrue("the tick was lost", picker.isFinishing());
		// The result must hold exactly the first friend's uid, so the tick stayed with the friend
		// and not with the recycled view.
		assertEquals(Arrays.asList(picker.getAdapter().getItem(0).getUser_uid()),
				shadowOf(picker).getResultIntent().getStringArrayListExtra(MultiChoiceActivity.LIST_DATA));
	}

	@Test
	public void pictureVoiceAndFileAreUploadedOnceAndEachFriendGetsItsOwnMessage() throws Exception {
		try (ImPeer bob = peer(b); ImPeer carol = peer(c)) {
			logIn(a.user_mail, "secret1");
			waitForRoster();
			// Builds the group-send screen directly with Bob's and Carol's uids under LIST_DATA,
			// skipping the picker.
			MultiChattingActivity multi = Robolectric.buildActivity(MultiChattingActivity.class, new Intent(app(), MultiChattingActivity.class)
					.putStringArrayListExtra(MultiChoiceActivity.LIST_DATA, new ArrayList<>(Arrays.asList(b.user_uid, c.user_uid)))).setup().get();

			plus(multi, R.string.general_image_desc);
			// A null class means the started intent is implicit; here it is the content chooser
			// for images.
			ShadowActivity.IntentForResult pick = forResult(multi, null);
			assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
			shadowOf(multi).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
			String picture = body(next(bob, 1)).getM();
			assertEquals(picture, body(next(carol, 1)).getM());
			// Both friends receive the same picture name, which exists once in the REST file store
			// under "image/".
			assertNotNull("not uploaded", Servers.rest().msgFiles.get("image/" + picture));

			shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
			plus(multi, R.string.user_info_take_photo);
			ShadowActivity.IntentForResult camera = forResult(multi, null);
			Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The camera intent names an output Uri; copying a picture into the cache dir under
			// its last path segment emulates the camera writing there.
			Files.copy(picture().toPath(), new File(app().getCacheDir(), output.getLastPathSegment()).toPath());
			// The camera result carries no data intent, so the screen must read the file it asked
			// the camera to write.
			shadowOf(multi).receiveResult(camera.intent, Activity.RESULT_OK, null);
			assertEquals("a photo the camera answers without data", body(next(bob, 1)).getM(), body(next(carol, 1)).getM());

			shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
			click(multi, R.id.chatting_list_view_voiceRecordBtn);
			Dialog voice = ShadowDialog.getLatestDialog();
			assertTrue(voice.findViewById(R.id.send_voice_recordBtn).performClick());
			// The first tap starts recording, two seconds of main-looper time pass, and the second
			// tap stops it and sends the voice as type 2.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertTrue(voice.findViewById(R.id.send_voice_recordBtn).performClick());
			String sound = body(next(bob, 2)).getM();
			assertEquals(sound, body(next(carol, 2)).getM());
			assertNotNull("the voice was not uploaded", Servers.rest().msgFiles.get("voice/" + sound));

			IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
			for (Store.User friend : new Store.User[]{b, c}) {
				List<Message> kept = imc.getMessagesProvider().getMessages(app(), friend.user_uid).getDataList();
				// Each friend keeps three local messages, the picture, the photo and the voice,
				// and each must reach send status 1.
				assertEquals(3, kept.size());
				for (Message m : kept)
					assertTrue("not marked sent: " + m, waitFor(() -> m.getSendStatus() == 1));
			}
			FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(app(), b.user_uid)).setup().get();
			settle();
			assertEquals(3, ((ListView) chat.findViewById(R.id.chatting_list_view_listView)).getAdapter().getCount());
			JsonObject again;
			// Opening Bob's chat must not send anything again; Bob may only get server frames or
			// messages of type 90 and above.
			while ((again = bob.next("data", 500)) != null)
				assertTrue("sent again when the chat opened", body(again) == null || body(again).getTy() >= 90);

			plus(multi, R.string.general_bigfile_desc);
			ShadowActivity.IntentForResult chooseFile = forResult(multi, null);
			File doc = new File(app().getCacheDir(), unique("doc") + ".txt");
			try (FileOutputStream out = new FileOutputStream(doc)) {
				out.write("minutes of the meeting".getBytes("UTF-8"));
			}
			shadowOf(multi).receiveResult(chooseFile.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
			// A file goes out as type 5 with FileMeta JSON; both friends get the same MD5, so the
			// same content was sent to each.
			FileMeta file = FileMeta.fromJSON(body(next(bob, 5)).getM());
			assertEquals(doc.getName(), file.getFileName());
			assertEquals(file.getFileMd5(), FileMeta.fromJSON(body(next(carol, 5)).getM()).getFileMd5());
		}
	}

	// ------------------------------------------------------------------------------------------ helpers

	private ImPeer peer(Store.User u) throws IOException {
		return new ImPeer(u.user_uid, store.issueToken(u.user_uid));
	}

	private void waitForRoster() throws InterruptedException {
		waitForFriends(a);
	}

	/** Ticks the row of the picker named name. */
	private static void tick(RecyclerView rows, String name) {
		// Matches rows by displayed name, so the rows must already be laid out; a missing name
		// fails the test.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (name.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.groupchat_groupmember_list_item_nameView)).getText())) {
				assertTrue(rows.getChildAt(i).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick());
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The next data frame carrying a chat message of type ty that the peer gets (others skipped). */
	private static JsonObject next(ImPeer peer, int ty) throws IOException {
		// Each pass runs 25 ms of main-looper time and then polls the peer for 25 ms. Only empty
		// polls use up the 200 passes, because i-- gives back the count for any frame that
		// arrives, so skipped frames do not shorten the wait.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			JsonObject f = peer.next("data", 25);
			MsgBodyRoot body = f == null ? null : body(f);
			if (body != null && body.getTy() == ty)
				return f;
			if (f != null)
				i--;
		}
		throw new AssertionError("no message of type " + ty);
	}

	private static MsgBodyRoot body(JsonObject frame) {
		// Frames from "0" come from the server, not from a sender, so they return null; any other
		// frame's "dc" is parsed as a sender's message body.
		return "0".equals(frame.get("from").getAsString()) ? null : MsgBodyRoot.parseFromSender(frame.get("dc").getAsString());
	}

	@Test
	public void aFileAndAShortVideoForSeveralFriendsShowOnTheScreenAndAreKeptUnderEachFriend() throws Exception {
		try (ImPeer bob = peer(b); ImPeer carol = peer(c)) {
			shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
			logIn(a.user_mail, "secret1");
			waitForRoster();
			MultiChattingActivity multi = Robolectric.buildActivity(MultiChattingActivity.class, new Intent(app(), MultiChattingActivity.class)
					.putStringArrayListExtra(MultiChoiceActivity.LIST_DATA, new ArrayList<>(Arrays.asList(b.user_uid, c.user_uid)))).setup().get();
			ListView list = multi.findViewById(R.id.chatting_list_view_listView);

			plus(multi, R.string.general_bigfile_desc);
			ShadowActivity.IntentForResult chooseFile = forResult(multi, null);
			File doc = new File(app().getCacheDir(), unique("plan") + ".txt");
			Files.write(doc.toPath(), "the plan for the week".getBytes("UTF-8"));
			shadowOf(multi).receiveResult(chooseFile.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
			// The file must also show on the group-send screen, with its name as the row's
			// content.
			assertTrue("not on the group-send screen", waitFor(() -> list.getAdapter().getCount() == 1));
			assertEquals(doc.getName(), String.valueOf(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.mv_chatcontent)).getText()));
			assertEquals(doc.getName(), FileMeta.fromJSON(body(next(bob, 5)).getM()).getFileName());
			assertEquals(doc.getName(), FileMeta.fromJSON(body(next(carol, 5)).getM()).getFileName());

			plus(multi, R.string.general_shortvideo_desc);
			ShadowActivity.IntentForResult record = forResult(multi, ShortVideoRecordActivity.class);
			ShortVideoRecordActivity recorder = Robolectric.buildActivity(ShortVideoRecordActivity.class, record.intent).setup().get();
			// Two taps with settle between them record a short clip; the confirm dialog after the
			// result sends it as type 6.
			click(recorder, R.id.short_video_record_recordBtn);
			settle();
			click(recorder, R.id.short_video_record_recordBtn);
			passResult(recorder, record.intent, multi);
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			next(bob, 6);
			next(carol, 6);

			IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
			for (Store.User friend : new Store.User[]{b, c}) {
				List<Message> kept = imc.getMessagesProvider().getMessages(app(), friend.user_uid).getDataList();
				// Under each friend, the file is kept first and the video second, and both must
				// reach send status 1.
				assertTrue(friend.nickname + "'s file and video, sent", waitFor(() -> kept.size() == 2 && kept.get(0).getMsgType() == 5
						&& kept.get(1).getMsgType() == 6 && kept.get(0).getSendStatus() == 1 && kept.get(1).getSendStatus() == 1));
			}
		}
	}
}
