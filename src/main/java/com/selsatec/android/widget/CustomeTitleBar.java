/*
 * Builds a title bar entirely in code as one horizontal row of back button, left button, weighted
 * title and right button, so a layout that declares it needs no children. The back button finds
 * the hosting activity through the context chain and finishes it. The two general buttons stay
 * hidden until a caller fetches them with an icon, and setTitle changes only the text view.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title bar: a back button that finishes the activity, a left and a right general button
 * (hidden until asked for with an icon) and the title in between.
 */
public class CustomeTitleBar extends LinearLayout {
	private final Button leftBackButton;
	private final Button leftGeneralButton;
	private final TextView titleView;
	private final Button rightGeneralButton;

	public CustomeTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Children are added in constructor order, which fixes their left-to-right position.
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		leftBackButton = addButton("\u2039");
		// The back glyph is plain text, sized in sp so it follows the user's font scale.
		leftBackButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		leftBackButton.setOnClickListener(v -> {
			Context c = getContext();
			// A view's context can be a wrapper such as a themed context around the activity, so
			// wrappers are unwrapped until an Activity turns up; if none is found the tap does
			// nothing.
			while (!(c instanceof Activity) && c instanceof ContextWrapper)
				c = ((ContextWrapper) c).getBaseContext();
			if (c instanceof Activity)
				((Activity) c).finish();
		});
		leftGeneralButton = addButton("");
		leftGeneralButton.setVisibility(GONE);

		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// Width 0 with weight 1 gives the title all the space the buttons leave, and the title is
		// ellipsized when it does not fit.
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		rightGeneralButton = addButton("");
		rightGeneralButton.setVisibility(GONE);
	}

	private Button addButton(String text) {
		Button b = new Button(getContext());
		b.setText(text);
		b.setAllCaps(false);
		b.setBackgroundColor(Color.TRANSPARENT);
		// Both minimums are cleared, one on the TextView side and one on the View side, so a glyph
		// or icon button is only as wide as its content.
		b.setMinWidth(0);
		b.setMinimumWidth(0);
		addView(b, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return b;
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public Button getLeftBackButton() {
		return leftBackButton;
	}

	public Button getLeftGeneralButton() {
		return leftGeneralButton;
	}

	/** The left general button showing the given icon, made visible. */
	public Button getLeftGeneralButton(int iconRes) {
		return showIcon(leftGeneralButton, iconRes);
	}

	public Button getRightGeneralButton() {
		return rightGeneralButton;
	}

	/** The right general button showing the given icon, made visible. */
	public Button getRightGeneralButton(int iconRes) {
		return showIcon(rightGeneralButton, iconRes);
	}

	private static Button showIcon(Button button, int iconRes) {
		// The text is cleared so it does not draw over the icon.
		button.setText("");
		// The icon replaces the transparent background set in addButton, so the button's size
		// follows the drawable.
		button.setBackgroundResource(iconRes);
		button.setVisibility(View.VISIBLE);
		return button;
	}
}
