package com.renvovan.rainbowchat.logic.chat_root.impl;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.renvovan.rainbowchat.Const;
import com.selsatec.android.widget.Action;
import com.selsatec.android.widget.SimpleGridView;

import java.util.ArrayList;

/**
 * The panel the chat screens' "+" button opens: a grid of the chat functions that
 * {@link #createChatFunctionsData()} lists, shown in the given container; a tap on one calls
 * {@link #fireChatFunctionsAction(int)} with its id.
 */
public abstract class AbstractMoreUIWrapper {
	protected Activity parentActivity;
	private final FrameLayout container;
	private boolean built = false;

	public AbstractMoreUIWrapper(Activity parentActivity, FrameLayout container) {
		this.parentActivity = parentActivity;
		this.container = container;
	}

	/** The functions, in grid order (built when the panel is first shown). */
	protected abstract ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData();

	/** The action of the function with this id: it calls {@link #fireChatFunctionsAction(int)}. */
	protected Action createChatFunctionsAction(Activity activity, final int actionId) {
		return param -> fireChatFunctionsAction(actionId);
	}

	protected abstract void fireChatFunctionsAction(int actionId);

	private void show() {
		if (!built) {
			container.addView(new SimpleGridView(parentActivity, Const.MORE_FUNCTIONS_PAGER_EVERY_PAGE_COLUMNS, createChatFunctionsData())
					, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			built = true;
		}
		container.setVisibility(View.VISIBLE);
	}

	public void hide() {
		container.setVisibility(View.GONE);
	}

	/** Shows the panel when hidden, hides it when shown. */
	public void auto() {
		if (container.getVisibility() == View.VISIBLE)
			hide();
		else
			show();
	}
}
