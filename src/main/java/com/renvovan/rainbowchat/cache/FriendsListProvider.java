package com.renvovan.rainbowchat.cache;

import android.content.Context;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.RefreshRosterAsync;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * The local user's friends, as the server's roster query last gave them plus the changes the IM
 * server has told since. Changes are told to the observers of {@link #getRosterData}.
 */
public class FriendsListProvider {
	private final ArrayListObservable<RosterElementEntity> rosterData = new ArrayListObservable<>();
	private boolean loaded = false;

	/** The roster query for the logged-in user; null when nobody is logged in. Blocks. */
	public static DataFromServer getRosterDatasFromServer(Context context) {
		RosterElementEntity me = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		return me == null ? null : HttpRestHelper.queryRosterFromServer(me.getUser_uid());
	}

	/** Fetches the roster in the background and then replaces the cached one with it. */
	public void refreshRosterAsync(Context context) {
		new RefreshRosterAsync(context) {
			@Override
			protected void postData(ArrayList<RosterElementEntity> datas) {
				loaded = true;
				rosterData.putDataList(datas, true);
			}
		}.execute();
	}

	/** The cached roster; with loadIfNeeded, a roster never fetched yet is fetched (the observers hear of it). */
	public ArrayListObservable<RosterElementEntity> getRosterData(Context context, boolean loadIfNeeded) {
		if (loadIfNeeded && !loaded && context != null)
			refreshRosterAsync(context);
		return rosterData;
	}

	public RosterElementEntity getFriendInfoByUid(String uid) {
		return getFriendInfoByUid2(uid);
	}

	/** The friend with this uid, or null when the user is not a friend. */
	public RosterElementEntity getFriendInfoByUid2(String uid) {
		int i = indexOf(uid);
		return i == -1 ? null : rosterData.get(i);
	}

	public boolean isUserInRoster2(String uid) {
		return indexOf(uid) != -1;
	}

	/** Adds the friend, or replaces the cached entry of the same uid. */
	public void putFriend(RosterElementEntity friend) {
		if (friend == null || friend.getUser_uid() == null)
			return;
		int i = indexOf(friend.getUser_uid());
		if (i == -1) {
			rosterData.add(friend, true);
		} else {
			rosterData.getDataList().set(i, friend);
			rosterData.putDataList(rosterData.getDataList(), true);
		}
	}

	/** Removes the friend; false when the uid was not a friend. */
	public boolean remove(String uid) {
		int i = indexOf(uid);
		if (i == -1)
			return false;
		rosterData.remove(i, true);
		return true;
	}

	/** Marks every friend offline (the IM link is gone, so nobody's status is known). */
	public void offlineAll() {
		for (RosterElementEntity friend : rosterData.getDataList()) {
			if (friend.isOnline())
				friend.offline();
		}
	}

	public int size() {
		return rosterData.getDataList().size();
	}

	private int indexOf(String uid) {
		if (uid == null)
			return -1;
		ArrayList<RosterElementEntity> list = rosterData.getDataList();
		for (int i = 0; i < list.size(); i++) {
			if (uid.equals(list.get(i).getUser_uid()))
				return i;
		}
		return -1;
	}
}
