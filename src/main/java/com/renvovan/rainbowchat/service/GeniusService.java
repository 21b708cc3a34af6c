package com.renvovan.rainbowchat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The local service the main screen binds to while it lives.
 */
public class GeniusService extends Service {
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public GeniusService getService() {
			return GeniusService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
