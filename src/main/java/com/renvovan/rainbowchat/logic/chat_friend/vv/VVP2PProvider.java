package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.MyApplication;

import net.x52im.rainbowav.sdk.AVClient;

/** The login to the AV service that carries the calls' sound and pictures; done after each IM login. */
public class VVP2PProvider {
	private static final String TAG = VVP2PProvider.class.getSimpleName();
	private static VVP2PProvider instance;

	public static synchronized VVP2PProvider getInstance(Context context) {
		if (instance == null)
			instance = new VVP2PProvider();
		return instance;
	}

	/** Logs uid in; the peers' events (such as a voice call's accept) go to the IM message listener. */
	public void login(String uid) {
		long id = avId(uid);
		if (id != 0)
			AVClient.getInstance().login(id, MyApplication.getInstance2().getIMClientManager().getTransDataListener());
		else
			Log.w(TAG, "not an AV account: " + uid);
	}

	/** The peer's uid as the AV service knows it, 0 when it is not one. */
	static long avId(String uid) {
		try {
			return Long.parseLong(uid);
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
