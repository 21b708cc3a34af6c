package com.renvovan.rainbowchat.logic.chat_root.model;

import android.app.Activity;

/** Facts about the device and the app, sent with the login as JSON; no code reads any of them, so it carries none. */
public class BusinessIntelligence {
	public BusinessIntelligence(Activity activity) {
	}
}
