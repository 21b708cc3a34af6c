/*
 * Takes the friend uid from the intent and fetches that friend from the local roster. With no such
 * friend the screen finishes before any layout is set or any listener is bound. Saving reads the
 * three trimmed fields and sends them with the local uid in a background task. Only on the success
 * path are they written into the cached friend and stored back in the roster. Then the friend's
 * conversation entry (alarm type 4) is retitled and a remark broadcast carries the new display
 * name.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.os.Bundle;
import android.widget.EditText;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;

/**
 * Edits the local user's remark, mobile number and description of a friend. Once the server has
 * them, the roster, the friend's conversation title and the screens listening for the remark
 * broadcast show them, and the screen returns RESULT_OK.
 */
public class FriendRemarkEditActivity extends ActivityRoot {
	private RosterElementEntity friend;
	private EditText viewRemark;
	private EditText viewMobileNum;
	private EditText viewMoreDesc;

	@Override
	protected void initDataFromIntent() {
		String friendUid = IntentFactory.parseFriendRemarkEditIntent(getIntent()).get(0);
		// Null when the uid is not in the roster; initViews and initListeners both test for this.
		friend = imc().getFriendsListProvider().getFriendInfoByUid2(friendUid);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// Finishing here leaves the edit fields unassigned, which is why initListeners has to skip
		// binding the save button too.
		if (friend == null) {
			finish();
			return;
		}
		customeTitleBarResId = R.id.friend_remark_edit_activity_titleBar;
		setContentView(R.layout.friend_remark_edit_activity);
		setTitle(R.string.friend_remark_edit_activity_title);

		viewRemark = findViewById(R.id.friend_remark_edit_activity_remarkView);
		viewMobileNum = findViewById(R.id.friend_remark_edit_activity_mobileNumView);
		viewMoreDesc = findViewById(R.id.friend_remark_edit_activity_moreDescView);
		viewRemark.setText(friend.getFriendRemark());
		viewMobileNum.setText(friend.getFriendMobileNum());
		viewMoreDesc.setText(friend.getFriendMoreDesc());
	}

	@Override
	protected void initListeners() {
		if (friend != null)
			findViewById(R.id.friend_remark_edit_activity_saveBtn).setOnClickListener(v -> save());
	}

	private void save() {
		// lu() is dereferenced with no null check, so saving assumes a logged-in local user.
		final String myUid = lu().getUser_uid();
		// The field values are read on the UI thread before the task starts, so the background
		// step works only on these captured strings.
		final String remark = viewRemark.getText().toString().trim();
		final String mobileNum = viewMobileNum.getText().toString().trim();
		final String moreDesc = viewMoreDesc.getText().toString().trim();
		new DataLoadingAsyncTask<String, Integer, DataFromServer>(this, getString(R.string.general_submitting)) {
			@Override
			protected DataFromServer doInBackground(String... params) {
				return HttpRestHelper.submitFriendRemarkEditToServer(myUid, friend.getUser_uid(), remark, mobileNum, moreDesc);
			}

			@Override
			protected void onPostExecuteImpl(Object result) {
				// The cached entity changes only on the success path, so a failed submit leaves
				// the roster and the form on the old values.
				friend.setFriendRemark(remark);
				friend.setFriendMobileNum(mobileNum);
				friend.setFriendMoreDesc(moreDesc);
				imc().getFriendsListProvider().putFriend(friend);
				// The name is read after the setters, so getNickNameWithRemark already includes
				// the new remark; type 4 is the same alarm type ChatInfoActivity uses for its
				// friend chat.
				imc().getAlarmsProvider().updateAlarmTitle(4, friend.getUser_uid(), friend.getNickNameWithRemark(), true);
				BroadcastToolKits.friendRemarkChanged_SEND(FriendRemarkEditActivity.this, friend.getUser_uid(), friend.getNickNameWithRemark());
				WidgetUtils.showToast(FriendRemarkEditActivity.this, R.string.general_update_successfully, WidgetUtils.ToastType.OK);
				// RESULT_OK is set only here; leaving with the back button gives the caller no
				// such result.
				setResult(RESULT_OK);
				finish();
			}
		}.execute();
	}
}
