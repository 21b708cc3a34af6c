/*
 * Robolectric tests drive the user page's security question, language and pay password screens
 * through their views, then check both what the screens show and what the shared Store holds. Each
 * test starts with openUserPage, which logs in and taps the Me tab. It then follows the screens
 * the app starts, in order, through opened. Work that finishes asynchronously is awaited with
 * waitFor before asserting. Store fields are read and written only while holding the store's lock.
 */
package com.renvovan.rainbowchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.gzuliyujiang.wheelpicker.OptionPicker;
import com.normerex.activity.LanguageActivity;
import com.normerex.activity.PasswordQuestionActivity;
import com.normerex.activity.wallet.MyWalletActivity;
import com.normerex.activity.wallet.PayPasswordActivity;
import com.normerex.view.PasswordInput;
import com.renvovan.rainbowchat.logic.more.UserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.tabBarButton;
import static com.renvovan.rainbowchat.TestSupport.text;
import static com.renvovan.rainbowchat.TestSupport.type;
import static com.renvovan.rainbowchat.TestSupport.user;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest extends TestSupport.AppTest {
	/**
	 * One Store whose user records change as the app's requests are served; the tests touch those
	 * records only inside synchronized (store).
	 */
	private final Store store = Store.get();
	private Store.User u;

	@Before
	public void setUp() {
		// Runs before every test; u is the account all three tests log in as and whose record they
		// check.
		u = user("Settler");
	}

	/** Logs in and opens the user's own page from the main screen's "Me" button. */
	private UserActivity openUserPage() throws InterruptedException {
		Activity main = TestSupport.logIn(u);
		// The tab is found by its label in the current locale, so this lookup follows whatever
		// language the app is in.
		tabBarButton(main, app().getString(R.string.main_tab_me)).performClick();
		return opened(UserActivity.class);
	}

	@Test
	public void theSecurityQuestionSetOnTheUserPageIsKeptWithItsAnswer() throws Exception {
		click(openUserPage(), R.id.user_activity_questionBtn);
		PasswordQuestionActivity set = opened(PasswordQuestionActivity.class);
		// The question list loads asynchronously; once its size matches store.questions, the
		// picker has every question to offer.
		assertTrue(waitFor(() -> set.getList().size() == store.questions.size()));
		// Saving before a question is chosen must only toast the hint and leave the screen open.
		click(set, R.id.titleRight);
		assertEquals("no question chosen: refused", set.getString(R.string.tvQuestionHint), ShadowToast.getTextOfLatestToast());

		click(set, R.id.tvQuestion);
		// Tapping the question text opens an OptionPicker dialog. The next lines rely on its
		// content's first child holding the option ListView at index 0 and the confirm view at
		// index 1.
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof OptionPicker && picker.isShowing());
		ViewGroup content = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		((ListView) content.getChildAt(0)).setItemChecked(1, true);
		// Checking row 1 and confirming picks store.questions.get(1), since the picker lists
		// questions in the store's order, as the next assertion shows.
		assertTrue(content.getChildAt(1).performClick());
		String question = store.questions.get(1).question;
		assertEquals(question, text(set, R.id.tvQuestion));
		click(set, R.id.titleRight);
		assertEquals("no answer: refused", set.getString(R.string.etQuestion), ShadowToast.getTextOfLatestToast());
		type(set, R.id.etQuestion, "Lisbon");
		click(set, R.id.titleRight);
		// With both a question and an answer, saving finishes the screen once the request
		// succeeds, and a success toast follows.
		assertTrue(waitFor(set::isFinishing));
		assertEquals(set.getString(R.string.setting_success), ShadowToast.getTextOfLatestToast());
		// The saved question is recorded by its id, not by its text.
		synchronized (store) {
			assertEquals(store.questions.get(1).id, u.questionId);
			assertEquals("Lisbon", u.answer);
		}
	}

	@Test
	public void theChosenLanguageAppliesAndTheMainScreenRestartsInIt() throws Exception {
		click(openUserPage(), R.id.user_activity_languageBtn);
		LanguageActivity language = opened(LanguageActivity.class);
		// Laying the list out at 1000×2000 makes it create view holders; without measure and
		// layout, findViewHolderForAdapterPosition would return null for rows 0 and 1.
		RecyclerView rows = language.findViewById(R.id.rvMain);
		rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1000, 2000);
		assertEquals("the language in use is checked", View.VISIBLE,
				rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivChoice).getVisibility());
		// Picking row 1 and confirming with titleRight switches the app to zh, as asserted below.
		assertTrue(rows.findViewHolderForAdapterPosition(1).itemView.performClick());
		click(language, R.id.titleRight);

		// The restart Intent must carry both task flags, and masking with them ignores any other
		// flags it has. For example, NEW_TASK alone would mask to NEW_TASK and fail the check.
		Intent restart = nextStarted();
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
				restart.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
		Activity main = TestSupport.openMain(restart);
		// The locale change is app-wide: the application's own resources now report zh.
		assertEquals("zh", app().getResources().getConfiguration().getLocales().get(0).getLanguage());
		// Both tabs are looked up by their Chinese labels, which works only if the restarted main
		// screen was built with the new locale.
		tabBarButton(main, "聊天");
		tabBarButton(main, "我").performClick();
		// The wallet, opened from the user page, is a screen other than the main one.
		click(opened(UserActivity.class), R.id.user_activity_walletBtn);
		MyWalletActivity wallet = opened(MyWalletActivity.class);
		assertEquals("a screen beside the main one is in Chinese too", "我的钱包", text(wallet, R.id.titleText));
		assertEquals("提现", text(wallet, R.id.btnWithdraw));
		assertEquals("账单", text(wallet, R.id.titleRight));
	}

	@Test
	public void thePayPasswordIsChangedFromTheUserPageAfterTheCurrentOne() throws Exception {
		// The account must already have a pay password with is_pay set, so the screen starts at
		// step 1 and verifies the current one.
		synchronized (store) {
			u.pay_psw = "123456";
			u.is_pay = 1;
		}
		click(openUserPage(), R.id.user_activity_payPasswordBtn);
		PayPasswordActivity pay = opened(PayPasswordActivity.class);
		assertEquals(pay.getString(R.string.PayPasswordStep1), text(pay, R.id.tvMessage));
		PasswordInput input = pay.findViewById(R.id.passwordInput);
		// Six digits in the PasswordInput are enough to submit; no button is pressed. A wrong
		// current password gives the e_10004 toast and the step stays at 1.
		input.getEditText().setText("111111");
		assertTrue("a wrong current password is refused", waitFor(() -> pay.getString(R.string.e_10004).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(pay.getString(R.string.PayPasswordStep1), text(pay, R.id.tvMessage));
		input.getEditText().setText("123456");
		// The right current password moves the screen to step 2.
		assertTrue(waitFor(() -> text(pay, R.id.tvMessage).equals(pay.getString(R.string.PayPasswordStep2))));
		// The new password is entered twice; after the second entry the screen finishes and the
		// store holds 654321.
		input.getEditText().setText("654321");
		input.getEditText().setText("654321");
		assertTrue(waitFor(pay::isFinishing));
		synchronized (store) {
			assertEquals("654321", u.pay_psw);
		}
	}
}
