/*
 * A horizontal layout holding one single-line EditText with a search action key. After every
 * change to the text, whether typed or set through setKeyword, the whole current text goes to the
 * listener if one is set.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

/** A search box that reports its text to the query listener each time it changes. */
public class SearchInputView extends LinearLayout {
	public interface OnQueryTextListener {
		void onQueryText(String query);
	}

	private final EditText editView;
	private OnQueryTextListener onQueryTextListener;

	public SearchInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		editView = new EditText(context);
		editView.setSingleLine(true);
		editView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		editView.setHint(android.R.string.search_go);
		// Width 0 with weight 1 makes the box fill the row.
		addView(editView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		editView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the box reports an empty string; with no listener set, the change is
				// dropped.
				if (onQueryTextListener != null)
					onQueryTextListener.onQueryText(s.toString());
			}
		});
	}

	public void setOnQueryTextListener(OnQueryTextListener listener) {
		this.onQueryTextListener = listener;
	}

	/** Puts the keyword in the box, which runs the query. */
	public void setKeyword(String keyword) {
		editView.setText(keyword);
		// Moves the cursor to the end so that typing continues after the keyword.
		editView.setSelection(editView.getText().length());
	}

	public EditText getEditView() {
		return editView;
	}
}
