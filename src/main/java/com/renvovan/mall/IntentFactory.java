package com.renvovan.mall;

import android.app.Activity;
import android.content.Intent;

import com.renvovan.mall.logic.shop.OrderComfirmActivity;

/**
 * The Intents that open the mall's screens.
 */
public class IntentFactory {
	/** Confirms an order of the goods in the cart. */
	public static Intent createOrderComfirmActivityIntent(Activity activity) {
		return new Intent(activity, OrderComfirmActivity.class);
	}
}
