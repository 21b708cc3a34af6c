/*
 * Creates the one MallProvider on its first request, under the class lock, and returns that same
 * instance afterwards.
 */
package com.renvovan.mall;

import android.content.Context;

/**
 * The mall's process-wide state.
 */
public class MallGlobal {
	private static MallProvider mallProvider;

	public static synchronized MallProvider getMallProviderInstance(Context context) {
		if (mallProvider == null)
			mallProvider = new MallProvider();
		return mallProvider;
	}
}
