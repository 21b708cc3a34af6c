/*
 * Shows a progress dialog for a limited time. Each show call restarts a main-thread timer of
 * maxShowMillis; if the dialog is still up when the timer fires, it is dismissed and the optional
 * observer gets update(null, null). A hide call also stops the timer, so after a hide the timeout
 * never fires.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Observer;

/**
 * A progress dialog that stays up at most maxShowMillis: if it is still showing then, it is
 * closed and the timeout observer is told.
 */
public class ProgressDialogTimmer {
	protected final Activity activity;
	private final AProgressDialog dialog;
	private final int maxShowMillis;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Observer timeoutObserver;

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			if (dialog.isShowing()) {
				dialog.dismiss();
				if (timeoutObserver != null)
					timeoutObserver.update(null, null);
			}
		}
	};

	public ProgressDialogTimmer(Activity activity, String message, int maxShowMillis) {
		this.activity = activity;
		this.dialog = new AProgressDialog(activity, message);
		this.maxShowMillis = maxShowMillis;
	}

	public void showProgressDialogForPairing(boolean show) {
		// Removing the pending timer first means that a repeated show restarts the countdown
		// instead of adding a second timer.
		handler.removeCallbacks(timeout);
		if (show) {
			if (activity.isFinishing())
				return;
			dialog.show();
			handler.postDelayed(timeout, maxShowMillis);
		} else if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void setObsrver(Observer onTimeout) {
		this.timeoutObserver = onTimeout;
	}
}
