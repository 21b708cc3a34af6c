/*
 * Tests the mall's shopping cart screen under Robolectric. setUp registers two goods in the goods
 * provider and seeds the provider's cart list with two lines, watch x2 at 10.50 and scarf x1 at 5.
 * The tests click the screen's plus, reduce, delete, delete-all and settlement controls and check
 * both the cart list and the totals shown. Dialogs are answered through answer, which also runs
 * the posted listener, and rows are built straight from the adapter.
 */
package com.renvovan.rainbowchat;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovan.mall.ForSexRenderer;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.MallProvider;
import com.renvovan.mall.logic.shop.OrderComfirmActivity;
import com.renvovan.mall.logic.shop.ShopCarActivity;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.SODetail;
import com.renvovan.rainbowchat.logic.more.UserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.clickDialog;
import static com.renvovan.rainbowchat.TestSupport.dialogMessage;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.text;
import static com.renvovan.rainbowchat.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopCarTest extends TestSupport.AppTest {
	private final MallProvider.Mall mall = MallGlobal.getMallProviderInstance(app()).getRobotimeMall();
	/**
	 * The provider's cart list; the test seeds it directly and reads the screen's edits back
	 * through it.
	 */
	private final List<SODetail> cart = mall.getShopCarProvider().getGoodsInCar();

	@Before
	public void setUp() {
		// Cleared before seeding, so each test starts from exactly these two lines.
		cart.clear();
		mall.getGoodsProvider().putDevice(new Device("watch", "Watch", "A watch that tells the time", ForSexRenderer.FOR_MEN));
		mall.getGoodsProvider().putDevice(new Device("scarf", "Scarf", "A warm scarf", ForSexRenderer.FOR_WOMEN));
		// 2 x 10.50 = 21.00 plus 1 x 5 gives the starting total of 26.0.
		cart.add(new SODetail("watch", "2", "10.50", "Black"));
		cart.add(new SODetail("scarf", "1", "5", "Red"));
	}

	@Test
	public void theCartFromTheUserPageShowsItsGoodsChangesAQuantityDeletesOneAndSettles() throws Exception {
		logIn(user("Shopper"));
		UserActivity page = Robolectric.buildActivity(UserActivity.class).setup().get();
		click(page, R.id.user_activity_shopCarBtn);
		ShopCarActivity car = opened(ShopCarActivity.class);
		ListView list = car.findViewById(R.id.common_mall_layout_shopcar_listView);
		assertEquals(2, list.getAdapter().getCount());
		View watch = row(list, 0);
		assertEquals("Watch", rowText(watch, R.id.common_mall_shop_layout_shopcar_good_item_goodNameView));
		assertEquals("A watch that tells the time", rowText(watch, R.id.common_mall_shop_layout_shopcar_good_item_goodDescView));
		assertEquals("10.50", rowText(watch, R.id.common_mall_shop_layout_shopcar_good_item_priceView));
		assertEquals("Black", rowText(watch, R.id.common_mall_shop_layout_shopcar_good_item_colorDescView));
		assertEquals(app().getString(R.string.common_mall_for_men), rowText(watch, R.id.common_mall_shop_layout_shopcar_good_item_forSexView));
		assertEquals("2", rowText(watch, R.id.common_mall_shop_layout_shopcar_good_item_quantityEdit));
		// A line amount is shown with two decimals, while the cart total below is shown with one.
		assertEquals("21.00", rowText(watch, R.id.common_mall_shop_layout_shopcar_good_item_amountView));
		assertEquals("26.0", text(car, R.id.common_mall_layout_shopcar_amountView));

		// Raising the quantity to 3 makes the total 31.50 + 5 = 36.5.
		assertTrue(watch.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_quantityPlusBtn).performClick());
		assertEquals("3", cart.get(0).getPurchase_quantity());
		assertEquals("36.5", text(car, R.id.common_mall_layout_shopcar_amountView));

		// Deleting a row first asks for confirmation; the line stays until the positive answer.
		assertTrue(row(list, 1).findViewById(R.id.common_mall_shop_layout_shopcar_good_item_delBtn).performClick());
		assertEquals(app().getString(R.string.common_mall_shop_shop_car_sure_delete), dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, cart.size());
		assertEquals("watch", cart.get(0).getDevice_id());
		// Only the watch line remains: 3 x 10.50 = 31.5.
		assertEquals("31.5", text(car, R.id.common_mall_layout_shopcar_amountView));

		click(car, R.id.common_mall_layout_shopcar_settlementBtn);
		assertEquals(OrderComfirmActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aQuantityStaysAtLeastOneAndDeleteAllEmptiesTheCartOnlyAfterConfirmation() throws Exception {
		// No login is needed to open the cart directly.
		ShopCarActivity car = Robolectric.buildActivity(ShopCarActivity.class).setup().get();
		ListView list = car.findViewById(R.id.common_mall_layout_shopcar_listView);
		View scarf = row(list, 1);
		// Going below one is refused with a toast, and the quantity and total stay unchanged.
		assertTrue(scarf.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_quantityReduceBtn).performClick());
		assertEquals(app().getString(R.string.common_mall_shop_shop_car_good_list_count_validate), ShadowToast.getTextOfLatestToast());
		assertEquals("1", cart.get(1).getPurchase_quantity());
		assertEquals("26.0", text(car, R.id.common_mall_layout_shopcar_amountView));

		click(car, R.id.common_mall_shopcar_delbtn);
		assertEquals(app().getString(R.string.common_mall_shop_shop_car_sure_delete_all), dialogMessage());
		// Declining the delete-all dialog leaves both lines in place.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, cart.size());
		click(car, R.id.common_mall_shopcar_delbtn);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(cart.isEmpty());
		// An empty cart shows 0.0, the no-goods view appears, and the delete-all button is hidden.
		assertEquals("0.0", text(car, R.id.common_mall_layout_shopcar_amountView));
		assertEquals(View.VISIBLE, car.findViewById(R.id.common_mall_shop_layout_shop_car_noGoodsLL).getVisibility());
		assertEquals(View.GONE, car.findViewById(R.id.common_mall_shopcar_delbtn).getVisibility());
	}

	/** Clicks the dialog's button and runs its listener, which the dialog posts. */
	private static void answer(int which) {
		clickDialog(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView list, int i) {
		// Builds a fresh row view with no view to reuse; clicking its buttons still changes the
		// cart, as the tests show.
		return list.getAdapter().getView(i, null, list);
	}

	private static String rowText(View v, int id) {
		// String.valueOf turns an EditText's Editable into a String so it compares equal to the
		// expected text.
		return String.valueOf(((TextView) v.findViewById(id)).getText());
	}
}
