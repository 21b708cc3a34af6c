package com.renvovan.rainbowchat.cache;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.normerex.network.bean.GroupEntity;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineGroupMsgAsync;
import com.renvovan.rainbowchat.network.http.async.RefreshGroupsAsync;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * The groups the local user is in, as the server's groups query last gave them plus the changes
 * since. Changes are told to the observers of {@link #getGroupsListData}. The world channel is not
 * one of them (see {@link #getDefaultWordChatEntity()}).
 */
public class GroupsProvider {
	private static final String WORLD_CHAT_GID = "-1";

	private final ArrayListObservable<GroupEntity> groupsData = new ArrayListObservable<>();
	private boolean loaded = false;

	/** The world channel, the group every user is in, with gid "-1". */
	public static GroupEntity getDefaultWordChatEntity() {
		JsonObject o = new JsonObject();
		o.addProperty("g_id", WORLD_CHAT_GID);
		o.addProperty("g_name", MyApplication.getInstance2().getString(R.string.cache_world_chat_name));
		return new Gson().fromJson(o, GroupEntity.class);
	}

	/** The groups query for the logged-in user; null when nobody is logged in. Blocks. */
	public static DataFromServer getGroupsListFromServer(Context context) {
		RosterElementEntity me = localUser();
		return me == null ? null : HttpRestHelper.queryGroupsListFromServer(me.getUser_uid());
	}

	/** The local user's nickname in the cached group, or the plain nickname when none is set there. */
	public static String getMyNickNameInGroupEx(Context context, String gid) {
		GroupEntity g = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
		return getMyNickNameInGroup(context, g == null ? null : g.getNickname_ingroup());
	}

	/** nicknameInGroup, or the local user's nickname when it is empty. */
	public static String getMyNickNameInGroup(Context context, String nicknameInGroup) {
		if (!CommonUtils.isStringEmpty(nicknameInGroup, true))
			return nicknameInGroup;
		RosterElementEntity me = localUser();
		return me == null ? null : me.getNickname();
	}

	/** nicknameInGroup, or nickname when it is empty. */
	public static String getNickNameInGroup(String nickname, String nicknameInGroup) {
		return CommonUtils.isStringEmpty(nicknameInGroup, true) ? nickname : nicknameInGroup;
	}

	/** Whether the local user is the owner with this uid. */
	public static boolean isGroupOwner(String ownerUid) {
		RosterElementEntity me = localUser();
		return me != null && ownerUid != null && ownerUid.equals(me.getUser_uid());
	}

	/** Whether the local user owns the cached group with this gid. */
	public static boolean isThisGroupOwner(String gid) {
		GroupEntity g = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
		return g != null && isGroupOwner(g.getG_owner_user_uid());
	}

	/** Fetches the groups in the background and then replaces the cached ones with them. */
	public void refreshGroupsListAsync(Context context) {
		new RefreshGroupsAsync(context) {
			@Override
			protected void postData(ArrayList<GroupEntity> groups) {
				for (GroupEntity g : groups) {
					GroupEntity old = getGroupInfoByGid(g.getG_id());
					g.setGroupImageUpdateTimestamp(old != null ? old.getGroupImageUpdateTimestamp() : System.currentTimeMillis());
				}
				loaded = true;
				groupsData.putDataList(groups, true);
				// The group messages sent while this user was offline.
				if (MyApplication.serviceSetting != null && MyApplication.serviceSetting.is_group_async_state() == 1) {
					for (GroupEntity g : groups)
						new QueryOfflineGroupMsgAsync(context).execute(g.getG_id(), Boolean.FALSE.toString());
				}
			}
		}.execute();
	}

	/** The cached groups; with loadIfNeeded, groups never fetched yet are fetched (the observers hear of it). */
	public ArrayListObservable<GroupEntity> getGroupsListData(Context context, boolean loadIfNeeded) {
		if (loadIfNeeded && !loaded && context != null)
			refreshGroupsListAsync(context);
		return groupsData;
	}

	public GroupEntity getGroupInfoByGid(String gid) {
		int i = getIndex(gid);
		return i == -1 ? null : groupsData.get(i);
	}

	/** The position of the group in the list, -1 when it is not cached. */
	public int getIndex(String gid) {
		if (gid == null)
			return -1;
		ArrayList<GroupEntity> list = groupsData.getDataList();
		for (int i = 0; i < list.size(); i++) {
			if (gid.equals(list.get(i).getG_id()))
				return i;
		}
		return -1;
	}

	/** Adds the group, or replaces the cached one with the same gid. */
	public void putGroup(GroupEntity group) {
		if (group == null || group.getG_id() == null)
			return;
		int i = getIndex(group.getG_id());
		if (i == -1) {
			groupsData.add(group, true);
		} else {
			groupsData.getDataList().set(i, group);
			groupsData.putDataList(groupsData.getDataList(), true);
		}
	}

	/** Replaces the cached group with the same gid (keeping its avatar timestamp); other groups are ignored. */
	public void updateGroup(GroupEntity group) {
		if (group == null)
			return;
		int i = getIndex(group.getG_id());
		if (i == -1)
			return;
		GroupEntity old = groupsData.get(i);
		if (old != group && group.getGroupImageUpdateTimestamp() == 0)
			group.setGroupImageUpdateTimestamp(old.getGroupImageUpdateTimestamp());
		groupsData.getDataList().set(i, group);
		groupsData.putDataList(groupsData.getDataList(), true);
	}

	public void remove(String gid) {
		remove(getIndex(gid), true);
	}

	/** Removes the group at the position; an invalid position is ignored. */
	public void remove(int index, boolean notifyObservers) {
		if (index >= 0 && index < groupsData.getDataList().size())
			groupsData.remove(index, notifyObservers);
	}

	/** Marks the group's avatar as changed, so the next load fetches it again. */
	public void refreshGroupImageUpdateTimestamp(GroupEntity group) {
		if (group == null)
			return;
		long now = System.currentTimeMillis();
		group.setGroupImageUpdateTimestamp(now);
		GroupEntity cached = getGroupInfoByGid(group.getG_id());
		if (cached != null) {
			cached.setGroupImageUpdateTimestamp(now);
			groupsData.putDataList(groupsData.getDataList(), true);
		}
	}

	public int size() {
		return groupsData.getDataList().size();
	}

	private static RosterElementEntity localUser() {
		return MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
	}
}
