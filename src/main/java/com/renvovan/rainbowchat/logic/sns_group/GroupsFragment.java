/*
 * Lists the logged-in user's groups in a RecyclerView fed by a GroupsViewModel scoped to the host
 * activity. The view model is fetched in onCreateAfter, then initViews builds the list and
 * subscribes to the view model's LiveData. Both onResume and a true visibility hint ask the view
 * model to reload, and each emitted list replaces the adapter data and reveals the content. With
 * no groups, the adapter hides the list and shows a create-group entry that opens the member
 * picker for a result with request code 1014.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableFragment;
import com.normerex.network.bean.GroupEntity;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.sns_group.viewmodel.GroupsViewModel;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

public class GroupsFragment extends DataLoadableFragment {
    private static final String TAG = GroupsFragment.class.getSimpleName();

    /**
     * “创建群聊”选项（群列表无数据时显示）。
     */
    private ViewGroup addGroupLL = null;
    private RecyclerView groupListView;
    private LinearLayoutManager layoutManager = null;
    private GroupsListAdapter groupListAdapter;

    /**
     * Taken from the activity-scoped provider, so every fragment of the same activity asking for
     * GroupsViewModel gets this one instance and its data.
     */
    private GroupsViewModel viewModel4Groups;
    //==================================================================== 重写父类方法(开始) start
    // 处理当本类被其所在的布局容器传达可见性变化时，需要做的处理
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The adapter is created in initViews, so a hint that arrives before the views exist is
        // ignored instead of loading into a fragment with no observer yet.
        if (this.groupListAdapter != null) {
            // 当isVisibleToUser=true时，说明上级容器需要显示本界面了
            if (isVisibleToUser) {
                Log.i(TAG, "@@@@2 AA-setUserVisibleHint已被调用，马上开始 loadGroupsData... " + System.currentTimeMillis());
                viewModel4Groups.loadGroupsData();
            }
        }
    }
    //==================================================================== 重写父类方法(结束) end

    /***
     * 初始化ViewModel，在onCreate方法后面执行
     */
    @Override
    public void onCreateAfter() {
        // initDatas dereferences this field, so it has to be set before initViews runs.
        viewModel4Groups = ViewModelProviders.of(getActivity()).get(GroupsViewModel.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "@@@@2 AA-onResume已被调用，马上开始 loadGroupsData... " + System.currentTimeMillis());
        // Reloads on every resume, so coming back from group creation or a chat refreshes the
        // list; a visibility hint can trigger a second load.
        viewModel4Groups.loadGroupsData();
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container) {
        View view = super.initViews(inflater, container);

        this.addGroupLL = (ViewGroup) view.findViewById(R.id.groupchat_groups_list_view_addGroupLL);
        initRecyclerView(view);

        // Must follow initRecyclerView because the observer writes into groupListAdapter, which
        // has to exist already.
        initDatas();

        return view;
    }

    @Override
    protected void initListeners() {
        this.addGroupLL.setOnClickListener(view1 -> gotoCreateGroup(GroupsFragment.this.getActivity(), null));
    }

    private void initRecyclerView(View view) {
        this.groupListView = ((RecyclerView) view.findViewById(R.id.groupchat_groups_list_listView));
        this.groupListView.setHasFixedSize(true);//RecyclerView的尺寸不随item内容变化
        DividerItemDecoration itemDecoration = new DividerItemDecoration(c(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(c(), R.drawable.groupchat_groups_listview_divider));
        this.groupListView.addItemDecoration(itemDecoration);
        this.groupListView.setLayoutManager(this.layoutManager = new LinearLayoutManager(c()));

        // Looks the entry up by position in the adapter's current data and opens that group's chat
        // with its id and name; a null entry does nothing.
        this.groupListAdapter = new GroupsListAdapter(a(), position -> {
            GroupEntity g = GroupsFragment.this.groupListAdapter.getListData().get(position);
            if (g != null) {
                startActivity(IntentFactory.createGroupChatIntent(getActivity(), g.getG_id(), g.getG_name()));
            }
        });
        this.groupListView.setAdapter(this.groupListAdapter);
    }

    private void initDatas() {
        // A null emission keeps the previous data, but still refreshes the list and switches the
        // fragment to its content view.
        viewModel4Groups.getGroupsLiveData().observe(this, list -> {
            if (list != null) {
                this.groupListAdapter.setListData(list);
            }
            this.groupListAdapter.notifyDataSetChanged();
            showContent();
            Log.i(TAG, "@@@@2【GroupsFragment】收到reload完成的postValue！");
        });
    }
    //======================================================================

    public static void gotoCreateGroup(Activity a, String gid) {
        // Opens the member picker in create-group mode and forwards gid as given (null from the
        // empty-list entry); 1014 is the request code that onActivityResult matches.
        a.startActivityForResult(IntentFactory.createGroupMemberActivityIntent(a, GroupMemberActivity.USED_FOR_CREATE_GROUP, null, true, gid), 1014);
    }

    /**
     * 处理创建群聊界面返回的结果。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1014) {
            // A cancelled or failed creation leaves the list as it is.
            if (resultCode == Activity.RESULT_OK) {
                notifyVisibleDataSetChanged(layoutManager, groupListAdapter);
            }
        } else
            Log.d(TAG, "!!! onActivityResult-> requestCode=" + requestCode);
    }

    /**
     * Returns null when no local user is available; otherwise it builds a download URL from the
     * user's uid and gid plus .jpg, so gid 100 gives file_name=100.jpg.
     */
    public static String getGroupAvatarDownloadURL(String gid) {
        String userUID = null;
        RosterElementEntity userInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
        if (userInfo != null)
            userUID = userInfo.getUser_uid();
        return userInfo != null ? Const.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=gavartar_d&user_uid=" + userUID + "&file_name=" + gid + ".jpg" : null;
    }

    @Override
    protected int contentLayout() {
        return R.layout.groupchat_groups_fragment;
    }

    /**
     * Looks up each row's views once per inflated item so that onBindViewHolder can fill them
     * without searching again.
     */
    private class LinearViewHolder extends RecyclerView.ViewHolder {
        ViewGroup layoutOfGotochat = null;
        TextView viewGroupName = null;
        TextView viewCreateTime = null;//创建时间
        TextView viewMemberCount = null;
        ImageView viewGroupIcon = null;
        ImageView viewOwnerIcon = null;
        ImageView viewSilentIcon = null;//免打扰图标

        public LinearViewHolder(View rootView) {
            super(rootView);
            this.layoutOfGotochat = (ViewGroup) rootView.findViewById(R.id.groupchat_groups_list_item_contentLL);
            this.viewGroupName = ((TextView) rootView.findViewById(R.id.groupchat_groups_list_item_nameView));
            this.viewMemberCount = ((TextView) rootView.findViewById(R.id.groupchat_groups_list_item_membernumView));
            this.viewGroupIcon = ((ImageView) rootView.findViewById(R.id.groupchat_groups_list_item_imageView));
            this.viewOwnerIcon = ((ImageView) rootView.findViewById(R.id.groupchat_groups_list_item_ownerView));
            this.viewCreateTime = ((TextView) rootView.findViewById(R.id.groupchat_groups_list_item_createTimeView));
            this.viewSilentIcon = ((ImageView) rootView.findViewById(R.id.groupchat_groups_list_item_silentIconView));
        }
    }

    private class GroupsListAdapter extends com.selsatec.android.widget.ARecyclerViewAdapter<GroupEntity> {
        public GroupsListAdapter(Activity _context, OnItemClickListener _onItemClickListener) {
            super(_context, R.layout.groupchat_groups_fragment_list_item, _onItemClickListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = layoutInflater.inflate(itemResId, viewGroup, false);
            return new LinearViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
            super.onBindViewHolder(holder_, position);

            LinearViewHolder holder = (LinearViewHolder) holder_;
            GroupEntity g = listData.get(position);

            holder.viewGroupName.setText(g.getG_name());
            holder.viewMemberCount.setText("(" + g.getG_member_count() + ")");
            // 此当前用户是群的拥有者，则需要显示群主标识

            boolean isSYS_ROLE_OWNER = GroupsProvider.isGroupOwner(g.getG_owner_user_uid());
            // INVISIBLE rather than GONE, so the row keeps the badge's space whether or not the
            // user owns the group.
            holder.viewOwnerIcon.setVisibility(isSYS_ROLE_OWNER ? View.VISIBLE : View.INVISIBLE);

            holder.viewCreateTime.setText(getString(R.string.create) + g.getCreate_time());
            // The silent icon shows when the message tone is off for this group id and hides when
            // it is on.
            if (PreferencesToolkits.isChatMsgToneOpen(getActivity(), g.getG_id())) {
                holder.viewSilentIcon.setVisibility(View.GONE);
            } else {
                holder.viewSilentIcon.setVisibility(View.VISIBLE);
            }

            // Clearing any pending Glide request and resetting to the default icon stops a
            // recycled row from showing the previous group's avatar while the new one loads.
            Glide.with((Context) context).clear(holder.viewGroupIcon);
            holder.viewGroupIcon.setImageResource(R.drawable.groupchat_groups_icon_default);
            // A null gid skips the load and leaves the default icon.
            if (g.getG_id() != null) {
                ImageCacheLoader.loadGroupImgWithGlide(Glide.with(getContext()), g.getG_id(),
                        holder.viewGroupIcon, 7, false, -1);
            }
        }

        @Override
        protected void dataSetChanged() {
            // Drives the empty state: with zero groups the create-group entry replaces the list,
            // and with one or more the list shows and the entry hides.
            boolean hasData = getListData().size() > 0;
            GroupsFragment.this.addGroupLL.setVisibility(hasData ? View.GONE : View.VISIBLE);
            GroupsFragment.this.groupListView.setVisibility(hasData ? View.VISIBLE : View.GONE);
        }
    }
}
