package com.renvovan.rainbowchat.logic.sns_group.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.normerex.network.bean.GroupEntity;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.network.http.async.RefreshGroupsAsync;
import com.selsatec.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * The local user's groups for the groups list. Each load fetches them from the server, puts them
 * into the groups cache (which search and the group screens read) and posts a copy; a failed load
 * posts null.
 */
public class GroupsViewModel extends ViewModel {
	private final MutableLiveData<ArrayList<GroupEntity>> groupsLiveData = new MutableLiveData<>();

	public LiveData<ArrayList<GroupEntity>> getGroupsLiveData() {
		return groupsLiveData;
	}

	/** Call on the UI thread; the result arrives through getGroupsLiveData(). */
	public void loadGroupsData() {
		final Context context = MyApplication.getInstance2();
		new RefreshGroupsAsync(context) {
			@Override
			protected void onPostExecute(DataFromServer result) {
				super.onPostExecute(result);
				if (result == null || !result.isSuccess())
					groupsLiveData.postValue(null);
			}

			@Override
			protected void postData(ArrayList<GroupEntity> groups) {
				GroupsProvider provider = MyApplication.getInstance2().getIMClientManager().getGroupsProvider();
				for (GroupEntity g : groups) {
					GroupEntity old = provider.getGroupInfoByGid(g.getG_id());
					g.setGroupImageUpdateTimestamp(old != null ? old.getGroupImageUpdateTimestamp() : System.currentTimeMillis());
				}
				provider.getGroupsListData(context, false).putDataList(groups, true);
				groupsLiveData.postValue(new ArrayList<>(groups));
			}
		}.execute();
	}
}
