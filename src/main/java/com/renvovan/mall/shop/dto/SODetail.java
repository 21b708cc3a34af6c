package com.renvovan.mall.shop.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * One row of an order or of the cart: which goods, how many, at what unit price and in which
 * colour. Quantity and price are text (as they are typed and shown); the amount follows them.
 */
public class SODetail {
	private final String device_id;
	private String purchase_quantity;
	private final String purchase_price;
	private final String color_desc;

	public SODetail(String device_id, String purchase_quantity, String purchase_price, String color_desc) {
		this.device_id = device_id;
		this.purchase_quantity = purchase_quantity;
		this.purchase_price = purchase_price;
		this.color_desc = color_desc;
	}

	public String getDevice_id() {
		return device_id;
	}

	public String getPurchase_quantity() {
		return purchase_quantity;
	}

	public void setPurchase_quantity(String purchase_quantity) {
		this.purchase_quantity = purchase_quantity;
	}

	public String getPurchase_price() {
		return purchase_price;
	}

	public String getColor_desc() {
		return color_desc;
	}

	/** Price times quantity, with two decimals. */
	public String getPurchase_amount() {
		return amount().toPlainString();
	}

	/** Price times quantity; text that is not a number counts as 0. */
	public BigDecimal amount() {
		return number(purchase_price).multiply(number(purchase_quantity)).setScale(2, RoundingMode.HALF_UP);
	}

	private static BigDecimal number(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
	}
}
