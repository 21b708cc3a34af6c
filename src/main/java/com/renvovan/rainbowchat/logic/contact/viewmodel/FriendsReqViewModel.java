package com.renvovan.rainbowchat.logic.contact.viewmodel;

import androidx.lifecycle.ViewModel;

import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;

/** The friend requests' unread count, kept by FriendsReqProvider and the friend-requests conversation entry. */
public class FriendsReqViewModel extends ViewModel {

	/** Counts every friend request as read. */
	public void clearUnreadCountData() {
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		imc.getFriendsReqProvider().resetUnreadCount(true);
		imc.getAlarmsProvider().resetFlagNum(1, null, 0, true);
	}
}
