/*
 * Runs a background query for friend requests stored on the server while the user was offline. It
 * then replays them on the main thread into the alarms list and the unread counter. doInBackground
 * needs a logged-in user. Without one it returns null, and onPostExecute, which runs on the main
 * thread as AsyncTask does, logs an error and stops. The same happens for an unsuccessful answer.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * Fetches the friend requests sent to the local user while offline; each one goes into the
 * friend-requests alarm and counts as unread, as a request that arrives over IM does.
 */
public class QueryOfflineFriendsReqAsync extends AsyncTask<Object, Integer, DataFromServer> {
	private static final String TAG = QueryOfflineFriendsReqAsync.class.getSimpleName();

	private final Context context;

	public QueryOfflineFriendsReqAsync(Context context) {
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(Object... params) {
		RosterElementEntity me = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		return me == null ? null : HttpRestHelper.queryOfflineFriendsReqFromServer(me.getUser_uid());
	}

	@Override
	protected void onPostExecute(DataFromServer result) {
		if (result == null || !result.isSuccess()) {
			Log.e(TAG, "离线加好友请求从服务端获取失败.");
			return;
		}
		// The return value is read as a JSON string and parsed into one RosterElementEntity per
		// pending request.
		ArrayList<RosterElementEntity> requests = HttpRestHelper.parseOfflineFriendsReqFromServer((String) result.getReturnValue());
		IMClientManager imc = MyApplication.getInstance(context).getIMClientManager();
		for (RosterElementEntity r : requests) {
			// Each request passes its uid, its nickname and its ex10 value converted to a long.
			imc.getAlarmsProvider().addAddFriendReqMergeAlarm(r.getUser_uid(), r.getNickname()
					, CommonUtils.getLongValue(r.getEx10()), 1, true, true);
			// The counter rises once per request, so three offline requests add three unread.
			imc.getFriendsReqProvider().incrementUnreadCount(true);
		}
	}
}
