/*
 * Shows the cached roster in a RecyclerView whose adapter takes its list straight from the
 * provider's observable roster. Three sources trigger a redraw: the roster's own observer, the
 * global live-status observer and the friend-remark broadcast. Each one ends in refresh, which
 * calls notifyDataSetChanged. All three are registered in initViews and unregistered in
 * onDestroyView, so they last as long as the view does. Tapping a row looks up that friend and
 * opens the profile through QueryFriendInfo.
 */
package com.renvovan.rainbowchat.logic.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableFragment;

import java.util.List;
import java.util.Observer;

/**
 * The contacts tab: the roster from the cache with each friend's remark (or nickname) and online
 * state, redrawn whenever the roster, a friend's online state or a remark changes. A tap opens the
 * friend's profile.
 */
public class FriendListFragment extends DataLoadableFragment {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Both observers only post refresh to the main handler, so the adapter is redrawn on the UI
	 * thread whichever thread sent the notice.
	 */
	private final Observer rosterObserver = (o, arg) -> mainHandler.post(this::refresh);
	private final Observer liveStatusObserver = (o, arg) -> mainHandler.post(this::refresh);

	/**
	 * The adapter's createListData returns this list's data, so a change to the roster shows after
	 * the next notifyDataSetChanged.
	 */
	private ArrayListObservable<RosterElementEntity> roster;
	private View viewNoFriends;
	private RecyclerView listView;
	private FriendsAdapter adapter;
	private BroadcastReceiver friendRemarkChangedBR;

	@Override
	protected int contentLayout() {
		return R.layout.contact_friend_list_fragment;
	}

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container) {
		View view = super.initViews(inflater, container);
		roster = MyApplication.getInstance(c()).getIMClientManager().getFriendsListProvider().getRosterData(c(), true);

		viewNoFriends = view.findViewById(R.id.contact_friend_list_noFriendsView);
		listView = view.findViewById(R.id.contact_friend_list_listView);
		listView.setLayoutManager(new LinearLayoutManager(c()));
		adapter = new FriendsAdapter(a(), this::openFriend);
		listView.setAdapter(adapter);

		// Each of these registrations has a matching removal in onDestroyView; adding one here
		// without removing it there would keep notifying a dead view.
		roster.addObserver(rosterObserver);
		RosterElementEntity.addLiveStatusChangeObs(liveStatusObserver);
		friendRemarkChangedBR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refresh();
			}
		};
		BroadcastToolKits.friendRemarkChanged_REGISTER(c(), friendRemarkChangedBR);

		// The first refresh sets the empty view or list visibility before the content is shown.
		refresh();
		showContent();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws on return so that online states and names are current.
		refresh();
	}

	@Override
	public void onDestroyView() {
		roster.deleteObserver(rosterObserver);
		RosterElementEntity.removeLiveStatusChangeObs(liveStatusObserver);
		BroadcastToolKits.friendRemarkChanged_UNREGISTER(c(), friendRemarkChangedBR);
		// Drops refreshes that were posted but have not run yet, so none reaches the adapter after
		// the view is gone.
		mainHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	private void refresh() {
		// refresh can be called before initViews has made the adapter; the null check skips it
		// then.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private void openFriend(int position) {
		RosterElementEntity friend = adapter.getItem(position);
		// A position with no friend behind it is ignored instead of opening a profile.
		if (friend != null)
			QueryFriendInfo.gotoWatchUserInfo(getActivity(), friend.getUser_uid(), null);
	}

	private class FriendsAdapter extends ARecyclerViewAdapter<RosterElementEntity> {
		FriendsAdapter(Activity activity, OnItemClickListener onItemClickListener) {
			super(activity, R.layout.contact_friend_list_item, onItemClickListener);
		}

		@Override
		protected List<RosterElementEntity> createListData() {
			return roster.getDataList();
		}

		@Override
		protected void dataSetChanged() {
			// Either the no-friends view or the list is visible, never both, and this is decided
			// after each data change.
			boolean hasFriends = getItemCount() > 0;
			viewNoFriends.setVisibility(hasFriends ? View.GONE : View.VISIBLE);
			listView.setVisibility(hasFriends ? View.VISIBLE : View.GONE);
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new FriendViewHolder(layoutInflater.inflate(itemResId, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);
			FriendViewHolder h = (FriendViewHolder) holder;
			// listData comes from the roster through createListData, so the position indexes the
			// roster's list directly.
			RosterElementEntity friend = listData.get(position);
			h.viewName.setText(friend.getNickNameWithRemark());
			// The status text and its left icon are both chosen from the same isOnline value, so
			// they always agree.
			h.viewStatus.setText(friend.isOnline() ? R.string.contact_friend_list_online : R.string.general_offline);
			h.viewStatus.setCompoundDrawablesWithIntrinsicBounds(friend.isOnline()
					? R.drawable.sns_friend_list_form_item_status_online_ico2 : R.drawable.sns_friend_list_form_item_status_offline_ico2, 0, 0, 0);
			ImageCacheLoader.loadAvatarImgWithGlide(FriendListFragment.this, friend.getUser_uid(), friend.getUserAvatarFileName()
					, h.viewAvatar, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
		}
	}

	private static class FriendViewHolder extends RecyclerView.ViewHolder {
		final ImageView viewAvatar;
		final TextView viewName;
		final TextView viewStatus;

		FriendViewHolder(View itemView) {
			super(itemView);
			viewAvatar = itemView.findViewById(R.id.contact_friend_list_item_avatarView);
			viewName = itemView.findViewById(R.id.contact_friend_list_item_nameView);
			viewStatus = itemView.findViewById(R.id.contact_friend_list_item_statusView);
		}
	}
}
