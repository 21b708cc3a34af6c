package com.renvovan.rainbowchat.logic.alarm.impl;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.renvovan.rainbowchat.R;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

/** The hint at the top of the conversations tab, shown while the IM link is down. */
public class NetConnectionFaildHintWrapper {
	private final View hintView;

	public NetConnectionFaildHintWrapper(Fragment fragment, View root) {
		hintView = root.findViewById(R.id.main_alarms_list_netConnectionFaildHintView);
		refreshUI();
	}

	public void refreshUI() {
		hintView.setVisibility(ClientCoreSDK.getInstance().isConnectedToServer() ? View.GONE : View.VISIBLE);
	}
}
