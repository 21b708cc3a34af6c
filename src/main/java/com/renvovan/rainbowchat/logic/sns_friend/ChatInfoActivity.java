package com.renvovan.rainbowchat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.normerex.activity.HistoryActivity;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.FriendsListProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.cache.MessagesProvider;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.search.AbstractSearchActivity;
import com.renvovan.rainbowchat.logic.search.SearchMsgsDetailActivity;
import com.renvovan.rainbowchat.logic.search.model.MsgSummarySearchResult;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;

import java.util.ArrayList;
import java.util.Observer;

/**
 * The friend chat's info screen: the friend (a tap opens the profile), searching, clearing and
 * the pictures, videos and files of the chat history. When the friend leaves the roster (deleted
 * on either side) it closes with result RESULT_FRIEND_DELETED, which closes the chat too.
 */
public class ChatInfoActivity extends ActivityRoot {
	public static final int RESULT_FRIEND_DELETED = 2002;

	private final Observer rosterObserver = (o, arg) -> closeIfFriendDeleted();

	private String friendUid;
	private String friendNickname;
	private FriendsListProvider friendsListProvider;
	private boolean wasFriend;

	@Override
	protected void initDataFromIntent() {
		ArrayList<String> data = IntentFactory.parseChatInfoIntent(getIntent());
		friendUid = data.get(0);
		friendNickname = data.get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.chat_info_activity_titleBar;
		setContentView(R.layout.chat_info_activity);
		setTitle(R.string.chat_info_activity_title);

		friendsListProvider = imc().getFriendsListProvider();
		RosterElementEntity friend = friendsListProvider.getFriendInfoByUid2(friendUid);
		wasFriend = friend != null;
		ImageCacheLoader.loadAvatarImgWithGlide(this, friendUid, friend != null ? friend.getUserAvatarFileName() : null
				, (ImageView) findViewById(R.id.chat_info_activity_avatarView), 7, R.drawable.default_avatar_yuan_50_3x, friend == null, false);
		friendsListProvider.getRosterData(null, false).addObserver(rosterObserver);
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.chat_info_activity_friendLL).setOnClickListener(v -> QueryFriendInfo.gotoWatchUserInfo(this, friendUid, null));
		findViewById(R.id.chat_info_activity_searchHistoryBtn).setOnClickListener(v -> searhHistory(this, 0, friendUid));
		findViewById(R.id.chat_info_activity_mediaHistoryBtn).setOnClickListener(v -> HistoryActivity.Companion.newIntent(this, friendUid, 0));
		findViewById(R.id.chat_info_activity_clearHistoryBtn).setOnClickListener(v -> new AlertDialog.Builder(this)
				.setTitle(R.string.general_are_u_sure)
				.setMessage(getString(R.string.chat_info_activity_clear_history_confirm))
				.setPositiveButton(R.string.general_clear, (dialog, which) -> clearHistory(this, 4, friendUid))
				.setNegativeButton(R.string.general_cancel, null)
				.show());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again each time the screen is back, e.g. after the remark was changed from the profile.
		RosterElementEntity friend = friendsListProvider.getFriendInfoByUid2(friendUid);
		((TextView) findViewById(R.id.chat_info_activity_nameView)).setText(friend != null ? friend.getNickNameWithRemark() : friendNickname);
		closeIfFriendDeleted();
	}

	@Override
	protected void onDestroy() {
		if (friendsListProvider != null)
			friendsListProvider.getRosterData(null, false).deleteObserver(rosterObserver);
		super.onDestroy();
	}

	private void closeIfFriendDeleted() {
		if (wasFriend && !isFinishing() && !friendsListProvider.isUserInRoster2(friendUid)) {
			setResult(RESULT_FRIEND_DELETED);
			finish();
		}
	}

	/**
	 * Opens the search of one conversation's chat records: chatType 0 for the chat with the user id,
	 * any other for the group id.
	 */
	public static void searhHistory(Activity activity, int chatType, String id) {
		MsgSummarySearchResult conversation = new MsgSummarySearchResult(chatType == 0 ? 0 : 2, id, 0, null, 0, null);
		activity.startActivity(new Intent(activity, SearchMsgsDetailActivity.class)
				.putExtra(AbstractSearchActivity.INTENT_KEY_SHOWALLRESULT, true)
				.putExtra("msgSummarySS", conversation));
	}

	/**
	 * Deletes the chat history of one conversation, alarmType 9 for the group id, any other for the
	 * chat with the user id, from the screens and the device; its conversation entry keeps no text.
	 */
	public static void clearHistory(Context context, int alarmType, String id) {
		boolean group = alarmType == 9;
		IMClientManager imc = MyApplication.getInstance(context).getIMClientManager();
		MessagesProvider provider = group ? imc.getGroupsMessagesProvider() : imc.getMessagesProvider();
		ChatHistoryTable.getInstance(context).delete(group ? 2 : 0, id);
		provider.getMessages(context, id).putDataList(null, true);

		AlarmDto alarm = imc.getAlarmsProvider().getAlarmDto(alarmType, id);
		if (alarm != null)
			imc.getAlarmsProvider().updateAlarmContentAndTime(alarmType, id, "", alarm.getDate(), true);
		WidgetUtils.showToast(context, context.getString(R.string.chat_info_activity_history_cleared), WidgetUtils.ToastType.OK);
	}
}
