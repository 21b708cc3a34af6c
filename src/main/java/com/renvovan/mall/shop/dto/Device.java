/*
 * Holds one mall item's id, short name, description and for_sex code, fixed at construction and
 * read through getters.
 */
package com.renvovan.mall.shop.dto;

/**
 * Goods of the mall.
 */
public class Device {
	/**
	 * The key GoodsProvider stores it under; putDevice with the same id replaces the earlier one.
	 */
	private final String device_id;
	private final String device_short_name;
	private final String device_desc;
	/** For whom: see ForSexRenderer. */
	private final int for_sex;

	public Device(String device_id, String device_short_name, String device_desc, int for_sex) {
		this.device_id = device_id;
		this.device_short_name = device_short_name;
		this.device_desc = device_desc;
		this.for_sex = for_sex;
	}

	public String getDevice_id() {
		return device_id;
	}

	public String getDevice_short_name() {
		return device_short_name;
	}

	public String getDevice_desc() {
		return device_desc;
	}

	public int getFor_sex() {
		return for_sex;
	}
}
