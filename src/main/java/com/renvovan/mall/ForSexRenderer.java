package com.renvovan.mall;

import android.content.Context;

import com.renvovan.rainbowchat.R;

/**
 * Names whom goods are for: FOR_WOMEN, FOR_MEN or FOR_ALL (the user_sex values "0" and "1", and
 * everyone).
 */
public class ForSexRenderer {
	public static final int FOR_WOMEN = 0;
	public static final int FOR_MEN = 1;
	public static final int FOR_ALL = 2;

	private final Context context;

	public ForSexRenderer(Context context) {
		this.context = context;
	}

	public String getNameById(int forSex) {
		switch (forSex) {
			case FOR_WOMEN:
				return context.getString(R.string.common_mall_for_women);
			case FOR_MEN:
				return context.getString(R.string.common_mall_for_men);
			default:
				return context.getString(R.string.common_mall_for_all);
		}
	}
}
