package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.selsatec.framework.dto.DataFromServer;

import java.lang.reflect.Method;

/**
 * An AsyncTask whose result goes to onPostExecuteImpl: a successful DataFromServer's return
 * value, or any other result as it is. A null or unsuccessful DataFromServer goes to
 * onPostExecuteFailImpl instead (whether a null is a DataFromServer is told by the declared return
 * type of doInBackground). While it runs a progress dialog is shown over the activity when asked
 * for (by default, and with a message).
 */
public abstract class DataLoadingAsyncTask<P, Pr, R> extends AsyncTask<P, Pr, R> {
	protected Context context;
	private boolean showProgress;
	private final String progressMessage;
	private AProgressDialog progressDialog;

	public DataLoadingAsyncTask(Context context) {
		this(context, true);
	}

	public DataLoadingAsyncTask(Context context, boolean showProgress) {
		this.context = context;
		this.showProgress = showProgress;
		this.progressMessage = null;
	}

	public DataLoadingAsyncTask(Context context, String progressMessage) {
		this.context = context;
		this.showProgress = true;
		this.progressMessage = progressMessage;
	}

	public DataLoadingAsyncTask<P, Pr, R> setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
		return this;
	}

	/** The context as an Activity, or null if it is not one. */
	protected Activity getParentActivity() {
		return context instanceof Activity ? (Activity) context : null;
	}

	@Override
	protected void onPreExecute() {
		Activity activity = getParentActivity();
		if (showProgress && activity != null && !activity.isFinishing()) {
			progressDialog = new AProgressDialog(activity, progressMessage);
			progressDialog.show();
		}
	}

	@Override
	protected void onPostExecute(R result) {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;

		if (result instanceof DataFromServer) {
			DataFromServer dfs = (DataFromServer) result;
			if (dfs.isSuccess())
				onPostExecuteImpl(dfs.getReturnValue());
			else
				onPostExecuteFailImpl(dfs);
		} else if (result == null && returnsDataFromServer()) {
			onPostExecuteFailImpl(null);
		} else {
			onPostExecuteImpl(result);
		}
	}

	@Override
	protected void onCancelled() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}

	protected abstract void onPostExecuteImpl(Object result);

	protected void onPostExecuteFailImpl(Object result) {
		WidgetUtils.showToast(context, context.getString(com.renvovan.rainbowchat.R.string.framework_widget_request_failed), WidgetUtils.ToastType.ERROR);
	}

	/** Whether the subclass's doInBackground is declared to return a DataFromServer. */
	private boolean returnsDataFromServer() {
		for (Class<?> c = getClass(); c != null && c != DataLoadingAsyncTask.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals("doInBackground") && !m.isBridge())
					return DataFromServer.class.isAssignableFrom(m.getReturnType());
			}
		}
		return false;
	}
}
