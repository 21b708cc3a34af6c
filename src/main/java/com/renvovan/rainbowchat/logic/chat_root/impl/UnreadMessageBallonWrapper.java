package com.renvovan.rainbowchat.logic.chat_root.impl;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;

/**
 * The balloon a chat screen shows over its list while the user reads older messages: the number of
 * messages that arrived meanwhile. Tapping it calls {@link #fireOnClickBallon()}; it hides when the
 * count is reset.
 */
public abstract class UnreadMessageBallonWrapper {
	private final TextView ballon;
	private int unreadCount = 0;

	public UnreadMessageBallonWrapper(Activity activity, int ballonViewId) {
		this.ballon = activity.findViewById(ballonViewId);
		this.ballon.setOnClickListener(v -> fireOnClickBallon());
		refresh();
	}

	protected abstract void fireOnClickBallon();

	public void addUnreadCount(int count) {
		unreadCount += count;
		refresh();
	}

	public void resetUnreadCount() {
		unreadCount = 0;
		refresh();
	}

	private void refresh() {
		ballon.setText(ballon.getContext().getString(R.string.chat_unread_ballon_count, unreadCount));
		ballon.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
	}
}
