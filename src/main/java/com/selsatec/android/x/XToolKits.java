package com.selsatec.android.x;

import android.app.Activity;
import android.view.WindowManager;

public class XToolKits {
	/** Lets the content draw under a translucent status bar, or undoes that. */
	public static void setStatusBarTranslucent(Activity activity, boolean translucent) {
		if (translucent)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}
}
