/*
 * Passes each constructor straight to DataLoadingAsyncTask, so the progress dialog and result
 * routing work as there; subclasses supply doInBackground and onPostExecuteImpl.
 */
package com.selsatec.android.widget;

import android.content.Context;

/** Same contract as DataLoadingAsyncTask. */
public abstract class DataLoadingAsyncTask2<P, Pr, R> extends DataLoadingAsyncTask<P, Pr, R> {
	public DataLoadingAsyncTask2(Context context) {
		super(context);
	}

	public DataLoadingAsyncTask2(Context context, boolean showProgress) {
		super(context, showProgress);
	}

	public DataLoadingAsyncTask2(Context context, String progressMessage) {
		super(context, progressMessage);
	}
}
