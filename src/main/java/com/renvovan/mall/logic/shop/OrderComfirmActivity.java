/*
 * In initViews, reads the cart from the process-wide MallProvider and turns each row into a line
 * with the goods' name, quantity and amount. The line shows the id when GoodsProvider does not
 * know the goods. The screen also shows the cart's total. initListeners wires OK to empty that
 * shared cart and close the screen.
 */
package com.renvovan.mall.logic.shop;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.MallProvider;
import com.renvovan.mall.Utility;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.SODetail;
import com.renvovan.rainbowchat.R;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;

import java.util.ArrayList;

/**
 * The order of the goods in the cart: each row and the total. Confirming places the order, which
 * empties the cart.
 */
public class OrderComfirmActivity extends ActivityRoot {
	/**
	 * Set in initViews; the OK click listener reads it when tapped.
	 */
	private MallProvider.Mall mall;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.common_mall_order_comfirm_titleBar;
		setContentView(R.layout.common_mall_order_comfirm_activity);
		setTitle(R.string.common_mall_order_comfirm_title);

		// Every screen gets the same provider, so these rows are the live cart.
		mall = MallGlobal.getMallProviderInstance(this).getRobotimeMall();
		ArrayList<String> rows = new ArrayList<>();
		for (SODetail d : mall.getShopCarProvider().getGoodsInCar()) {
			Device device = mall.getGoodsProvider().getDeviceById(d.getDevice_id());
			// For example, price "2.50" and quantity "3" show "¥7.50".
			rows.add(getString(R.string.common_mall_order_comfirm_row
					, device == null ? d.getDevice_id() : device.getDevice_short_name()
					, d.getPurchase_quantity(), Utility.DEFAULT_CURRENCY_TYPE_NAME + d.getPurchase_amount()));
		}
		((ListView) findViewById(R.id.common_mall_order_comfirm_listView))
				.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
		((TextView) findViewById(R.id.common_mall_order_comfirm_amountView)).setText(getString(R.string.common_mall_order_comfirm_amount
				, Utility.DEFAULT_CURRENCY_TYPE_NAME + mall.getShopCarProvider().getGoodsAmount()));
		// An empty cart leaves OK disabled, so an empty order is never confirmed.
		findViewById(R.id.common_mall_order_comfirm_okBtn).setEnabled(!rows.isEmpty());
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.common_mall_order_comfirm_okBtn).setOnClickListener(v -> {
			// Clearing the returned list empties the cart itself for every screen that shares it.
			mall.getShopCarProvider().getGoodsInCar().clear();
			WidgetUtils.showToast(this, R.string.common_mall_order_comfirm_done, WidgetUtils.ToastType.OK);
			finish();
		});
	}
}
