/*
 * Runs QR-code flows against real pixels: generated codes are decoded back to their strings, and
 * scanned or picked codes drive the app to the matching screen. Each test logs in through the
 * shared support helpers and goes from there. openScanner reaches the scanner from the main
 * screen. A camera frame goes in through getCameraScan().scanFrame, or a picture through
 * pickPicture. passResult then hands the scanner's result back to the main screen, and the test
 * asserts what opened or what message appeared. A picked picture reaches the scanner as a content
 * Uri whose bytes PickedPictures decodes.
 */
package com.renvovan.rainbowchat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.king.zxing.util.CodeUtils;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeGenerateActivity;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rainbowchat.logic.qrcode.utils.QRCodeScheme;
import com.renvovan.rainbowchat.logic.sns_friend.FriendInfoActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupInfoActivity;
import com.renvovan.rainbowchat.logic.sns_group.JoinGroupActivity;
import com.renvovan.rainbowchat.network.http.async.QueryGroupInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.dialogMessage;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.passResult;
import static com.renvovan.rainbowchat.TestSupport.tab;
import static com.renvovan.rainbowchat.TestSupport.text;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.user;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics: the codes are read from real pixels; a chosen picture is decoded from what the picker gave. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = QrCodeTest.PickedPictures.class)
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest extends TestSupport.AppTest {
	/** Robolectric's MediaStore gives a blank picture for any Uri: this one decodes the Uri's content, as the device does. */
	@Implements(MediaStore.Images.Media.class)
	public static class PickedPictures {
		/**
		 * Replaces MediaStore.Images.Media.getBitmap, so the scanner gets the bitmap whose PNG
		 * bytes pickPicture registered for the Uri.
		 */
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
			// openInputStream returns the stream pickPicture registered on the shadow resolver for
			// this Uri; try-with-resources closes it after decoding.
			try (InputStream in = cr.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/**
	 * One Store instance is shared with the code that answers the app's requests, so fixture
	 * changes take the store's monitor.
	 */
	private final Store store = Store.get();
	private Store.User me;
	private Store.User other;
	private Store.Group group;

	@Before
	public void setUp() {
		synchronized (store) {
			// The logged-in user, whose own code and group membership are checked.
			me = user("Quinn");
			// The group below is owned by this second user, so joining it by scan means joining
			// someone else's group.
			other = user("Rita");
			// The group starts with only its owner as a member; the first test adds the logged-in
			// user.
			group = store.addGroup("Readers", other.user_uid);
		}
	}

	@Test
	public void myCodeAndAGroupsCodeCarryTheirSchemes() throws Exception {
		// Membership must be in place before login, so the groups the app loads at login include
		// this group.
		synchronized (store) {
			store.addMember(group, me.user_uid);
		}
		MainActivity main = (MainActivity) logIn(me);
		// The group info screen is opened by id from the app's groups provider, so the test waits
		// until the login has loaded this group.
		assertTrue(waitFor(() -> MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(group.g_id) != null));

		// Goes to the profile screen through the "me" tab; its QR button opens the generator with
		// the user's own code.
		tab(main, R.string.main_tab_me);
		click(opened(UserActivity.class), R.id.user_activity_qrcodeBtn);
		QRCodeGenerateActivity mine = opened(QRCodeGenerateActivity.class);
		assertEquals("Quinn", text(mine, R.id.qrcode_generate_activity_nameView));
		// codeIn decodes the shown image, so this proves the pixels carry the add-user scheme
		// built from the user's uid.
		assertEquals(QRCodeScheme.constructAddUserCodeStr(me.user_uid), codeIn(mine));

		QueryGroupInfo.gotoWatchGroupInfo(main, group.g_id, null);
		GroupInfoActivity info = opened(GroupInfoActivity.class);
		click(info, R.id.groupchat_groupinfo_qrcodeBtn);
		QRCodeGenerateActivity groupCode = opened(QRCodeGenerateActivity.class);
		assertEquals("Readers", text(groupCode, R.id.qrcode_generate_activity_nameView));
		// A group code carries both the group id and the uid of the user who shows it.
		assertEquals(QRCodeScheme.constructJoinGroupCodeStr(group.g_id, me.user_uid), codeIn(groupCode));
	}

	@Test
	public void aScannedUserCodeOpensTheProfileAndAGroupCodeFromAPictureOpensTheJoinScreen() throws Exception {
		MainActivity main = (MainActivity) logIn(me);

		ScanRun scan = openScanner(main);
		// A 300-pixel QR image of the other user's add-user code is fed in as a camera frame.
		scan.activity.getCameraScan().scanFrame(CodeUtils.createQRCode(QRCodeScheme.constructAddUserCodeStr(other.user_uid), 300));
		// The scanner returns its result to the main screen, which opens the friend profile for
		// the scanned uid.
		passResult(scan.activity, scan.request, main);
		FriendInfoActivity profile = opened(FriendInfoActivity.class);
		assertEquals("Rita", text(profile, R.id.sns_friend_info_form_nickNameView));

		scan = openScanner(main);
		// The group code comes in as a picked picture this time, decoded through PickedPictures.
		pickPicture(scan.activity, CodeUtils.createQRCode(QRCodeScheme.constructJoinGroupCodeStr(group.g_id, other.user_uid), 300));
		// Decoding a picked picture completes asynchronously, so the result is handed back only
		// once the scanner has finished.
		assertTrue(waitFor(scan.activity::isFinishing));
		passResult(scan.activity, scan.request, main);
		JoinGroupActivity join = opened(JoinGroupActivity.class);
		// The join screen fills in the group name asynchronously, so the test waits for it.
		assertTrue(waitFor(() -> "Readers".equals(text(join, R.id.groupchat_join_group_nameView))));
	}

	@Test
	public void otherTextAndPicturesWithoutACodeAreRefused() throws Exception {
		MainActivity main = (MainActivity) logIn(me);

		ScanRun scan = openScanner(main);
		// Text with a web-address shape is decoded but refused as content the app does not
		// support.
		scan.activity.getCameraScan().scanFrame(CodeUtils.createQRCode("https://example.invalid/page", 300));
		passResult(scan.activity, scan.request, main);
		assertEquals(app().getString(R.string.qrcode_scan_activity_not_surpport_qrcontent), ShadowToast.getTextOfLatestToast());

		scan = openScanner(main);
		// Text that is neither a scheme nor an address gets a different message, for an invalid
		// code.
		scan.activity.getCameraScan().scanFrame(CodeUtils.createQRCode("plain words", 300));
		passResult(scan.activity, scan.request, main);
		assertEquals(app().getString(R.string.qrcode_scan_activity_not_invalid_qrcode), ShadowToast.getTextOfLatestToast());

		scan = openScanner(main);
		// An all-white picture has no code to find.
		Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		pickPicture(scan.activity, blank);
		// A picture without a code shows a dialog, not a toast.
		assertTrue(waitFor(() -> app().getString(R.string.qrcode_scan_activity_distinguish_fail).equals(dialogMessage())));
		// After a failed picture decode the scanner stays open, so the user can try again.
		assertTrue(!scan.activity.isFinishing());
	}

	// --------------------------------------------------------------------------------- helpers

	private static final class ScanRun {
		/**
		 * The intent the main screen started the scanner with, kept so passResult can route the
		 * scanner's answer back to that request.
		 */
		final Intent request;
		final QRCodeScanActivity activity;

		ScanRun(Intent request, QRCodeScanActivity activity) {
			this.request = request;
			this.activity = activity;
		}
	}

	/** Opens the scanner from the contacts tab's title-bar menu, the camera allowed. */
	private static ScanRun openScanner(MainActivity main) throws InterruptedException {
		// The scanner asks for the camera; granting the permission first lets setup() start it
		// without a permission prompt.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		// Index 2 is the scan entry of the add menu, as shared with FriendsTest.
		FriendsTest.tapAddMenu(main, 2);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The main screen must start the scanner for a result with this request code, or
		// passResult's answer would not reach its scan handling.
		assertEquals(1016, started.requestCode);
		// Clears the started-activity queue, so later opened/nextStarted lookups see only what the
		// scan result starts.
		shadowOf(app()).clearNextStartedActivities();
		// setup() takes the scanner through create, start and resume, as a launch would.
		return new ScanRun(started.intent, Robolectric.buildActivity(QRCodeScanActivity.class, started.intent).setup().get());
	}

	/** Chooses "from a picture" in the scanner's menu and answers the picker with a PNG of picture. */
	private static void pickPicture(QRCodeScanActivity scan, Bitmap picture) {
		// ivRight opens the scanner's popup menu, read back below as the latest popup window.
		click(scan, R.id.ivRight);
		assertTrue(shadowOf(app()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto).performClick());
		ShadowActivity.IntentForResult pick = shadowOf(scan).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the decoded bitmap matches the picture pixel for pixel; the quality
		// argument does not change PNG output.
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		// A unique id keeps each call's Uri distinct, so two picks in one test do not share a
		// registered stream.
		Uri chosen = Uri.parse("content://media/external/images/media/" + unique(""));
		shadowOf(app().getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(png.toByteArray()));
		// Answers the picker as a gallery would: RESULT_OK with the chosen Uri as the intent's
		// data.
		shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
	}

	/**
	 * Returns the string decoded from the generator's image, or whatever parseQRCode yields when
	 * the image holds no code.
	 */
	private static String codeIn(Activity generated) {
		ImageView code = generated.findViewById(R.id.qrcode_generate_activity_qrcodeView);
		// The generator is expected to set a BitmapDrawable; any other drawable type makes this
		// cast throw.
		return CodeUtils.parseQRCode(((BitmapDrawable) code.getDrawable()).getBitmap());
	}
}
