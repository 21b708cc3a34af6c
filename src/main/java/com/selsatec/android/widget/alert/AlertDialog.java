/*
 * Wraps the AppCompat AlertDialog.Builder so that chained calls keep this package's Builder type.
 * Each override calls the AppCompat setter and returns this, so a chain such as new
 * Builder(ctx).setTitle(t).setMessage(m).show() keeps this type all the way through. The outer
 * class only holds Builder and cannot be created.
 */
package com.selsatec.android.widget.alert;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Holds Builder: the AppCompat alert dialog builder, whose setters return this Builder. */
public final class AlertDialog {
	private AlertDialog() {
	}

	public static class Builder extends androidx.appcompat.app.AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}

		@Override
		public Builder setTitle(int titleId) {
			super.setTitle(titleId);
			return this;
		}

		@Override
		public Builder setTitle(CharSequence title) {
			super.setTitle(title);
			return this;
		}

		@Override
		public Builder setMessage(int messageId) {
			super.setMessage(messageId);
			return this;
		}

		@Override
		public Builder setMessage(CharSequence message) {
			super.setMessage(message);
			return this;
		}

		@Override
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			super.setPositiveButton(textId, listener);
			return this;
		}

		@Override
		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			super.setPositiveButton(text, listener);
			return this;
		}

		@Override
		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			super.setNegativeButton(textId, listener);
			return this;
		}

		@Override
		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			super.setNegativeButton(text, listener);
			return this;
		}

		/**
		 * Only the text form of the neutral button is overridden; the resource-id form still
		 * returns the AppCompat Builder type.
		 */
		@Override
		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			super.setNeutralButton(text, listener);
			return this;
		}

		@Override
		public Builder setCancelable(boolean cancelable) {
			super.setCancelable(cancelable);
			return this;
		}

		@Override
		public Builder setView(View view) {
			super.setView(view);
			return this;
		}
	}
}
