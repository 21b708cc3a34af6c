package com.selsatec.android.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup menu of choices, shown at the bottom of the screen. Its layout is inflated from
 * layoutResId; a tap outside the view popLayoutViewId closes it. It wraps a PopupWindow rather
 * than extending it, so that showAtLocation has the one (View, ...) form.
 */
public abstract class ChoiceItemPopWindow {
	protected View.OnClickListener mItemsOnClick;
	private final PopupWindow popupWindow;

	public ChoiceItemPopWindow(Activity context, View.OnClickListener itemsOnClick, int layoutResId, int popLayoutViewId) {
		this.mItemsOnClick = itemsOnClick;

		View menuView = LayoutInflater.from(context).inflate(layoutResId, null);
		popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		initContentViewComponents(menuView);

		menuView.setOnTouchListener((v, event) -> {
			View popLayout = menuView.findViewById(popLayoutViewId);
			if (event.getAction() == MotionEvent.ACTION_UP && popLayout != null && !isInside(popLayout, event))
				dismiss();
			return true;
		});
	}

	private static boolean isInside(View view, MotionEvent event) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		float x = event.getRawX(), y = event.getRawY();
		return x >= location[0] && x < location[0] + view.getWidth()
				&& y >= location[1] && y < location[1] + view.getHeight();
	}

	/** Binds the inflated layout's buttons; called by the constructor. */
	protected abstract void initContentViewComponents(View menuView);

	/** A listener that closes this popup. */
	protected View.OnClickListener createCancelClickListener() {
		return v -> dismiss();
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
