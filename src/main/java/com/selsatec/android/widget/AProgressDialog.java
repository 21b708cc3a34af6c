/*
 * A ProgressDialog fully configured in its constructor.
 */
package com.selsatec.android.widget;

import android.app.ProgressDialog;
import android.content.Context;

/** An indeterminate progress dialog with an optional message. */
public class AProgressDialog extends ProgressDialog {
	public AProgressDialog(Context context) {
		this(context, null);
	}

	public AProgressDialog(Context context, String message) {
		super(context);
		setMessage(message);
		setIndeterminate(true);
		// Only outside taps are blocked; the back key can still close it, since setCancelable is
		// left unchanged.
		setCanceledOnTouchOutside(false);
	}
}
