package com.selsatec.android;

import android.os.AsyncTask;

/**
 * An AsyncTask run on {@link AsyncTask#THREAD_POOL_EXECUTOR}, so it does not wait behind other
 * tasks as AsyncTask.execute does. AsyncTask.execute is final, hence the wrapped task.
 */
public abstract class NewAsyncTask<Params, Progress, Result> {
	private final AsyncTask<Params, Progress, Result> task = new AsyncTask<Params, Progress, Result>() {
		@Override
		protected Result doInBackground(Params... params) {
			return NewAsyncTask.this.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			NewAsyncTask.this.onPostExecute(result);
		}
	};

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	@SafeVarargs
	public final void execute(Params... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
