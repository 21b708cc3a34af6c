/*
 * Offers a newer app version through the Store settings and checks the update prompt both in the
 * login answer and on the splash. offerNewVersion puts a small package in store.files and points
 * the settings at its URL on the API port; each test then drives the login or the splash, waits
 * until the showing dialog's message equals the prompt string, and checks whether the negative
 * button is shown and what activity is started next. A forced offer must hold the app on the
 * prompt; an optional one lets the user go on to the login screen.
 */
package com.renvovan.rainbowchat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.logic.main.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import standin.server.Servers;
import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.clickDialog;
import static com.renvovan.rainbowchat.TestSupport.dialogMessage;
import static com.renvovan.rainbowchat.TestSupport.launchToLogin;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.settle;
import static com.renvovan.rainbowchat.TestSupport.type;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.user;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends TestSupport.AppTest {
	private final Store store = Store.get();
	/**
	 * Resolved once from the app's resources; dialogMessage() is compared against it to tell the
	 * update prompt from other dialogs.
	 */
	private final String prompt = app().getString(R.string.login_form_have_latest_version_descrption);

	/** Version 700 (newer than the app's) offered, its package on the stand-in server; returns the package. */
	private byte[] offerNewVersion(int force) {
		// A unique name keeps the packages of different tests apart in store.files; the bytes are
		// just the text "package " plus the name, so a name like "app1abcd.apk" gives 20 bytes
		// that the downloaded file can be compared with.
		String name = unique("app") + ".apk";
		byte[] apk = ("package " + name).getBytes(StandardCharsets.UTF_8);
		synchronized (store) {
			store.files.put(name, apk);
			store.settings.need_update = 1;
			store.settings.force_update = force;
			store.settings.latest_version_code = 700;
			// The size offered matches the bytes stored, 20 in the example above.
			store.settings.latest_apk_size = apk.length;
			store.settings.android_version_url = "http://127.0.0.1:" + Servers.API_PORT + "/files/" + name;
		}
		return apk;
	}

	@Test
	public void aNewerVersionInTheLoginAnswerMustBeInstalledAndItsPackageIsDownloadedOnce() throws Exception {
		Store.User u = user("Updater");
		LoginActivity login = launchToLogin();
		// The offer is made after the login screen is open, so the splash's settings fetch did not
		// see it and only the login answer carries it.
		byte[] apk = offerNewVersion(1);
		type(login, R.id.login_form_uidEdit, u.user_mail);
		type(login, R.id.login_form_passwordEdit, "secret1");
		click(login, R.id.login_form_submigBtn);
		assertTrue(waitFor(() -> prompt.equals(dialogMessage())));
		// With force 1 the prompt has no visible negative button, so the user cannot decline.
		assertFalse(shown(DialogInterface.BUTTON_NEGATIVE));

		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent installer = nextStarted();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The download is expected in the cache directory under the last path segment of the URI
		// the installer Intent is given.
		File downloaded = new File(app().getCacheDir(), installer.getData().getLastPathSegment());
		assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
		settle();
		// After about a second of looper time nothing but the installer was started, and the user
		// did not stay online.
		assertNull("started more than the installer", shadowOf(app()).getNextStartedActivity());
		assertFalse(store.online.contains(u.user_uid));
	}

	@Test
	public void theSplashPromptIsForcedOrNotAsTheSettingsSay() throws Exception {
		offerNewVersion(1);
		// Captured before the second offer replaces the URL with one for a new package.
		String url = store.settings.android_version_url;
		startSplash();
		assertTrue(waitFor(() -> prompt.equals(dialogMessage())));
		assertFalse(shown(DialogInterface.BUTTON_NEGATIVE));
		settle();
		// About a second of looper time with no activity started shows that the forced prompt
		// holds the splash.
		assertNull("went on behind a forced prompt", shadowOf(app()).getNextStartedActivity());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// From the splash, the positive button opens the offered URL with ACTION_VIEW instead of
		// downloading the package.
		assertEquals(url, browser.getDataString());

		// With force 0 the negative button declines, and the splash goes on to the login screen.
		offerNewVersion(0);
		startSplash();
		assertTrue(waitFor(() -> prompt.equals(dialogMessage())));
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** A settings answer that comes after the splash animation has ended still holds the splash behind a forced prompt. */
	@Test
	public void aSettingsAnswerLaterThanTheAnimationStillHoldsTheSplashBehindAForcedPrompt() throws Exception {
		offerNewVersion(1);
		// Holding the store's lock while the splash starts and 3 s of looper time pass is how this
		// test keeps the settings answer back until after the animation; the prompt is awaited
		// only once the lock is released.
		synchronized (store) {
			startSplash();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
		assertTrue(waitFor(() -> prompt.equals(dialogMessage())));
		settle();
		assertNull("went on without the settings", shadowOf(app()).getNextStartedActivity());
	}

	private static void startSplash() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
	}

	/**
	 * Works for both the AndroidX and the platform AlertDialog; a button counts as shown only when
	 * it exists and is VISIBLE.
	 */
	private static boolean shown(int button) {
		Dialog d = ShadowDialog.getLatestDialog();
		View b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(button) : ((android.app.AlertDialog) d).getButton(button);
		return b != null && b.getVisibility() == View.VISIBLE;
	}
}
