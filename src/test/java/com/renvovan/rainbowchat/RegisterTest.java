/*
 * Exercises registration from the login screen. It covers the plain form, the SMS phone step, the
 * avatar and invite code that settings can demand, and errors raised by the form or the server.
 * openForm launches to login and opens the register form, keeping its start intent in toRegister.
 * A test's final passResult calls then hand results back: from the success or phone screen to the
 * form, and from the form to login, which fills in its fields. Server-side behaviour is switched
 * through store.settings and store.inviteCodes before the form opens. Outcomes are read from the
 * store's users, SMS log and avatars.
 */
package com.renvovan.rainbowchat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.normerex.activity.PhoneActivity;
import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.logic.register.RegisterActivity;
import com.renvovan.rainbowchat.logic.register.RegisterSuccessActivity;
import com.renvovan.rainbowchat.network.http.RestIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.function.Function;

import standin.server.RestServer;
import standin.server.Servers;
import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.dialogMessage;
import static com.renvovan.rainbowchat.TestSupport.launchToLogin;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.passResult;
import static com.renvovan.rainbowchat.TestSupport.settle;
import static com.renvovan.rainbowchat.TestSupport.text;
import static com.renvovan.rainbowchat.TestSupport.type;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends TestSupport.AppTest {
	/**
	 * The shared store; settings changes take its monitor so they do not race server threads.
	 */
	private final Store store = Store.get();
	private LoginActivity login;
	/**
	 * Kept so the form's result can later be passed back to the login screen that started it.
	 */
	private Intent toRegister;

	/** The register form, opened from the login screen of a fresh start. */
	private RegisterActivity openForm() throws Exception {
		// Each call starts the app afresh and opens the register form from its login screen.
		login = launchToLogin();
		click(login, R.id.login_form_registerBtn);
		toRegister = nextStarted();
		assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());
		// setup() runs the form's lifecycle, so it reads the current settings when it is created.
		return Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
	}

	/**
	 * Fills every field on each call, so a later fill overwrites the values from an earlier one.
	 */
	private static void fill(RegisterActivity form, String nickname, String account, String password, boolean agree) {
		type(form, R.id.resigter_form_nicknameEdit, nickname);
		type(form, R.id.register_form_emailEdit, account);
		type(form, R.id.register_form_passwordEdit, password);
		((CheckBox) form.findViewById(R.id.register_form_agreeLisenseCb)).setChecked(agree);
	}

	/**
	 * Returns the error set on a field, or null when it has none.
	 */
	private static String error(Activity a, int id) {
		CharSequence e = ((TextView) a.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	private static String phoneNumber() {
		// The suffix is 10000000 plus 0 to 89999999, always eight digits, so the number has 11
		// digits and starts with 139.
		return "139" + (10000000 + new Random().nextInt(90000000));
	}

	@Test
	public void registersAndTheSuccessButtonFillsTheLoginForm() throws Exception {
		String account = unique("rg");
		RegisterActivity form = openForm();
		fill(form, "New Nick", account, "pass123", true);
		// With default settings, a valid submit goes straight to the success screen, with no phone
		// step.
		click(form, R.id.register_form_submitBtn);

		Intent toSuccess = nextStarted();
		assertNotNull(toSuccess);
		// The account is read back from the store to check that the server created it.
		Store.User u = store.userByAccount(account);
		assertEquals("New Nick", u.nickname);
		assertEquals("pass123", u.user_psw);
		RegisterSuccessActivity success = Robolectric.buildActivity(RegisterSuccessActivity.class, toSuccess).setup().get();
		assertEquals(account, text(success, R.id.register_sucess_email_text));

		click(success, R.id.register_success_go_btn);
		// The success screen's result passes back through the form to the login screen, which
		// fills in the new account and password.
		passResult(success, toSuccess, form);
		passResult(form, toRegister, login);
		assertEquals(account, text(login, R.id.login_form_uidEdit));
		assertEquals("pass123", text(login, R.id.login_form_passwordEdit));
	}

	@Test
	public void withAnSmsCodeTheFormGoesThroughThePhoneScreen() throws Exception {
		synchronized (store) {
			// Setting is_sms_code to 1 puts a phone-verification screen between the form and the
			// success screen.
			store.settings.is_sms_code = 1;
		}
		String account = unique("rg");
		String phone = phoneNumber();
		RegisterActivity form = openForm();
		fill(form, "Sms Nick", account, "pass123", true);
		click(form, R.id.register_form_submitBtn);
		Intent toPhone = nextStarted();
		PhoneActivity phoneScreen = Robolectric.buildActivity(PhoneActivity.class, toPhone).setup().get();

		type(phoneScreen, R.id.etArea, "86");
		type(phoneScreen, R.id.etPhone, phone);
		click(phoneScreen, R.id.btnVerify);
		// Sending the SMS completes asynchronously; its arrival is seen in the store's SMS log.
		assertTrue(waitFor(() -> {
			synchronized (store) {
				return store.sms.stream().anyMatch(s -> s.mobile.equals(phone));
			}
		}));
		// The code typed is the last one the store sent.
		type(phoneScreen, R.id.etCode, store.lastSmsCode());
		click(phoneScreen, R.id.btnOk);

		// The success screen is started from the phone screen, not from the form.
		RegisterSuccessActivity success = opened(RegisterSuccessActivity.class);
		assertEquals(account, text(success, R.id.register_sucess_email_text));
		assertEquals(phone, store.userByAccount(account).phone);
		// Results go back phone screen to form, then form to login.
		passResult(phoneScreen, toPhone, form);
		passResult(form, toRegister, login);
		assertEquals(account, text(login, R.id.login_form_uidEdit));
		assertEquals("pass123", text(login, R.id.login_form_passwordEdit));
	}

	@Test
	public void eachBadFieldIsRefusedBeforeSendingAndATakenAccountByTheServer() throws Exception {
		String account = unique("rg");
		RegisterActivity form = openForm();
		// Under default settings, the invite and avatar fields are hidden.
		assertEquals(View.GONE, form.findViewById(R.id.etInvite).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.ivHead).getVisibility());

		// Each bad field below is refused locally, with an error set on that field.
		fill(form, "  ", account, "pass123", true);
		click(form, R.id.register_form_submitBtn);
		assertEquals(app().getString(R.string.register_form_valid_nick_name), error(form, R.id.resigter_form_nicknameEdit));

		// A text with no mail form is refused as the account.
		fill(form, "Nick", "abcdefg", "pass123", true);
		click(form, R.id.register_form_submitBtn);
		assertEquals(app().getString(R.string.register_form_valid_mail), error(form, R.id.register_form_emailEdit));

		fill(form, "Nick", account, "  ", true);
		click(form, R.id.register_form_submitBtn);
		assertEquals(app().getString(R.string.register_form_valid_psw), error(form, R.id.register_form_passwordEdit));

		fill(form, "Nick", account, "pass123", false);
		click(form, R.id.register_form_submitBtn);
		assertEquals(app().getString(R.string.register_form_valid_agree_role), error(form, R.id.register_form_agreeLisenseCb));

		// Lets any background work finish, so the two checks below cannot pass merely because a
		// request is still pending.
		settle();
		assertNull(store.userByAccount(account));
		assertNull(shadowOf(app()).getNextStartedActivity());

		// A user with this account already exists; only the server can detect that.
		Store.User taken = store.addUser(unique("rg"), "other1", "Taken", "1");
		fill(form, "Nick", taken.user_mail, "pass123", true);
		click(form, R.id.register_form_submitBtn);
		String exists = app().getString(R.string.register_form_error_mail_exist);
		assertTrue(waitFor(() -> exists.equals(dialogMessage())));
		// The failed attempt leaves the existing user's password unchanged.
		assertEquals("other1", taken.user_psw);
	}

	@Test
	public void theAvatarAndTheInviteCodeTheSettingsAskForAreRequired() throws Exception {
		String invite = unique("code");
		synchronized (store) {
			// With these two settings at 1, the form shows the invite field and requires an
			// avatar.
			store.settings.register_state = 1;
			store.settings.invalid_state = 1;
			store.inviteCodes.add(invite);
		}
		String account = unique("rg");
		RegisterActivity form = openForm();
		assertEquals(View.VISIBLE, form.findViewById(R.id.etInvite).getVisibility());
		fill(form, "Nick", account, "pass123", true);
		click(form, R.id.register_form_submitBtn);
		// A missing avatar is refused with a toast before anything is sent.
		assertEquals(app().getString(R.string.head_empty), ShadowToast.getTextOfLatestToast());

		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		click(form, R.id.ivHead);
		// The first choice of the avatar dialog starts the camera.
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		Intent camera = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera answers with a 40 x 40 bitmap in its "data" extra, as a thumbnail capture
		// would.
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));

		type(form, R.id.etInvite, "wrong");
		click(form, R.id.register_form_submitBtn);
		String badInvite = app().getString(R.string.e_10002);
		// The server refuses an unknown invite code, so no account is made.
		assertTrue(waitFor(() -> badInvite.equals(dialogMessage())));
		assertNull(store.userByAccount(account));

		type(form, R.id.etInvite, invite);
		click(form, R.id.register_form_submitBtn);
		assertNotNull(nextStarted());
		Store.User u = store.userByAccount(account);
		// The avatar upload finishes after the success screen starts, so the test waits for it
		// under the new user's uid.
		assertTrue(waitFor(() -> store.avatars.containsKey(u.user_uid)));
	}

	@Test
	public void thePhoneScreenRefusesABadNumberAnEmptyCodeAndAWrongCode() throws Exception {
		synchronized (store) {
			store.settings.is_sms_code = 1;
		}
		String account = unique("rg");
		String phone = phoneNumber();
		RegisterActivity form = openForm();
		fill(form, "Nick", account, "pass123", true);
		click(form, R.id.register_form_submitBtn);
		PhoneActivity phoneScreen = Robolectric.buildActivity(PhoneActivity.class, nextStarted()).setup().get();
		// The SMS count before the bad inputs, compared below to show nothing was sent.
		int sent = store.sms.size();

		type(phoneScreen, R.id.etArea, "86");
		// A number with letters is refused locally.
		type(phoneScreen, R.id.etPhone, "12ab");
		click(phoneScreen, R.id.btnVerify);
		assertEquals(app().getString(R.string.error_phone), ShadowToast.getTextOfLatestToast());

		// An empty code is refused locally.
		click(phoneScreen, R.id.btnOk);
		assertEquals(app().getString(R.string.pleaseInput, app().getString(R.string.verify_code)), ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals(sent, store.sms.size());

		type(phoneScreen, R.id.etPhone, phone);
		click(phoneScreen, R.id.btnVerify);
		assertTrue(waitFor(() -> store.sms.size() > sent));
		// Types a code that surely differs from the last one sent.
		type(phoneScreen, R.id.etCode, store.lastSmsCode().equals("000000") ? "111111" : "000000");
		click(phoneScreen, R.id.btnOk);
		String badCode = app().getString(R.string.e_10003);
		assertTrue(waitFor(() -> badCode.equals(dialogMessage())));
		assertNull(store.userByAccount(account));
	}

	/** An empty answer to the registration is shown as a failure; the success page opened with no result still goes back. */
	@Test
	public void anEmptyAnswerIsShownAsAFailureAndAnEmptySuccessPageStillGoesBack() throws Exception {
		// Swaps the REGISTER handler for one that answers with an empty body; put returns the
		// previous handler for restoring.
		Function<JsonObject, RestServer.Result> register = Servers.rest().actions.put(RestIds.REGISTER, d -> RestServer.ok(""));
		try {
			RegisterActivity form = openForm();
			fill(form, "Nick", unique("rg"), "pass123", true);
			click(form, R.id.register_form_submitBtn);
			// An empty answer is shown with the general failure dialog.
			assertTrue(waitFor(() -> app().getString(R.string.general_faild).equals(dialogMessage())));
		} finally {
			// Restoring in finally keeps the normal handler for later tests even if the assertion
			// fails.
			Servers.rest().actions.put(RestIds.REGISTER, register);
		}
		// A success screen started with no intent data still finishes on its button.
		RegisterSuccessActivity success = Robolectric.buildActivity(RegisterSuccessActivity.class).setup().get();
		click(success, R.id.register_success_go_btn);
		assertTrue(success.isFinishing());
	}
}
