package com.selsatec.android.widget;

import android.os.Bundle;

import com.selsatec.framework.dto.DataFromServer;

/**
 * An ActivityRoot that, once initViews has run, calls queryData off the UI thread and hands a
 * successful result's return value to refreshToView on it (unless setLoadDataOnCreate(false)).
 * An unsuccessful result shows an error toast; a null one nothing.
 */
public abstract class DataLoadableActivity extends ActivityRoot {
	private boolean loadDataOnCreate = true;

	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		if (loadDataOnCreate)
			loadData();
	}

	protected void setLoadDataOnCreate(boolean loadDataOnCreate) {
		this.loadDataOnCreate = loadDataOnCreate;
	}

	private void loadData() {
		new DataLoadingAsyncTask<String, Integer, DataFromServer>(this, false) {
			@Override
			protected DataFromServer doInBackground(String... params) {
				return queryData(params);
			}

			@Override
			protected void onPostExecuteImpl(Object returnValue) {
				if (!isDestroyed())
					refreshToView(returnValue);
			}

			@Override
			protected void onPostExecuteFailImpl(Object result) {
				// A null result means there was nothing to load.
				if (result != null && !isDestroyed())
					super.onPostExecuteFailImpl(result);
			}
		}.execute();
	}

	/** Runs off the UI thread; may return null. */
	protected abstract DataFromServer queryData(String... params);

	protected abstract void refreshToView(Object returnValue);
}
