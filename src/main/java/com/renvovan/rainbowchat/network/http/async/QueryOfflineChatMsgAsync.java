package com.renvovan.rainbowchat.network.http.async;

import android.content.Context;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.selsatec.framework.dto.DataFromServer;

/**
 * Fetches the offline messages kept for the local user from one friend (params[0], the friend's
 * uid), for when that friend comes online; the rows are stored as {@link QueryOfflineMessage}
 * stores them.
 */
public class QueryOfflineChatMsgAsync extends QueryOfflineMessage {

	public QueryOfflineChatMsgAsync(Context context) {
		super(context);
	}

	@Override
	protected DataFromServer doInBackground(String... params) {
		RosterElementEntity me = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		if (me == null || params == null || params.length == 0 || params[0] == null)
			return null;
		return HttpRestHelper.queryOfflineMessagesFromServer(me.getUser_uid(), params[0]);
	}
}
