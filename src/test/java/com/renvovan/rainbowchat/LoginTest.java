/*
 * Drives the login screen under Robolectric: a valid login through to the main screen, refused
 * credentials, field checks before any request, the visitor button, and which screen the
 * connecting dialog is bound to. Accounts come from TestSupport.user with a unique nickname each,
 * and the Store's online set, tokens and users show what the server side did.
 */
package com.renvovan.rainbowchat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.logic.main.loginimpl.OnLoginIMServerDialogProgress;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.dialogMessage;
import static com.renvovan.rainbowchat.TestSupport.launchToLogin;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.openMain;
import static com.renvovan.rainbowchat.TestSupport.settle;
import static com.renvovan.rainbowchat.TestSupport.type;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport.AppTest {
	private final Store store = Store.get();

	private Store.User user() {
		// A unique nickname on each call keeps the accounts of different tests apart.
		return TestSupport.user(unique("Nick "));
	}

	/**
	 * Returns the field's error text, or null when none is set, so a missing error fails
	 * assertEquals instead of throwing.
	 */
	private static String error(LoginActivity login, int id) {
		CharSequence e = ((TextView) login.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	@Test
	public void theRestLoginUserInfoAndImLoginOpenTheMainScreen() throws Exception {
		Store.User u = user();
		LoginActivity login = launchToLogin();

		// Spaces around it and upper case letters: login still succeeds, and the saved login name
		// below still equals the account's mail.
		type(login, R.id.login_form_uidEdit, " " + u.user_mail.toUpperCase() + " ");
		type(login, R.id.login_form_passwordEdit, "secret1");
		click(login, R.id.login_form_submigBtn);
		openMain(nextStarted());

		assertTrue(login.isFinishing());
		assertTrue(store.online.contains(u.user_uid));
		// The token the app holds must map to this user in Store.
		assertEquals(u.user_uid, store.tokens.get(MyApplication.token));
		// Awaited, unlike the checks above, since the nickname comes with the user info after the
		// main screen opens.
		assertTrue(waitFor(() -> u.nickname.equals(MyApplication.user.getNickname())));
		assertEquals(u.user_mail, MyApplication.user.getUsername());
		assertEquals(u.user_uid, MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid());
		assertEquals(u.user_mail, PreferencesToolkits.getDefaultLoginName(app()).getLoginName());
	}

	@Test
	public void aWrongPasswordAndAnUnknownAccountAreRefusedWithTheirMessages() throws Exception {
		Store.User u = user();
		LoginActivity login = launchToLogin();

		type(login, R.id.login_form_uidEdit, u.user_mail);
		type(login, R.id.login_form_passwordEdit, "wrong1");
		click(login, R.id.login_form_submigBtn);
		String wrong = app().getString(R.string.login_form_error_psw_message);
		assertTrue(waitFor(() -> wrong.equals(dialogMessage())));

		// Only the name changes and the wrong password stays; the expected message is the
		// unknown-account one, not the password one.
		type(login, R.id.login_form_uidEdit, unique("nobody"));
		click(login, R.id.login_form_submigBtn);
		String unknown = app().getString(R.string.e_10001);
		assertTrue(waitFor(() -> unknown.equals(dialogMessage())));

		// Neither refusal started a screen or closed the login screen.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertFalse(login.isFinishing());
		assertFalse(store.online.contains(u.user_uid));
	}

	@Test
	public void anEmptyFieldIsRefusedBeforeAnythingIsSent() throws Exception {
		Store.User u = user();
		LoginActivity login = launchToLogin();

		// A name of spaces only counts as empty.
		type(login, R.id.login_form_uidEdit, "   ");
		type(login, R.id.login_form_passwordEdit, "secret1");
		click(login, R.id.login_form_submigBtn);
		assertEquals(app().getString(R.string.login_form_validate_login_name_empty), error(login, R.id.login_form_uidEdit));

		type(login, R.id.login_form_uidEdit, u.user_mail);
		// An empty password gets the too-short message, so emptiness is caught by the length rule.
		type(login, R.id.login_form_passwordEdit, "");
		click(login, R.id.login_form_submigBtn);
		assertEquals(app().getString(R.string.login_form_validate_login_psw_length_less_six), error(login, R.id.login_form_passwordEdit));

		settle();
		// The account's login time is untouched and no dialog appeared, so neither attempt reached
		// the server.
		assertEquals("", u.latest_login_time);
		assertNull(dialogMessage());
	}

	@Test
	public void theVisitorButtonShowsWhenTheSettingsAllowItAndLogsInAVisitor() throws Exception {
		// With default settings the visitor button is hidden.
		assertEquals(View.GONE, launchToLogin().findViewById(R.id.btnVisitor).getVisibility());

		synchronized (store) {
			// The setting changes before a new login screen is launched, since the first one was
			// built with the old value.
			store.settings.landfall_state = 1;
		}
		int users = store.users.size();
		LoginActivity login = launchToLogin();
		assertEquals(View.VISIBLE, login.findViewById(R.id.btnVisitor).getVisibility());
		click(login, R.id.btnVisitor);
		openMain(nextStarted());

		// Exactly one account is created for the visitor, and it is flagged as a visitor.
		assertEquals(users + 1, store.users.size());
		String visitor = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
		assertTrue(store.user(visitor).visitor);
		assertTrue(store.online.contains(visitor));
	}

	/** The connecting dialog belongs to the screen that asks for it: one made for a screen now gone is not reused, and a null screen drops it. */
	@Test
	public void theConnectingDialogShowsOnTheScreenThatAsksAfterTheFirstIsGone() throws Exception {
		LoginActivity first = launchToLogin();
		// An instance is made for the first screen, which is then finished before the second
		// screen asks.
		OnLoginIMServerDialogProgress.getInstance(first);
		first.finish();
		LoginActivity second = launchToLogin();
		OnLoginIMServerDialogProgress dialog = OnLoginIMServerDialogProgress.getInstance(second);
		// It must show on the second screen, not the finished one.
		dialog.showProgressDialogForPairing(true);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue("not shown", shown instanceof ProgressDialog && shown.isShowing());
		dialog.showProgressDialogForPairing(false);
		// A null screen drops the held instance, so the next call with the same screen returns a
		// new one.
		OnLoginIMServerDialogProgress.getInstance(null);
		assertNotSame(dialog, OnLoginIMServerDialogProgress.getInstance(second));
	}
}
