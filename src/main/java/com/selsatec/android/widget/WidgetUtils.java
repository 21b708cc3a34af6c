/*
 * Static helpers shared by the screens: toasts, simple alert dialogs, dp-to-pixel conversion,
 * layout-param edits, hiding the keyboard, coloring search terms and a one-time flash of a row.
 * Each method works at once on the objects passed in and keeps no state between calls.
 */
package com.selsatec.android.widget;

import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.selsatec.android.widget.alert.AlertDialog;

public class WidgetUtils {
	public enum ToastType {
		OK, INFO, WARN, ERROR
	}

	/**
	 * A short toast marked as INFO.
	 */
	public static void showToast(Context context, String text) {
		showToast(context, text, ToastType.INFO);
	}

	public static void showToast(Context context, int resId, ToastType type) {
		showToast(context, context.getString(resId), type);
	}

	public static void showToast(Context context, String text, ToastType type) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context context, String text, ToastType type) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/** A dialog with the title, the message and an OK button. */
	public static void showWithDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/** Asks the message with OK and Cancel; OK runs onYes. */
	public static void areYouSure(Context context, String message, final Action onYes) {
		// Cancel, like closing the dialog, does nothing; onYes is called with null.
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> onYes.actionPerformed(null))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel; for example 10dp at density
		// 2.75 gives 27.5, plus 0.5 is 28.0, so the result is 28.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Puts the drawable on the left of the text, replacing the other compound drawables. */
	public static void setDrawLeft(Context context, int drawableRes, TextView textView) {
		textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, drawableRes), null, null, null);
	}

	public static void setMargins(View view, int left, int top, int right, int bottom) {
		// Views whose params hold no margins, or that have no params yet, are left as they are.
		if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
			view.requestLayout();
		}
	}

	public static void setHeight(View view, int px) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// A view with no layout params yet is left unchanged; setLayoutParams makes the view lay
		// out again with the new height.
		if (lp != null) {
			lp.height = px;
			view.setLayoutParams(lp);
		}
	}

	public static void setWidth(View view, int px) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			lp.width = px;
			view.setLayoutParams(lp);
		}
	}

	/** Hides the soft keyboard; view may be null, then the window's own token is used. */
	public static void hideInputMethod(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View target = view != null ? view : activity.getWindow().getDecorView();
		if (imm != null)
			imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
	}

	/** The text with every occurrence of keyword, ignoring case, in the given color. */
	public static CharSequence coloredStringForSearch(Context context, String text, String keyword, int colorRes) {
		// A null text gives an empty string, and a null or empty keyword gives the text with no
		// color.
		if (text == null)
			return "";
		SpannableString s = new SpannableString(text);
		if (keyword == null || keyword.isEmpty())
			return s;
		int color = ContextCompat.getColor(context, colorRes);
		int k = keyword.length();
		// Matches never overlap, because the scan jumps past each hit. For example, keyword "aa"
		// in "aaaa" colors 0 to 2 and 2 to 4, not 1 to 3, and each match gets its own span object.
		for (int i = 0; i + k <= text.length(); ) {
			if (text.regionMatches(true, i, keyword, 0, k)) {
				s.setSpan(new ForegroundColorSpan(color), i, i + k, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				i += k;
			} else {
				i++;
			}
		}
		return s;
	}

	/** Flashes the row's background once (fading from a highlight back to its own background) and clears the message's highlight flag. */
	public static void highlightOnceMessageteItem(Message message, final View row) {
		// The flag is cleared at once, before the flash starts.
		message.setHighlightOnce(false);
		final Drawable original = row.getBackground();
		// The color fades from the fixed ARGB start value to transparent over 1500 ms, and each
		// frame sets a plain background color.
		ValueAnimator flash = ValueAnimator.ofObject(new ArgbEvaluator(), 0x66ffc107, Color.TRANSPARENT);
		flash.setDuration(1500);
		flash.addUpdateListener(a -> row.setBackgroundColor((Integer) a.getAnimatedValue()));
		flash.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The frames replaced the row's background, so the one saved earlier is put back
				// at the end.
				row.setBackground(original);
			}
		});
		flash.start();
	}
}
