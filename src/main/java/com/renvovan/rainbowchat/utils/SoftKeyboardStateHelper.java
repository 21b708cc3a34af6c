package com.renvovan.rainbowchat.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells when the soft keyboard opens or closes, judged from how much of the window it covers.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {
	public interface SoftKeyboardStateListener {
		void onSoftKeyboardOpened(int keyboardHeightInPx);

		void onSoftKeyboardClosed();
	}

	private final List<SoftKeyboardStateListener> listeners = new ArrayList<>();
	private final View activityRootView;
	private boolean softKeyboardOpened = false;

	public SoftKeyboardStateHelper(View activityRootView) {
		this.activityRootView = activityRootView;
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
		listeners.add(listener);
	}

	/** The keyboard counts as open while it hides more than a quarter of the window. */
	@Override
	public void onGlobalLayout() {
		Rect visible = new Rect();
		activityRootView.getWindowVisibleDisplayFrame(visible);
		int rootHeight = activityRootView.getRootView().getHeight();
		int covered = rootHeight - visible.height();
		if (!softKeyboardOpened && covered > rootHeight / 4) {
			softKeyboardOpened = true;
			for (SoftKeyboardStateListener l : new ArrayList<>(listeners))
				l.onSoftKeyboardOpened(covered);
		} else if (softKeyboardOpened && covered <= rootHeight / 4) {
			softKeyboardOpened = false;
			for (SoftKeyboardStateListener l : new ArrayList<>(listeners))
				l.onSoftKeyboardClosed();
		}
	}
}
