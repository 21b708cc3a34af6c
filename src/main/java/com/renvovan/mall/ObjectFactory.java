/*
 * Builds a ForSexRenderer with the given activity as its context.
 */
package com.renvovan.mall;

import android.app.Activity;

public class ObjectFactory {
	public static ForSexRenderer createForSexRenderer(Activity activity) {
		return new ForSexRenderer(activity);
	}
}
