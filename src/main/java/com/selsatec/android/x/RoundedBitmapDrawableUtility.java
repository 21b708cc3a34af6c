/*
 * Shows a bitmap in an ImageView with rounded corners and an optional outline. The bitmap comes
 * from a drawable resource or is passed in ready. The resource form turns the drawable into a
 * bitmap, hands it to the bitmap form, and does nothing when no bitmap comes back.
 */
package com.selsatec.android.x;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.selsatec.android.BitmapHelper;

public class RoundedBitmapDrawableUtility {
	public static void toRound(Context context, int drawableResId, ImageView view
			, int radiusPx, int strokeWidthDp, int strokeColorResId) {
		Bitmap bitmap = BitmapHelper.drawableToBitmap(context, drawableResId);
		if (bitmap != null)
			toRound(context, bitmap, view, radiusPx, strokeWidthDp, strokeColorResId);
	}

	/** Shows the bitmap with rounded corners and, for a stroke width above 0, an outline. */
	public static void toRound(Context context, Bitmap bitmap, ImageView view
			, int radiusPx, int strokeWidthDp, int strokeColorResId) {
		RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
		// The corner radius is taken in pixels, while the stroke width is taken in dp.
		rounded.setCornerRadius(radiusPx);
		if (strokeWidthDp <= 0) {
			view.setImageDrawable(rounded);
			return;
		}
		// The outline is a transparent rounded rectangle with the same radius laid over the
		// bitmap, so only its border shows; for example 2dp at density 3 becomes a 6px stroke.
		GradientDrawable stroke = new GradientDrawable();
		stroke.setColor(Color.TRANSPARENT);
		stroke.setCornerRadius(radiusPx);
		stroke.setStroke(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidthDp
				, context.getResources().getDisplayMetrics())), ContextCompat.getColor(context, strokeColorResId));
		view.setImageDrawable(new LayerDrawable(new Drawable[]{rounded, stroke}));
	}
}
