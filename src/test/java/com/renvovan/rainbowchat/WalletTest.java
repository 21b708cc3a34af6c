/*
 * Robolectric tests that drive the wallet screens (balance, pay password setup, change and check,
 * recharge, withdrawal accounts, withdrawals and the bill list) and check both what the screens
 * show and what ends up in the shared Store. Each test first calls logIn, which writes the balance
 * and pay password state into the Store and logs that user in. It then builds activities through
 * open and acts on their views with the TestSupport helpers. When a screen started from another
 * one finishes, back replays the first screen's lifecycle so it reloads. Every Store field read or
 * written here is inside synchronized(store), either directly or through the count helper.
 */
package com.renvovan.rainbowchat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import com.normerex.activity.wallet.AddAlipayActivity;
import com.normerex.activity.wallet.AddBankActivity;
import com.normerex.activity.wallet.BillActivity;
import com.normerex.activity.wallet.BillInfoActivity;
import com.normerex.activity.wallet.ChargeActivity;
import com.normerex.activity.wallet.ChoiceWithdrawActivity;
import com.normerex.activity.wallet.MyWalletActivity;
import com.normerex.activity.wallet.PayPasswordActivity;
import com.normerex.activity.wallet.VerifyPayPasswordActivity;
import com.normerex.network.response.BillResponse;
import com.normerex.activity.wallet.WithdrawActivity;
import com.normerex.view.PasswordInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.clickDialog;
import static com.renvovan.rainbowchat.TestSupport.dialogMessage;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.settle;
import static com.renvovan.rainbowchat.TestSupport.text;
import static com.renvovan.rainbowchat.TestSupport.type;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs under Robolectric, so the activities are built and driven on the JVM without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest extends TestSupport.AppTest {
	/**
	 * The one Store instance. Tests arrange data in it before opening a screen and assert on it
	 * afterwards.
	 */
	private final Store store = Store.get();

	/** A logged-in user with a balance and, unless payPassword is null, a pay password. */
	private Store.User logIn(String balance, String payPassword) throws InterruptedException {
		// The fields are set before TestSupport.logIn, so the login already sees this balance and
		// pay password state.
		Store.User u = TestSupport.user("Walleter");
		synchronized (store) {
			u.balance = balance;
			u.pay_psw = payPassword;
			// A null password gives 0 and any string gives 1.
			// walletSendsAUserWithoutPayPasswordToSetOneFirst depends on the 0 case.
			u.is_pay = payPassword == null ? 0 : 1;
		}
		TestSupport.logIn(u);
		return u;
	}

	/**
	 * setup() takes the activity through create, start, resume and visible. The controller is
	 * returned so that back can replay the lifecycle later.
	 */
	private static <T extends Activity> ActivityController<T> open(Class<T> cls) {
		return Robolectric.buildActivity(cls, new Intent(app(), cls)).setup();
	}

	/** Back to a screen after another one: its onStart runs again. */
	private static void back(ActivityController<?> c) {
		// Replays the stop and restart path an activity goes through when a screen above it
		// finishes. Without restart().start(), reloads done on start would not run and the screen
		// would keep its old data.
		c.pause().stop().restart().start().resume();
	}

	private static boolean toast(String text) {
		// Only the latest toast counts, so a toast from an earlier step cannot satisfy a later
		// check. No toast at all gives false, because equals is called on the expected text.
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	private static RecyclerView list(Activity a, int id) {
		RecyclerView rv = a.findViewById(id);
		// A RecyclerView binds rows only during layout. Without this measure and layout at 1000 by
		// 2000 pixels, findViewHolderForAdapterPosition would return null. It is laid out again on
		// every call so rows added since the last call get bound.
		rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1000, 2000);
		return rv;
	}

	private static int count(Activity a, int id) {
		// Reads the adapter's count, so rows that fall outside the 2000-pixel layout are still
		// counted. row() can only reach rows that are bound.
		return list(a, id).getAdapter().getItemCount();
	}

	private static View row(Activity a, int id, int position) {
		// A position with no bound holder gives null here, and reading itemView then throws
		// NullPointerException.
		return list(a, id).findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Sets the whole password in one call. The screens below react to this text change alone, with
	 * no button press.
	 */
	private static void enter(Activity a, String password) {
		((PasswordInput) a.findViewById(R.id.passwordInput)).getEditText().setText(password);
	}

	/**
	 * Counts only this user's orders, so orders other users left in the shared store do not skew
	 * the result. The monitor is reentrant, so calling this inside a synchronized(store) block
	 * also works.
	 */
	private int count(java.util.List<Store.Order> orders, String uid) {
		synchronized (store) {
			return (int) orders.stream().filter(o -> o.uid.equals(uid)).count();
		}
	}

	@Test
	public void walletShowsTheServersBalanceAndRefreshesItOnReturn() throws InterruptedException {
		// Login happens at 5.00 and the store then moves to 12.50 before the wallet opens. A
		// screen showing 5.00 would be using the login's value instead of the server's answer.
		Store.User u = logIn("5.00", "123456");
		synchronized (store) {
			u.balance = "12.50";
		}
		ActivityController<MyWalletActivity> c = open(MyWalletActivity.class);
		MyWalletActivity wallet = c.get();
		// The server's balance, not the one the login cached: its answer is in before the balance changes again.
		assertTrue(waitFor(() -> text(wallet, R.id.tvMoney).equals("¥12.50")));
		// getNextStartedActivity removes each intent it returns and gives null once none are left.
		// The loop therefore checks every recorded start and then ends.
		for (Intent i; (i = shadowStarted()) != null; )
			assertNotEquals("a user with a pay password is not sent to set one", new ComponentName(app(), PayPasswordActivity.class), i.getComponent());
		synchronized (store) {
			// This change happens while the wallet is still open. Only the lifecycle replay in
			// back can bring 20.00 onto the screen.
			u.balance = "20.00";
		}
		back(c);
		assertTrue(waitFor(() -> text(wallet, R.id.tvMoney).equals("¥20.00")));
	}

	private static Intent shadowStarted() {
		return org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void walletSendsAUserWithoutPayPasswordToSetOneFirst() throws InterruptedException {
		// No pay password, so is_pay is 0.
		Store.User u = logIn("0", null);
		open(MyWalletActivity.class);
		// Opening the wallet alone must start PayPasswordActivity. It begins at step 2 because
		// there is no old password to check (step 1 is the old password, as the change test
		// shows).
		PayPasswordActivity pay = opened(PayPasswordActivity.class);
		assertEquals(pay.getString(R.string.PayPasswordStep2), text(pay, R.id.tvMessage));
		enter(pay, "246810");
		assertEquals(pay.getString(R.string.PayPasswordStep3), text(pay, R.id.tvMessage));
		// The same six digits again confirm the new password. Only then does the screen finish and
		// the store hold it with is_pay set to 1.
		enter(pay, "246810");
		assertTrue(waitFor(pay::isFinishing));
		synchronized (store) {
			assertEquals("246810", u.pay_psw);
			assertEquals(1, u.is_pay);
		}
	}

	@Test
	public void rechargeRecordsAnUnpaidOrderAndRefusesANonNumber() throws InterruptedException {
		Store.User u = logIn("5.00", "123456");
		ChargeActivity charge = open(ChargeActivity.class).get();
		// A non-numeric amount. After settle(), the store must hold no recharge for this user.
		type(charge, R.id.etMoney, "abc");
		click(charge, R.id.btnEnter);
		settle();
		assertEquals(0, count(store.recharges, u.user_uid));
		type(charge, R.id.etMoney, "50");
		click(charge, R.id.btnEnter);
		// A valid amount of 50 records an order and shows a dialog saying payment is awaited.
		assertTrue(waitFor(() -> dialogMessage() != null && dialogMessage().contains("waiting for payment")));
		synchronized (store) {
			assertEquals(1, count(store.recharges, u.user_uid));
			// The last recharge in the shared list is this one, because the user's count is
			// exactly 1 and no other recharge is made in between.
			Store.Order o = store.recharges.get(store.recharges.size() - 1);
			// Uses compareTo because BigDecimal.equals also compares scale, so 50 and 50.00 would
			// not be equal.
			assertEquals(0, new BigDecimal("50").compareTo(o.amount));
			assertFalse(o.done);
			// Recording the order does not credit the balance. It stays 5.00 and the order stays
			// not done.
			assertEquals("5.00", u.balance);
		}
		// Confirming the dialog closes the charge screen.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(charge::isFinishing));
	}

	@Test
	public void withdrawalAccountsAreAddedListedChosenAndDeleted() throws InterruptedException {
		Store.User u = logIn("0", "123456");
		ActivityController<ChoiceWithdrawActivity> c = open(ChoiceWithdrawActivity.class);
		ChoiceWithdrawActivity choice = c.get();

		click(choice, R.id.flAddAlipay);
		AddAlipayActivity alipay = opened(AddAlipayActivity.class);
		type(alipay, R.id.etAlipayAccount, "pay@example.com");
		type(alipay, R.id.etAlipayName, "Wang Li");
		click(alipay, R.id.btnEnter);
		assertTrue(waitFor(alipay::isFinishing));

		click(choice, R.id.flAddBank);
		AddBankActivity bank = opened(AddBankActivity.class);
		type(bank, R.id.etAccountName, "Wang Li");
		type(bank, R.id.tvBank, "River Bank");
		click(bank, R.id.btnEnter);
		// The account name and bank are filled but the card number is not. The toast must be
		// pleaseInput formatted with the account label, and the screen stays open.
		assertTrue("no card number: refused", toast(bank.getString(R.string.pleaseInput, bank.getString(R.string.account))));
		type(bank, R.id.etBankAccount, "6222000011112222");
		click(bank, R.id.btnEnter);
		assertTrue(waitFor(bank::isFinishing));

		// Both add screens have finished, so the chooser's lifecycle is replayed to reload its two
		// lists.
		back(c);
		assertTrue(waitFor(() -> count(choice, R.id.rvAlipay) == 1 && count(choice, R.id.rvBank) == 1));
		assertEquals("pay@example.com", ((TextView) row(choice, R.id.rvAlipay, 0).findViewById(R.id.tvAccount)).getText().toString());
		assertEquals("6222000011112222", ((TextView) row(choice, R.id.rvBank, 0).findViewById(R.id.tvAccount)).getText().toString());

		// Delete asks for confirmation. The positive button removes the account from the list and
		// from the store.
		assertTrue(row(choice, R.id.rvAlipay, 0).findViewById(R.id.tvDelete).performClick());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> count(choice, R.id.rvAlipay) == 0));
		synchronized (store) {
			// Only the bank account is left in the store for this user.
			assertEquals(1, store.accounts.stream().filter(a -> a.uid.equals(u.user_uid)).count());
		}

		// Tapping a row picks that account and finishes the chooser. A freshly built
		// WithdrawActivity then shows the card, so the pick is kept where a new screen reads it,
		// not only handed back to an open one.
		assertTrue(row(choice, R.id.rvBank, 0).performClick());
		assertTrue(choice.isFinishing());
		WithdrawActivity withdraw = open(WithdrawActivity.class).get();
		assertEquals("the chosen card shows", "6222000011112222", text(withdraw, R.id.tvAccount));
	}

	@Test
	public void addingAnAlipayAccountWithoutAllFieldsIsRefused() throws InterruptedException {
		Store.User u = logIn("0", "123456");
		AddAlipayActivity alipay = open(AddAlipayActivity.class).get();
		type(alipay, R.id.etAlipayAccount, "pay@example.com");
		// Only the account is filled and the name is empty. The screen must stay open and nothing
		// is stored.
		click(alipay, R.id.btnEnter);
		settle();
		assertFalse(alipay.isFinishing());
		synchronized (store) {
			assertTrue(store.accounts.stream().noneMatch(a -> a.uid.equals(u.user_uid)));
		}
	}

	@Test
	public void withdrawRecordsAPendingRequestWithTheChosenAccount() throws InterruptedException {
		Store.User u = logIn("30.00", "123456");
		synchronized (store) {
			// The account is put straight into the store. Taking nextAccountId and then advancing
			// it keeps account ids unique.
			Store.Account a = new Store.Account();
			a.id = store.nextAccountId++;
			a.uid = u.user_uid;
			a.status = 1;
			a.alipay_account = "me@example.com";
			a.alipay_username = "Me";
			store.accounts.add(a);
		}
		ActivityController<WithdrawActivity> c = open(WithdrawActivity.class);
		WithdrawActivity withdraw = c.get();
		type(withdraw, R.id.etMoney, "10");
		click(withdraw, R.id.btnEnter);
		// An amount is typed but no account is chosen yet, so the account error shows.
		assertTrue("no account chosen: refused", toast(withdraw.getString(R.string.WithdrawActivityError)));
		// Now both the amount and the account are missing, and the amount message wins. The amount
		// check therefore runs before the account check.
		type(withdraw, R.id.etMoney, "");
		click(withdraw, R.id.btnEnter);
		assertTrue("no amount: refused", toast(withdraw.getString(R.string.etMoney)));

		click(withdraw, R.id.llChoice);
		ChoiceWithdrawActivity choice = opened(ChoiceWithdrawActivity.class);
		assertTrue(waitFor(() -> count(choice, R.id.rvAlipay) == 1));
		// Picking the row finishes the chooser. back then replays the withdraw screen so it shows
		// the chosen account.
		assertTrue(row(choice, R.id.rvAlipay, 0).performClick());
		back(c);
		assertEquals("me@example.com", text(withdraw, R.id.tvAccount));
		// Choosing an account alone records no withdrawal.
		assertEquals(0, count(store.withdrawals, u.user_uid));

		// 50 against a balance of 30.00 must be refused with e10023. That text must mention the
		// balance, and nothing is recorded.
		type(withdraw, R.id.etMoney, "50");
		click(withdraw, R.id.btnEnter);
		assertTrue("above the balance: refused, saying why", waitFor(() -> toast(withdraw.getString(R.string.e10023))));
		assertTrue(ShadowToast.getTextOfLatestToast().toLowerCase(Locale.ROOT).contains("balance"));
		assertEquals(0, count(store.withdrawals, u.user_uid));

		// 10 is within 30.00, so one pending withdrawal is recorded.
		type(withdraw, R.id.etMoney, "10");
		click(withdraw, R.id.btnEnter);
		assertTrue(waitFor(() -> dialogMessage() != null && dialogMessage().contains("pending")));
		synchronized (store) {
			assertEquals(1, count(store.withdrawals, u.user_uid));
			Store.Order o = store.withdrawals.get(store.withdrawals.size() - 1);
			assertEquals(0, new BigDecimal("10").compareTo(o.amount));
			// The Alipay account chosen above must give accountType 1.
			assertEquals(1, o.accountType);
			assertFalse(o.done);
		}
	}

	@Test
	public void changingThePayPasswordChecksTheOldOneAndRefusesAMismatch() throws InterruptedException {
		Store.User u = logIn("0", "123456");
		// For a user who already has a password, the screen opens at step 1, which asks for the
		// old one.
		PayPasswordActivity pay = open(PayPasswordActivity.class).get();
		// The wrong old password brings some toast (its text is not checked) and the prompt stays
		// at step 1.
		enter(pay, "111111");
		assertTrue("a wrong old password is refused", waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		settle();
		assertEquals(pay.getString(R.string.PayPasswordStep1), text(pay, R.id.tvMessage));
		// The right old password moves to step 2 only once the check has answered, hence waitFor.
		enter(pay, "123456");
		assertTrue(waitFor(() -> text(pay, R.id.tvMessage).equals(pay.getString(R.string.PayPasswordStep2))));
		// A new password followed by a different confirmation gives the mismatch toast. The screen
		// stays at step 3, so a matching confirmation can follow without entering the new password
		// again.
		enter(pay, "654321");
		enter(pay, "999999");
		assertTrue("a mismatch is refused", toast(pay.getString(R.string.etPasswordDifferent)));
		assertEquals(pay.getString(R.string.PayPasswordStep3), text(pay, R.id.tvMessage));
		enter(pay, "654321");
		assertTrue(waitFor(pay::isFinishing));
		synchronized (store) {
			// The first of the two new entries is the one stored.
			assertEquals("654321", u.pay_psw);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<BillResponse.BillResponseItem> bills(Activity a) {
		// Reads the adapter's backing data, not the bound rows, so sizes count loaded items
		// whether or not they are laid out. The unchecked cast assumes rvMain's adapter holds
		// BillResponseItem objects.
		return (List<BillResponse.BillResponseItem>) ((BaseQuickAdapter<?, ?>) list(a, R.id.rvMain).getAdapter()).getData();
	}

	@Test
	public void billsListTheUsersMoneyChangesByTabAndPageAndOpenTheirDetail() throws InterruptedException {
		Store.User u = logIn("0", "123456");
		// Eleven credits of 1.00 with type 3, then one debit of -2.00 with type 2, make 12 bills
		// in all.
		synchronized (store) {
			for (int i = 0; i < 11; i++)
				store.changeBalance(u.user_uid, new BigDecimal("1.00"), 3, "Red packet received", "from Li");
			store.changeBalance(u.user_uid, new BigDecimal("-2.00"), 2, "Red packet sent", "to Li");
		}
		BillActivity bill = open(BillActivity.class).get();
		// The first page holds 10. loadMoreToLoading asks for the next page, which brings the
		// other 2 for 12 in total.
		assertTrue("ten a page", waitFor(() -> bills(bill).size() == 10));
		((BaseQuickAdapter<?, ?>) list(bill, R.id.rvMain).getAdapter()).getLoadMoreModule().loadMoreToLoading();
		assertTrue("the rest on load-more", waitFor(() -> bills(bill).size() == 12));
		// The debit was added last and is listed first.
		assertEquals("newest first", "-2.00", bills(bill).get(0).getTransfer_amount());
		// The send tab shows only type 2, so just the one debit. The receive tab shows type 3 and
		// again pages at 10 of the 11.
		bill.findViewById(R.id.rbSend).performClick();
		assertTrue(waitFor(() -> bills(bill).size() == 1));
		bill.findViewById(R.id.rbReceive).performClick();
		assertTrue("page 1 of the 11 received", waitFor(() -> bills(bill).size() == 10 && bills(bill).get(0).getType() == 3));

		// The row's month header opens a date picker dialog, while the row body (clMain) opens the
		// detail screen.
		assertTrue(row(bill, R.id.rvMain, 0).findViewById(R.id.tvGroup).performClick());
		assertTrue("the month opens the date picker", org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.github.gzuliyujiang.wheelpicker.DatePicker);
		BillResponse.BillResponseItem first = bills(bill).get(0);
		assertTrue(row(bill, R.id.rvMain, 0).findViewById(R.id.clMain).performClick());
		BillInfoActivity info = opened(BillInfoActivity.class);
		assertEquals("+1.00", text(info, R.id.tvMoney));
		assertEquals("Red packet received", text(info, R.id.tvContent));
		// The detail time is transfer_time, in seconds, times 1000, formatted as yyyy-MM-dd
		// HH:mm:ss in the JVM's default time zone. The amount of a credit shows with a leading
		// plus.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(first.getTransfer_time() * 1000)), text(info, R.id.tvTime));
	}

	@Test
	public void payingIsAllowedOnlyAfterTheRightPayPassword() throws InterruptedException {
		logIn("0", "123456");
		VerifyPayPasswordActivity verify = open(VerifyPayPasswordActivity.class).get();
		// A wrong password leaves the screen open. The right one finishes it with RESULT_OK.
		enter(verify, "111111");
		settle();
		assertFalse(verify.isFinishing());
		enter(verify, "123456");
		assertTrue(waitFor(verify::isFinishing));
		assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(verify).getResultCode());
	}

	@Test
	public void thePickedMonthShowsOnlyItsBillsOnEveryTab() throws InterruptedException {
		Store.User u = logIn("10.00", "123456");
		// The 15th of the month two months back, at noon below, so converting through the time
		// zone cannot move the bills into another month.
		java.time.LocalDate old = java.time.LocalDate.now().minusMonths(2).withDayOfMonth(15);
		synchronized (store) {
			store.changeBalance(u.user_uid, new BigDecimal("1.00"), 3, "Red packet received", "now");
			store.changeBalance(u.user_uid, new BigDecimal("-2.00"), 2, "Red packet sent", "then");
			store.changeBalance(u.user_uid, new BigDecimal("3.00"), 3, "Red packet received", "then");
			// Both bills tagged then are back-dated to that day. The bill tagged now keeps its
			// current time.
			for (Store.Bill b : store.bills)
				if (b.uid.equals(u.user_uid) && b.message.equals("then"))
					b.transfer_time = old.atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
		}
		BillActivity bill = open(BillActivity.class).get();
		// With no month picked, all three bills show.
		assertTrue(waitFor(() -> bills(bill).size() == 3));
		assertTrue(row(bill, R.id.rvMain, 0).findViewById(R.id.tvGroup).performClick());
		com.github.gzuliyujiang.wheelpicker.DatePicker picker = (com.github.gzuliyujiang.wheelpicker.DatePicker) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Android's DatePicker months are 0-based, hence the minus one. The OK button reports
		// month plus one back to the listener.
		picker.getWheelLayout().getDatePicker().updateDate(old.getYear(), old.getMonthValue() - 1, 1);
		// The dialog's content view is the picker's vertical layout. Its second child is the OK
		// button.
		ViewGroup content = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content.getChildAt(1).performClick());
		// Only the two back-dated bills fall in the picked month.
		assertTrue("that month's two bills", waitFor(() -> bills(bill).size() == 2 && bills(bill).stream().allMatch(b -> "then".equals(b.getMessage()))));
		bill.findViewById(R.id.rbReceive).performClick();
		// Switching to the receive tab keeps the month filter, so only the 3.00 credit remains.
		assertTrue("the tab keeps the month", waitFor(() -> bills(bill).size() == 1 && "+3.00".equals(bills(bill).get(0).getTransfer_amount())));
	}
}
