/*
 * Fetches the pending friend requests from the server each time the screen resumes. It also
 * fetches them whenever the friend-request provider notifies a count above zero. show() marks the
 * first N rows as new, where N is the provider's unread count, then clears that count and stores
 * the current time as the last read time. Tapping a row opens the requester's profile. Its accept
 * or refuse button sends the answer over IM and, when the send returns 0, removes only that row
 * without a reload.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.FriendsReqProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.contact.viewmodel.FriendsReqViewModel;
import com.renvovan.rainbowchat.logic.sns_friend.model.FriendsReqItemValue;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.Observer;

/**
 * The friend requests the local user has not answered, newest first, the ones not seen before
 * marked new. Accepting or refusing answers the requester over IM; a request that arrives while
 * the screen is open reloads the list.
 */
public class VerificationRemindersActivity extends ActivityRoot {
	/**
	 * The provider's notify argument is cast to Integer as the new-request count; a count of zero
	 * or less triggers no reload.
	 */
	private final Observer newRequestObserver = (o, count) -> {
		if ((Integer) count > 0)
			load();
	};

	private FriendsReqProvider friendsReqProvider;
	private View viewEmpty;
	private RequestsAdapter adapter;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.verification_reminders_activity_titleBar;
		setContentView(R.layout.verification_reminders_activity);
		setTitle(R.string.verification_reminders_activity_title);

		viewEmpty = findViewById(R.id.verification_reminders_activity_emptyView);
		RecyclerView listView = findViewById(R.id.verification_reminders_activity_listView);
		listView.setLayoutManager(new LinearLayoutManager(this));
		// The lambda reads the adapter field at click time, after the assignment has finished; a
		// null item at that position opens nothing.
		adapter = new RequestsAdapter(this, position -> {
			FriendsReqItemValue item = adapter.getItem(position);
			if (item != null)
				QueryFriendInfo.gotoWatchUserInfo(this, item.getUserInfo().getUser_uid(), null);
		});
		listView.setAdapter(adapter);

		friendsReqProvider = imc().getFriendsReqProvider();
		// The observer stays registered from here until onDestroy, so a request that arrives while
		// the screen is paused still reloads the list.
		friendsReqProvider.addObserver(newRequestObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume refreshes the list when the user comes back, for example from a
		// requester's profile.
		load();
	}

	@Override
	protected void onDestroy() {
		// Guarded because the provider is only set once initViews has run.
		if (friendsReqProvider != null)
			friendsReqProvider.deleteObserver(newRequestObserver);
		super.onDestroy();
	}

	private void load() {
		RosterElementEntity me = lu();
		// With no local user nothing is fetched and the list keeps its current rows.
		if (me == null)
			return;
		final String myUid = me.getUser_uid();
		new DataLoadingAsyncTask<String, Integer, DataFromServer>(this, false) {
			@Override
			protected DataFromServer doInBackground(String... params) {
				return HttpRestHelper.queryFriendReqsFromServer(myUid);
			}

			@Override
			protected void onPostExecuteImpl(Object result) {
				// The answer can arrive after the activity is destroyed; showing it then would
				// touch a dead screen and its ViewModelProvider.
				if (!isDestroyed())
					show(HttpRestHelper.parseFriendReqsFromServer((String) result));
			}
		}.execute();
	}

	/** Shows the requests, the first ones (as many as are unread) marked new, and counts them all read. */
	private void show(ArrayList<FriendsReqItemValue> requests) {
		// This relies on the server's newest-first order. With an unread count of 2 and 5
		// requests, rows 0 and 1 are marked new and rows 2 to 4 are not.
		int unread = friendsReqProvider.getUnreadCount();
		for (int i = 0; i < requests.size(); i++)
			requests.get(i).setUnread(i < unread);
		// The count is read above before it is cleared here, so the markers reflect the unread
		// state from before this display.
		new ViewModelProvider(this).get(FriendsReqViewModel.class).clearUnreadCountData();
		// The read time is the device clock at display time, not the time of the newest request.
		PreferencesToolkits.setHasReadLatestFriendReqTimestamp(this, System.currentTimeMillis());

		adapter.setListData(requests);
		adapter.notifyDataSetChanged();
	}

	/** Sends the answer; on success the request leaves the list. */
	private void answer(FriendsReqItemValue item, boolean accept) {
		RosterElementEntity requester = item.getUserInfo();
		// lu() is dereferenced unchecked here, unlike in load().
		CMDBody4ProcessFriendRequest body = new CMDBody4ProcessFriendRequest(lu().getUser_uid(), requester.getUser_uid());
		int code = accept ? MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(this, body)
				: MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(this, body);
		// Any nonzero code counts as a failed send, and the row stays so the user can answer
		// again.
		if (code != 0) {
			WidgetUtils.showToast(this, getString(R.string.verification_reminders_activity_send_failed), WidgetUtils.ToastType.ERROR);
			return;
		}
		WidgetUtils.showToast(this, getString(accept ? R.string.verification_reminders_activity_accepted
				: R.string.verification_reminders_activity_refused, requester.getNickname()), WidgetUtils.ToastType.OK);
		// The item is looked up again instead of using the bound position, because earlier
		// removals shift positions. A negative index, for example after a reload replaced the
		// list, removes nothing.
		int position = adapter.getListData().indexOf(item);
		if (position >= 0) {
			adapter.getListData().remove(position);
			// Only this row is removed and animated; the other rows are not rebound.
			adapter.notifyItemRemoved(position);
		}
	}

	private class RequestsAdapter extends ARecyclerViewAdapter<FriendsReqItemValue> {
		RequestsAdapter(Activity activity, OnItemClickListener onItemClickListener) {
			super(activity, R.layout.verification_reminders_activity_list_item, onItemClickListener);
		}

		@Override
		protected void dataSetChanged() {
			viewEmpty.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new RequestViewHolder(layoutInflater.inflate(itemResId, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);
			RequestViewHolder h = (RequestViewHolder) holder;
			FriendsReqItemValue item = listData.get(position);
			RosterElementEntity requester = item.getUserInfo();
			h.viewName.setText(requester.getNickname());
			h.viewContent.setText(item.getContent());
			h.viewDate.setText(item.getDateHuman());
			// The new marker follows the flag that show() set from the row's position at load
			// time.
			h.viewNew.setVisibility(item.isUnread() ? View.VISIBLE : View.GONE);
			ImageCacheLoader.loadAvatarImgWithGlide(VerificationRemindersActivity.this, requester.getUser_uid(), requester.getUserAvatarFileName()
					, h.viewAvatar, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
			// Both buttons capture this row's item rather than its position, so they still answer
			// the right request after other rows have been removed.
			h.btnAccept.setOnClickListener(v -> answer(item, true));
			h.btnRefuse.setOnClickListener(v -> answer(item, false));
		}
	}

	/**
	 * Each view is looked up once per inflated row, and the holder is reused when rows are
	 * rebound.
	 */
	private static class RequestViewHolder extends RecyclerView.ViewHolder {
		final ImageView viewAvatar;
		final TextView viewName;
		final TextView viewNew;
		final TextView viewContent;
		final TextView viewDate;
		final View btnAccept;
		final View btnRefuse;

		RequestViewHolder(View itemView) {
			super(itemView);
			viewAvatar = itemView.findViewById(R.id.verification_reminders_item_avatarView);
			viewName = itemView.findViewById(R.id.verification_reminders_item_nameView);
			viewNew = itemView.findViewById(R.id.verification_reminders_item_newView);
			viewContent = itemView.findViewById(R.id.verification_reminders_item_contentView);
			viewDate = itemView.findViewById(R.id.verification_reminders_item_dateView);
			btnAccept = itemView.findViewById(R.id.verification_reminders_item_acceptBtn);
			btnRefuse = itemView.findViewById(R.id.verification_reminders_item_refuseBtn);
		}
	}
}
