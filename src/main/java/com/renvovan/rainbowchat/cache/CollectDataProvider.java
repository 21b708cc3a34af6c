package com.renvovan.rainbowchat.cache;

import com.normerex.BaseViewModel;
import com.normerex.network.HttpClient;
import com.normerex.network.request.UserRequest;
import com.normerex.network.response.CollectResponse;
import com.renvovan.rainbowchat.MyApplication;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * The logged-in user's favourites ("collect" items) from the JSON API. The list returned by
 * {@link #getCollectDatas()} is the same object for the life of this provider; each refresh
 * replaces its content and then tells the refresh listener.
 */
public class CollectDataProvider {
	public interface RefreshListener {
		void onRefresh(List<CollectResponse.Item> items);
	}

	private final List<CollectResponse.Item> collectDatas = new ArrayList<>();
	private RefreshListener refreshListener;

	public List<CollectResponse.Item> getCollectDatas() {
		return collectDatas;
	}

	/** The one listener told after each refresh; it replaces the previous one (null for none). */
	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/** Fetches the favourites of MyApplication.user in the background; nothing happens without a user. */
	public void refreshData() {
		String uid = MyApplication.user == null ? null : MyApplication.user.getUser_uid();
		if (uid == null)
			return;
		BaseViewModel.Companion.doPost(HttpClient.getApi().getMyCollect(new UserRequest(uid)), items -> {
			collectDatas.clear();
			if (items != null)
				collectDatas.addAll(items);
			if (refreshListener != null)
				refreshListener.onRefresh(collectDatas);
			return Unit.INSTANCE;
		});
	}
}
