/*
 * Shows a user's profile screen, either straight from the local roster or after a background
 * server query. gotoWatchUserInfo runs on the caller's thread and starts the task only when the
 * uid isn't a cached friend. It also needs at least one of uid or mail; when both are null,
 * nothing happens. The task passes both values, plus the local user's uid, to HttpRestHelper, then
 * parses the String result in onPostExecuteImpl and opens the screen.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.app.Activity;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;

/**
 * Opens a user's profile: a friend's from the roster cache, anyone else's after asking the server
 * (by uid, or by account when the uid is null).
 */
public class QueryFriendInfo extends DataLoadingAsyncTask<String, Integer, DataFromServer> {

	private QueryFriendInfo(Activity activity) {
		super(activity);
	}

	public static void gotoWatchUserInfo(Activity activity, String uid, String mail) {
		RosterElementEntity friend = MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(uid);
		if (friend != null)
			activity.startActivity(IntentFactory.createFriendInfoIntent(activity, friend));
		else if (uid != null || mail != null)
			new QueryFriendInfo(activity).execute(uid, mail);
	}

	@Override
	protected DataFromServer doInBackground(String... params) {
		RosterElementEntity me = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		// params[0] is the uid and params[1] the mail, either of which may be null; with no
		// logged-in user, a null uid is sent for the caller.
		return HttpRestHelper.queryFriendInfoFromServer(params[0], params[1], me == null ? null : me.getUser_uid());
	}

	@Override
	protected void onPostExecuteImpl(Object result) {
		RosterElementEntity user = HttpRestHelper.parseGetFriendInfoFromServer((String) result);
		Activity activity = getParentActivity();
		// The answer can arrive after the screen that asked has closed, so nothing starts then; an
		// answer that parses to no user opens nothing either.
		if (user != null && activity != null && !activity.isFinishing())
			activity.startActivity(IntentFactory.createFriendInfoIntent(activity, user));
	}
}
