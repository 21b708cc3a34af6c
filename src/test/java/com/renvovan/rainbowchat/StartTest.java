/*
 * Each test prepares the shared Store under its lock, starts the app from the splash through
 * TestSupport and then checks where the app goes and what the app and the store hold afterwards.
 * They cover the settings and word list fetched by the splash, the word list kept while its
 * version stays the same, the automatic log-in with a saved account, a refused saved password and
 * the visitor log-in that the settings ask for. AppTest resets the settings before each test and
 * ends the app's work after it; this class also removes its own words.
 */
package com.renvovan.rainbowchat;

import android.app.Activity;

import com.normerex.LanUtil;
import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.logic.main.loginimpl.LoginInfoToSave;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.dialogMessage;
import static com.renvovan.rainbowchat.TestSupport.launch;
import static com.renvovan.rainbowchat.TestSupport.launchToLogin;
import static com.renvovan.rainbowchat.TestSupport.openMain;
import static com.renvovan.rainbowchat.TestSupport.text;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.user;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport.AppTest {
	private final Store store = Store.get();
	/**
	 * Two new words for each test instance, so that tearDown removes exactly what this test may
	 * have added.
	 */
	private final List<String> words = List.of(unique("w"), unique("w"));

	@After
	public void tearDown() {
		// The store is only changed while holding its lock, as elsewhere in these tests.
		synchronized (store) {
			store.sensitiveWords.removeAll(words);
		}
	}

	@Test
	public void withNothingSavedTheSplashKeepsTheSettingsAndWordsAndOpensTheLogin() throws Exception {
		String customer = unique("Support ");
		synchronized (store) {
			store.sensitiveWords.addAll(words);
			store.settings.customer = customer;
		}

		LoginActivity login = launchToLogin();

		assertTrue(MyApplication.getInstance2().getIMClientManager() != null);
		assertEquals(customer, MyApplication.serviceSetting.getCustomer());
		assertEquals(store.sensitiveVersion(), MyApplication.serviceSetting.getSensitive_version());
		// The fetched words are expected to be saved joined by "|" under the key "shield", for
		// example "w3ab12|w4cd34".
		assertEquals(words.get(0) + "|" + words.get(1), LanUtil.getStringData(app(), "shield"));
		assertEquals(customer, text(login, R.id.tvManager));
	}

	@Test
	public void theWordListIsFetchedAgainOnlyWhenItsVersionChanged() throws Exception {
		launchToLogin();
		// Overwriting the saved list with a marker shows whether the next launch fetched the list
		// again: while the version is unchanged "kept" must survive.
		LanUtil.saveData(app(), "shield", "kept");

		launchToLogin();
		assertEquals("kept", LanUtil.getStringData(app(), "shield"));

		synchronized (store) {
			// The test relies on a new word changing the version that the splash compares, so this
			// launch must fetch the list again; waitFor is used because the fetch may end after
			// the login screen opens.
			store.sensitiveWords.add(words.get(0));
		}
		launchToLogin();
		assertTrue(waitFor(() -> LanUtil.getStringData(app(), "shield").contains(words.get(0))));
	}

	@Test
	public void theSavedAccountLogsInByItselfAndTheMainScreenOpens() throws Exception {
		Store.User u = user("Start user");
		// The saved password is the one user() gives every new user, so the splash can log in
		// without the login screen.
		PreferencesToolkits.saveDefaultLoginName(app(), new LoginInfoToSave(u.user_mail, "secret1"));

		Activity main = openMain(launch());

		assertFalse(main.isFinishing());
		assertTrue(store.online.contains(u.user_uid));
		assertEquals(u.user_uid, MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid());
	}

	@Test
	public void aSavedPasswordTheServerRefusesLeadsToTheLoginScreen() throws Exception {
		Store.User u = user("Start user");
		// "changed" is not the password user() sets, so the server refuses it and the app must
		// fall back to the login screen with the password error.
		PreferencesToolkits.saveDefaultLoginName(app(), new LoginInfoToSave(u.user_mail, "changed"));

		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals(app().getString(R.string.login_form_error_psw_message), dialogMessage());
		assertFalse(store.online.contains(u.user_uid));
	}

	@Test
	public void theSettingsAskForAVisitorWhoComesBackAsTheSameVisitor() throws Exception {
		synchronized (store) {
			// With auto_login_state 1 the splash is expected to log in as a visitor that the
			// server creates as a new user.
			store.settings.auto_login_state = 1;
		}
		// Counting the users first shows that exactly one user was added and that the second
		// launch adds none.
		int users = store.users.size();

		openMain(launch());

		assertEquals(users + 1, store.users.size());
		String visitor = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
		assertTrue(store.user(visitor).visitor);
		assertTrue(store.online.contains(visitor));
		// The visitor's account is saved with an empty password.
		assertEquals("", PreferencesToolkits.getDefaultLoginName(app()).getLoginPsw());

		// The second launch must come back as the same visitor, with a token that the store maps
		// to that visitor's uid.
		openMain(launch());

		assertEquals(users + 1, store.users.size());
		assertEquals(visitor, MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid());
		assertNotEquals(null, MyApplication.token);
		assertEquals(visitor, store.tokens.get(MyApplication.token));
	}
}
