package com.renvovan.rainbowchat.logic.chat_root.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.renvovan.rainbowchat.R;
import com.selsatec.android.widget.AProgressDialog;
import com.selsatec.android.widget.WidgetUtils;

/**
 * The "recalling the message" wait while a revoke command goes to the IM server. It closes when
 * the revoke is confirmed, when the back key cancels it, or after {@link #TIMEOUT_MILLIS} (then
 * saying the message could not be recalled).
 */
public class MessageRevokingDialogProgess {
	public static final int TIMEOUT_MILLIS = 15000;

	private final Activity activity;
	private final AProgressDialog dialog;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			if (dialog.isShowing()) {
				dialog.dismiss();
				if (!activity.isFinishing())
					WidgetUtils.showWithDialog(activity, activity.getString(R.string.general_prompt)
							, activity.getString(R.string.chat_message_revoke_timeout));
			}
		}
	};
	private String fingerPrint;

	public MessageRevokingDialogProgess(Activity activity) {
		this.activity = activity;
		this.dialog = new AProgressDialog(activity, activity.getString(R.string.chat_message_revoking));
		dialog.setOnCancelListener(d -> backPressed());
	}

	/** The back key cancelled the wait. */
	protected void backPressed() {
		hide(true, fingerPrint);
	}

	/** fingerPrint: the revoked message's. */
	public void show(String fingerPrint) {
		this.fingerPrint = fingerPrint;
		handler.removeCallbacks(timeout);
		if (activity.isFinishing())
			return;
		dialog.show();
		handler.postDelayed(timeout, TIMEOUT_MILLIS);
	}

	/**
	 * Closes the wait; unless cancelOnly, the revoke of the message fingerPrint names (the one this
	 * wait is for) is done, which is told.
	 */
	public void hide(boolean cancelOnly, String fingerPrint) {
		handler.removeCallbacks(timeout);
		if (!dialog.isShowing())
			return;
		dialog.dismiss();
		if (!cancelOnly && fingerPrint != null && fingerPrint.equals(this.fingerPrint))
			WidgetUtils.showToast(activity, activity.getString(R.string.chat_message_revoke_ok), WidgetUtils.ToastType.OK);
	}
}
