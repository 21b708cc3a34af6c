package com.selsatec.android.widget;

import android.os.Bundle;

import com.renvovan.rainbowchat.R;
import com.selsatec.framework.dto.DataFromServer;

/**
 * An ActivityRoot whose data comes back asynchronously (e.g. through a ViewModel): queryData
 * starts the load, showing a progress dialog, and the subclass hands the result to
 * queryDataAfter, which passes its JSON text (null on failure) to refreshToView. queryData runs
 * once initViews has run, unless setLoadDataOnCreate(false).
 */
public abstract class DataLoadableActivity2 extends ActivityRoot {
	private boolean loadDataOnCreate = true;
	private AProgressDialog progressDialog;

	@Override
	protected void init(Bundle savedInstanceState) {
		onCreateAfter();
		super.init(savedInstanceState);
		if (loadDataOnCreate)
			queryData(false, null);
	}

	/** Runs before initDataFromIntent and initViews. */
	protected void onCreateAfter() {
	}

	protected void setLoadDataOnCreate(boolean loadDataOnCreate) {
		this.loadDataOnCreate = loadDataOnCreate;
	}

	protected void queryData(boolean userPullRefresh, String refreshBaseLine) {
		showProgress(null);
	}

	protected void queryDataAfter(DataFromServer dataFromServer) {
		hideProgress();
		refreshToView(dataFromServer != null && checkResultValid(dataFromServer)
				? (String) dataFromServer.getReturnValue() : null);
	}

	protected abstract void refreshToView(String jsonOfResult);

	/** Whether the result is successful; if not, an error toast is shown. */
	protected boolean checkResultValid(DataFromServer dataFromServer) {
		if (dataFromServer.isSuccess())
			return true;
		WidgetUtils.showToast(this, $$(R.string.framework_widget_request_failed), WidgetUtils.ToastType.ERROR);
		return false;
	}

	protected void showProgress(String message) {
		hideProgress();
		if (!isFinishing()) {
			progressDialog = new AProgressDialog(this, message);
			progressDialog.show();
		}
	}

	protected void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}

	@Override
	protected void onDestroy() {
		hideProgress();
		super.onDestroy();
	}
}
