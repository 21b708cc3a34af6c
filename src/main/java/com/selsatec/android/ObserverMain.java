package com.selsatec.android;

import android.os.Handler;
import android.os.Looper;

import java.util.Observable;
import java.util.Observer;

/** An Observer whose {@link #updateInMain} always runs on the main thread. */
public abstract class ObserverMain implements Observer {
	@Override
	public void update(final Observable o, final Object arg) {
		if (Looper.myLooper() == Looper.getMainLooper())
			updateInMain(o, arg);
		else
			new Handler(Looper.getMainLooper()).post(() -> updateInMain(o, arg));
	}

	protected abstract void updateInMain(Observable o, Object arg);
}
