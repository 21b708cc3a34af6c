package com.renvovan.rainbowchat.cache;

import java.util.Observable;

/**
 * The number of friend requests the user has not looked at yet. Observers are told of each change,
 * with the new count as the argument.
 */
public class FriendsReqProvider extends Observable {
	private int unreadCount = 0;

	public int getUnreadCount() {
		return unreadCount;
	}

	public void incrementUnreadCount(boolean notifyObservers) {
		setUnreadCount(unreadCount + 1, notifyObservers);
	}

	public void resetUnreadCount(boolean notifyObservers) {
		setUnreadCount(0, notifyObservers);
	}

	private void setUnreadCount(int count, boolean notifyObservers) {
		unreadCount = count;
		if (notifyObservers) {
			setChanged();
			notifyObservers(count);
		}
	}
}
