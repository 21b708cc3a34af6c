/*
 * Robolectric tests of password recovery reached from the login screen. Each test creates its
 * users in the store with unique names and opens ForgetActivity through the login screen's forgot
 * button. The security-question path must reveal the question, then the new-password group, and
 * the new password must then log in. A wrong answer or a user without a question must keep the
 * reset closed. The mail path must send the current password to a trimmed address and refuse
 * malformed ones before anything is sent.
 */
package com.renvovan.rainbowchat;

import android.view.View;
import android.widget.TextView;

import com.normerex.network.ForgetActivity;
import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.logic.register.ForgetPassWordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.dialogMessage;
import static com.renvovan.rainbowchat.TestSupport.launchToLogin;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.openMain;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.settle;
import static com.renvovan.rainbowchat.TestSupport.text;
import static com.renvovan.rainbowchat.TestSupport.type;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends TestSupport.AppTest {
	private final Store store = Store.get();
	private LoginActivity login;

	/**
	 * The login screen is kept in a field so the first test can log in on it after ForgetActivity
	 * finishes.
	 */
	private ForgetActivity openForgot() throws Exception {
		login = launchToLogin();
		click(login, R.id.login_form_forgotPswBtn);
		return opened(ForgetActivity.class);
	}

	/**
	 * Only VISIBLE counts, so both GONE and INVISIBLE give false.
	 */
	private static boolean shows(ForgetActivity forgot, int id) {
		return forgot.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void theSecurityQuestionSetsANewPasswordThatLogsIn() throws Exception {
		Store.User u = store.addUser(unique("fg"), "old123", "Forgetful", "1");
		store.setQuestion(u.user_uid, 2, "Paris");
		ForgetActivity forgot = openForgot();

		type(forgot, R.id.forget_activity_accountEdit, u.user_mail);
		click(forgot, R.id.forget_activity_questionBtn);
		// The question group only appears after the server replies, so this polls.
		assertTrue(waitFor(() -> shows(forgot, R.id.forget_activity_questionGroup)));
		assertEquals(store.question(2).question, text(forgot, R.id.forget_activity_questionView));
		type(forgot, R.id.forget_activity_answerEdit, "Paris");
		click(forgot, R.id.forget_activity_answerBtn);
		assertTrue(waitFor(() -> shows(forgot, R.id.forget_activity_passwordGroup)));
		type(forgot, R.id.forget_activity_passwordEdit, "new456");
		type(forgot, R.id.forget_activity_passwordAgainEdit, "new456");
		click(forgot, R.id.forget_activity_submitBtn);
		// A successful reset finishes the activity and shows the success toast.
		assertTrue(waitFor(forgot::isFinishing));
		assertEquals(app().getString(R.string.forget_activity_reset_success), ShadowToast.getTextOfLatestToast());

		type(login, R.id.login_form_uidEdit, u.user_mail);
		type(login, R.id.login_form_passwordEdit, "new456");
		click(login, R.id.login_form_submigBtn);
		openMain(nextStarted());
		// Being in the store's online set shows the server accepted the new password.
		assertTrue(store.online.contains(u.user_uid));
	}

	@Test
	public void aWrongAnswerOrNoQuestionKeepsTheResetClosed() throws Exception {
		Store.User u = store.addUser(unique("fg"), "old123", "Forgetful", "1");
		store.setQuestion(u.user_uid, 1, "Rex");
		// This second user never gets a question, which drives the refusal path.
		Store.User none = store.addUser(unique("fg"), "old123", "No question", "1");
		ForgetActivity forgot = openForgot();

		type(forgot, R.id.forget_activity_accountEdit, none.user_mail);
		click(forgot, R.id.forget_activity_questionBtn);
		// The test expects this same toast text both for a missing question and for a wrong
		// answer.
		String noQuestion = app().getString(R.string.e_10004);
		assertTrue(waitFor(() -> noQuestion.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(shows(forgot, R.id.forget_activity_questionGroup));

		type(forgot, R.id.forget_activity_accountEdit, u.user_mail);
		click(forgot, R.id.forget_activity_questionBtn);
		assertTrue(waitFor(() -> shows(forgot, R.id.forget_activity_questionGroup)));
		// The toast is reset so the next wait sees a new toast, not the one left from the first
		// step.
		ShadowToast.reset();
		type(forgot, R.id.forget_activity_answerEdit, "Max");
		click(forgot, R.id.forget_activity_answerBtn);
		assertTrue(waitFor(() -> noQuestion.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(shows(forgot, R.id.forget_activity_passwordGroup));
		// On the server side, the reset is not unlocked and the old password is unchanged.
		assertFalse(u.mayResetPassword);
		assertEquals("old123", u.user_psw);
	}

	@Test
	public void theMailResetKeepsTheMailTheServerWouldSend() throws Exception {
		Store.User u = store.addUser(unique("m") + "@mail.io", "mine123", "Mailer", "1");
		ForgetActivity forgot = openForgot();
		click(forgot, R.id.forget_activity_byMailBtn);
		ForgetPassWordActivity byMail = opened(ForgetPassWordActivity.class);

		// The spaces around the address must be trimmed, since the mail's recipient is compared
		// with the exact address.
		type(byMail, R.id.forget_password_edit_text, " " + u.user_mail + " ");
		click(byMail, R.id.forget_password_next_btn);
		String sent = app().getString(R.string.forget_password_send_request_message);
		assertTrue(waitFor(() -> sent.equals(dialogMessage())));
		assertEquals(u.user_mail, store.lastMail().to);
		// The sent mail is expected to carry the user's current password.
		assertTrue(store.lastMail().body.contains("mine123"));
	}

	@Test
	public void aMalformedAddressIsRefusedBeforeSending() throws Exception {
		ForgetActivity forgot = openForgot();
		click(forgot, R.id.forget_activity_byMailBtn);
		ForgetPassWordActivity byMail = opened(ForgetPassWordActivity.class);
		// The mail count is taken first, so the last assert proves nothing was sent.
		int mails = store.mails.size();
		TextView address = byMail.findViewById(R.id.forget_password_edit_text);

		type(byMail, R.id.forget_password_edit_text, "  ");
		click(byMail, R.id.forget_password_next_btn);
		// String.valueOf turns a null error into "null", so a missing error fails the comparison
		// instead of throwing.
		assertEquals(app().getString(R.string.forget_password_mail_address), String.valueOf(address.getError()));

		type(byMail, R.id.forget_password_edit_text, "someone@");
		click(byMail, R.id.forget_password_next_btn);
		assertEquals(app().getString(R.string.forget_password_mail_address_invalid), String.valueOf(address.getError()));

		// settle lets pending work finish, so a late send would still show in the count.
		settle();
		assertEquals(mails, store.mails.size());
	}
}
