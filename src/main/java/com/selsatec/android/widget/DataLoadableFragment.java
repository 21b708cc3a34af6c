package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.framework.dto.DataFromServer;

/**
 * A fragment whose view is contentLayout() under a loading indicator until showContent(). Once
 * its views are made it calls queryData off the UI thread and hands a successful result's return
 * value to refreshToView on it (unless setLoadDataOnCreate(false)).
 */
public abstract class DataLoadableFragment extends Fragment {
	private boolean loadDataOnCreate = true;
	private View contentView;
	private View loadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateAfter();
	}

	/** Runs at the end of onCreate, before the views are made. */
	public void onCreateAfter() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = initViews(inflater, container);
		initListeners();
		if (loadDataOnCreate)
			loadData();
		return view;
	}

	protected View initViews(LayoutInflater inflater, ViewGroup container) {
		FrameLayout root = new FrameLayout(inflater.getContext());
		int layout = contentLayout();
		if (layout != 0) {
			contentView = inflater.inflate(layout, root, false);
			contentView.setVisibility(View.INVISIBLE);
			root.addView(contentView);
		}
		loadingView = new ProgressBar(inflater.getContext());
		root.addView(loadingView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return root;
	}

	/** The content layout resource; 0 for none. */
	protected int contentLayout() {
		return 0;
	}

	protected void initListeners() {
	}

	/** Hides the loading indicator and shows the content. */
	protected void showContent() {
		if (loadingView != null)
			loadingView.setVisibility(View.GONE);
		if (contentView != null)
			contentView.setVisibility(View.VISIBLE);
	}

	protected void setLoadDataOnCreate(boolean loadDataOnCreate) {
		this.loadDataOnCreate = loadDataOnCreate;
	}

	private void loadData() {
		new DataLoadingAsyncTask<String, Integer, DataFromServer>(getContext(), false) {
			@Override
			protected DataFromServer doInBackground(String... params) {
				return queryData(params);
			}

			@Override
			protected void onPostExecuteImpl(Object returnValue) {
				if (isAdded())
					refreshToView(returnValue);
			}

			@Override
			protected void onPostExecuteFailImpl(Object result) {
				if (result != null && isAdded())
					super.onPostExecuteFailImpl(result);
			}
		}.execute();
	}

	/** Runs off the UI thread; may return null, which means there is nothing to load. */
	protected DataFromServer queryData(String... params) {
		return null;
	}

	protected void refreshToView(Object returnValue) {
	}

	protected Activity a() {
		return getActivity();
	}

	protected Context c() {
		return getContext();
	}

	protected String $$(int resId) {
		return getString(resId);
	}

	/** Redraws only the rows now on screen. */
	protected void notifyVisibleDataSetChanged(LinearLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		if (first != RecyclerView.NO_POSITION && last >= first)
			adapter.notifyItemRangeChanged(first, last - first + 1);
	}

	/** Touch events the host activity forwards; returns whether this fragment consumed it. */
	public boolean dispatchTouchEvent(MotionEvent event) {
		return false;
	}
}
