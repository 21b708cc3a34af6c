package com.renvovan.mall;

import com.renvovan.mall.shop.GoodsProvider;
import com.renvovan.mall.shop.ShopCarProvider;

/**
 * The mall's data: its goods and the user's cart, kept in memory.
 */
public class MallProvider {
	private final Mall robotimeMall = new Mall();

	public Mall getRobotimeMall() {
		return robotimeMall;
	}

	public static class Mall {
		private final GoodsProvider goodsProvider = new GoodsProvider();
		private final ShopCarProvider shopCarProvider = new ShopCarProvider();

		public GoodsProvider getGoodsProvider() {
			return goodsProvider;
		}

		public ShopCarProvider getShopCarProvider() {
			return shopCarProvider;
		}
	}
}
