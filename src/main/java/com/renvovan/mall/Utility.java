package com.renvovan.mall;

import com.renvovan.rainbowchat.R;

public class Utility {
	/** The currency shown before prices, as the wallet shows balances. */
	public static final String DEFAULT_CURRENCY_TYPE_NAME = "¥";

	/** The picture shown for goods that have none of their own: the same for all. */
	public static int getDefaultGoodPreviewIconRes(String deviceShortName) {
		return R.drawable.common_default_img_no_border_50dp_3x_r18px;
	}
}
