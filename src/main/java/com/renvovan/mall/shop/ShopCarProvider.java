package com.renvovan.mall.shop;

import com.renvovan.mall.shop.dto.SODetail;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The cart: one SODetail per goods. getGoodsInCar() is the cart itself, so removing a row from it
 * takes the goods out of the cart.
 */
public class ShopCarProvider {
	private final ArrayList<SODetail> goodsInCar = new ArrayList<>();

	public ArrayList<SODetail> getGoodsInCar() {
		return goodsInCar;
	}

	/** The sum of the rows' amounts (price times quantity). */
	public double getGoodsAmount() {
		BigDecimal total = BigDecimal.ZERO;
		for (SODetail d : goodsInCar)
			total = total.add(d.amount());
		return total.doubleValue();
	}
}
