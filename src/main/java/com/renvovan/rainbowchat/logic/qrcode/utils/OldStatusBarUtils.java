package com.renvovan.rainbowchat.logic.qrcode.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/** Lays the screen under a translucent status bar. */
public class OldStatusBarUtils {

	/**
	 * Makes the status bar translucent with a black shade of the given alpha (0 to 1) and pads the
	 * toolbar (may be null) down below it.
	 */
	public static void immersiveStatusBar(Activity activity, View toolbar, float alpha) {
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		int height = statusBarHeight(activity);

		View shade = new View(activity);
		shade.setBackgroundColor(Color.argb(Math.round(alpha * 255), 0, 0, 0));
		((ViewGroup) window.getDecorView()).addView(shade
				, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP));

		if (toolbar != null)
			toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + height, toolbar.getPaddingRight(), toolbar.getPaddingBottom());
	}

	private static int statusBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}
}
