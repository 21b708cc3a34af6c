/*
 * Logs a user in through the screens and exercises the user page, reached either from the avatar
 * of one's own message in a chat or built directly. The avatar tests pick the second entry of the
 * avatar dialog, take the ACTION_PICK Intent the page starts, write a real PNG to the cache
 * directory and hand it back as the gallery result. They then wait until the server's store holds
 * the new avatar, with a file name beginning with the user's uid and an underscore, and until the
 * app's local user has the same name. Another test clicks each entry of the page and checks the
 * activity it starts.
 */
package com.renvovan.rainbowchat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.normerex.activity.LanguageActivity;
import com.normerex.activity.MultiChoiceActivity;
import com.normerex.activity.PasswordQuestionActivity;
import com.normerex.activity.wallet.MyWalletActivity;
import com.renvovan.mall.logic.shop.ShopCarActivity;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeGenerateActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.text;
import static com.renvovan.rainbowchat.TestSupport.type;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.user;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserPageTest extends TestSupport.AppTest {
	private final Store store = Store.get();
	/**
	 * A new user for each test, made in setUp, so the avatars and friends of one test never affect
	 * another.
	 */
	private Store.User me;

	@Before
	public void setUp() {
		me = user("Page owner");
	}

	@Test
	public void onesOwnAvatarInAChatOpensThePageWhereAPickedPictureBecomesTheAvatar() throws Exception {
		Store.User friend = user("Friend");
		synchronized (store) {
			store.makeFriends(me.user_uid, friend.user_uid);
		}
		// logIn(me) also waits until the friend is in the roster before the chat is opened.
		logIn(me);
		FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
				IntentFactory.createChatIntent(app(), friend.user_uid)).setup().get();
		type(chat, R.id.chatting_list_view_msgEdit, "hi");
		click(chat, R.id.chatting_list_view_sendBtn);
		ListView list = chat.findViewById(R.id.chatting_list_view_listView);
		// The sent message must become the list's only row; the row's view is then built from the
		// adapter and the avatar in it is clicked.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
		assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.mv_userhead).performClick());

		// The page must show the owner's nickname, and the account view must contain the mail used
		// to log in.
		UserActivity page = opened(UserActivity.class);
		assertEquals("Page owner", text(page, R.id.user_activity_nicknameView));
		assertTrue(text(page, R.id.user_activity_accountView).contains(me.user_mail));

		click(page, R.id.user_activity_avatarView);
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Position 1 of the avatar choices is the entry that starts ACTION_PICK, as the next
		// assertion checks; view, position and id are passed as the ListView's click listener
		// expects them.
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		Intent gallery = nextStarted();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File picture = new File(app().getCacheDir(), "picked.png");
		// A real 64 by 48 PNG is written so that the app has an image file it can decode as a
		// bitmap.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
		// The result the gallery would return is delivered by hand, with the file URI as its data.
		shadowOf(page).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// The picked picture is shown at once as a Bitmap in the avatar's tag, while the upload to
		// the server is awaited separately.
		assertTrue(((ImageView) page.findViewById(R.id.user_activity_avatarView)).getTag() instanceof Bitmap);
		assertTrue(waitFor(() -> store.avatars.containsKey(me.user_uid)));
		// The stored file name begins with the owner's uid and an underscore.
		assertTrue(me.userAvatarFileName.startsWith(me.user_uid + "_"));
	}

	@Test
	public void eachEntryOfThePageOpensItsScreen() throws Exception {
		logIn(me);
		// Built without an Intent, as the page only needs the logged-in user.
		UserActivity page = Robolectric.buildActivity(UserActivity.class).setup().get();
		int[] buttons = {R.id.user_activity_qrcodeBtn, R.id.user_activity_walletBtn, R.id.user_activity_groupSendBtn,
				R.id.user_activity_shopCarBtn, R.id.user_activity_questionBtn, R.id.user_activity_languageBtn};
		Class<?>[] screens = {QRCodeGenerateActivity.class, MyWalletActivity.class, MultiChoiceActivity.class,
				ShopCarActivity.class, PasswordQuestionActivity.class, LanguageActivity.class};
		// Clearing the starts of the log-in, such as the main screen, makes nextStarted return
		// only what these clicks start.
		shadowOf(app()).clearNextStartedActivities();
		// Buttons and expected screens are paired by index, so both arrays must keep the same
		// order and length.
		for (int i = 0; i < buttons.length; i++) {
			click(page, buttons[i]);
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
	}

	@Test
	public void aNewAvatarFromThePageIsTheLocalUsersAvatarForTheOtherScreens() throws Exception {
		// Logs in by account and password, without waiting for a friend roster, as this user has
		// no friends.
		logIn(me.user_mail, "secret1");
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		UserActivity page = Robolectric.buildActivity(UserActivity.class).setup().get();
		click(page, R.id.user_activity_avatarView);
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		Intent gallery = nextStarted();
		File picture = new File(app().getCacheDir(), "new_face.png");
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", picture);
		shadowOf(page).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		assertTrue(waitFor(() -> store.avatars.containsKey(me.user_uid) && me.userAvatarFileName.startsWith(me.user_uid + "_")));
		// The app's local user must end up with the same avatar file name as the server's store,
		// so that the other screens show the new avatar.
		assertTrue("the local user keeps the old avatar", waitFor(() -> me.userAvatarFileName.equals(imc.getLocalUserInfo().getUserAvatarFileName())));
	}
}
