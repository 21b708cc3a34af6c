/*
 * Opens a group's info screen through startActivityForResult, so the caller gets the outcome back.
 * A group the caller passes in wins over the provider's cached copy. Only when both are missing,
 * and a gid is known, does the background task ask HttpRestHelper for the group. Both the direct
 * path and the server path go through open, so the request code is the same either way.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.app.Activity;

import com.normerex.network.bean.GroupEntity;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;

/**
 * Opens a group's info screen for a result (request code {@link #REQUEST_CODE_GROUP_INFO}): with
 * the given group, else the cached one, else the one the server gives.
 */
public class QueryGroupInfo extends DataLoadingAsyncTask<String, Integer, DataFromServer> {
	/**
	 * The caller's onActivityResult matches this code to recognise the group screen returning.
	 */
	public static final int REQUEST_CODE_GROUP_INFO = 1007;

	private QueryGroupInfo(Activity activity) {
		super(activity);
	}

	public static void gotoWatchGroupInfo(Activity activity, String gid, GroupEntity group) {
		if (group == null)
			group = MyApplication.getInstance(activity).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
		if (group != null)
			open(activity, group);
		else if (gid != null)
			new QueryGroupInfo(activity).execute(gid);
	}

	private static void open(Activity activity, GroupEntity group) {
		activity.startActivityForResult(IntentFactory.createGroupInfoIntent(activity, group), REQUEST_CODE_GROUP_INFO);
	}

	@Override
	protected DataFromServer doInBackground(String... params) {
		RosterElementEntity me = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		// params[0] is the gid; with no logged-in user, a null uid goes to the server.
		return HttpRestHelper.submitGetGroupInfoToServer(params[0], me == null ? null : me.getUser_uid());
	}

	@Override
	protected void onPostExecuteImpl(Object result) {
		GroupEntity group = HttpRestHelper.parseGetGroupInfoFromServer((String) result);
		Activity activity = getParentActivity();
		// The reply may arrive after the activity has finished, so the screen opens only while it
		// is still alive and the answer parsed to a group.
		if (group != null && activity != null && !activity.isFinishing())
			open(activity, group);
	}
}
