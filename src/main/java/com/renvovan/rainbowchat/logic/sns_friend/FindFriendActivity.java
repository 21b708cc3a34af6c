/*
 * Reads the typed account and warns if it is blank. Otherwise it asks the server in the background
 * for the user with that account, passing the local uid so the answer carries the local user's
 * notes on that user. A user parsed from the answer opens the profile screen. A failure with a
 * result shows the not-found message naming the account, and a null failure keeps the task's
 * default failure handling.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.os.Bundle;
import android.widget.EditText;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;

/** Finds a user by account and opens the profile; an account nobody has is told so. */
public class FindFriendActivity extends ActivityRoot {
	private EditText viewAccount;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.find_friend_activity_titleBar;
		setContentView(R.layout.find_friend_activity);
		setTitle(R.string.main_alarms_more_menuitem_add_friend);
		viewAccount = findViewById(R.id.find_friend_activity_accountView);
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.find_friend_activity_searchBtn).setOnClickListener(v -> find());
	}

	private void find() {
		// Trimmed, so an account made only of spaces counts as empty and never reaches the server.
		final String account = viewAccount.getText().toString().trim();
		if (CommonUtils.isStringEmpty(account)) {
			WidgetUtils.showToast(this, getString(R.string.find_friend_activity_account_empty), WidgetUtils.ToastType.WARN);
			return;
		}
		RosterElementEntity me = lu();
		// Null when no local user is loaded; the query is still sent with a null local uid.
		final String myUid = me == null ? null : me.getUser_uid();
		new DataLoadingAsyncTask<String, Integer, DataFromServer>(this) {
			@Override
			protected DataFromServer doInBackground(String... params) {
				// The uid argument is null, so the server looks the user up by the account alone.
				return HttpRestHelper.queryFriendInfoFromServer(null, account, myUid);
			}

			@Override
			protected void onPostExecuteImpl(Object result) {
				RosterElementEntity user = HttpRestHelper.parseGetFriendInfoFromServer((String) result);
				// The closing check avoids starting the profile screen from an activity that is
				// already finishing.
				if (user != null && !isFinishing())
					QueryFriendInfo.gotoWatchUserInfo(FindFriendActivity.this, user.getUser_uid(), null);
			}

			@Override
			protected void onPostExecuteFailImpl(Object result) {
				// Only a null result falls back to the base class's failure handling; every other
				// failed answer is read as an account that nobody has.
				if (result == null)
					super.onPostExecuteFailImpl(null);
				else
					WidgetUtils.showToast(FindFriendActivity.this, getString(R.string.find_friend_activity_not_found, account), WidgetUtils.ToastType.WARN);
			}
		}.execute();
	}
}
