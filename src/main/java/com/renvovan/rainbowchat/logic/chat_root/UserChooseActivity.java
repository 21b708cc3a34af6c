/*
 * Shows the friend roster as a checkable list and, when used to send a contact card, returns the
 * one chosen friend as a ContactMeta in the activity result. initDataFromIntent stores the
 * purpose, chat type and target id that initViews, queryData and the OK handler all branch on, so
 * it has to run before them. queryData copies roster entries into UserEntity rows, refreshToView
 * hands that list to the adapter, and row clicks change each row's selected flag. The adapter's
 * dataSetChanged hook then switches between the list and the empty-state layout and sets the OK
 * button from how many rows are selected.
 */
package com.renvovan.rainbowchat.logic.chat_root;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.sns_group.GroupMemberActivity;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 一个常用的用户列表界面，用于从好友名单中选择用户。
 * <p>
 * 目前用于选择一个好友作为名片发送（发送目标为单聊对象时，该对象不出现在可选列表中）。
 *
 */
public class UserChooseActivity extends DataLoadableActivity {
    private final static String TAG = UserChooseActivity.class.getSimpleName();

    /** 用于选择一个好友作为名片消息发送 */
    public final static int USED_FOR_SEND_CONTACT_MESSAGE = 0;

    /**
     * Empty-state layout, made visible in place of the list whenever the adapter has no rows.
     */
    private ViewGroup addGroupLL = null;
    private Button btnOK = null;
    private RecyclerView groupListView = null;
    private RecyclerViewLinearAdapter groupListAdapter = null;

    /** 用于作为本activity的静态listDataView列表数据 */
    private ArrayList<UserEntity> staticListData = new ArrayList<>();

    /** 初始化时需要存储的数据 */
    private int usedForForInit = -1;
    private String chatTypeForInit = null;
    private String toIdForInit = null;

    /** 是否显示列表item上的checkbox */
    private boolean showCheckBox = true;
    /** 是否为单选模式 */
    private boolean singleSelection = false;

    @Override
    protected void initDataFromIntent() {
        // The parsed list is read by position: 0 is the purpose, 1 the chat type, 2 the target id;
        // a null at position 0 makes the int cast throw.
        ArrayList data = IntentFactory.parseUserChooseActivityIntent(getIntent());
        this.usedForForInit = (int)data.get(0);
        this.chatTypeForInit = (String)data.get(1);
        this.toIdForInit = (String)data.get(2);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 每次回到本界面都刷新一次列表
        groupListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        this.customeTitleBarResId = R.id.user_choose_list_view_titleBar;
        this.setContentView(R.layout.user_choose_list);

        this.addGroupLL = findViewById(R.id.user_choose_list_view_addGroupLL);

        // The OK button is the title bar's right button; it starts disabled, and only
        // setOkButtonForSelected enables it once a row is selected.
        this.btnOK = getCustomeTitleBar().getRightGeneralButton();
        // 设置为 OK 按钮的样式
        GroupMemberActivity.setTextButtonStyleForTitle(this, this.btnOK);
        // 默认为不可用状态
        this._setOkButtonEnable(false);

        this.groupListView = findViewById(R.id.user_choose_list_listView);
        // 本界面采用RecyclerView做为列表方案
        this._initRecyclerView();

        // 好友选择用于发送名片
        if(this.usedForForInit == USED_FOR_SEND_CONTACT_MESSAGE) {
            this.setTitle(getString(R.string.UserChooseActivity));
            // Only this purpose makes the OK button visible and turns on single selection, which
            // the row click listener checks.
            this.btnOK.setVisibility(View.VISIBLE);
            // 显示checkbox，且只能单选
            this.showCheckBox = true;
            this.singleSelection = true;
        }
    }

    /**
     * RecyclerView的初始化实现。
     */
    private void _initRecyclerView() {
        this.groupListView.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.user_choose_recycleview_divider);
        dividerItemDecoration.setDrawable(drawable);
        this.groupListView.addItemDecoration(dividerItemDecoration);
        this.groupListView.setLayoutManager(new LinearLayoutManager(this));
        // No item click listener is passed; row and avatar clicks are wired per row in
        // onBindViewHolder instead.
        this.groupListAdapter = new RecyclerViewLinearAdapter(this, null);
        this.groupListView.setAdapter(this.groupListAdapter);
        this.groupListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initListeners() {
        this.btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 好友选择用于发送名片操作
                if(usedForForInit == USED_FOR_SEND_CONTACT_MESSAGE) {
                    // Returns the first selected row; single-selection mode keeps at most one
                    // selected, because each row click clears the others first.
                    UserEntity selectedUser = getSingleSelectedUser();
                    if(selectedUser != null) {
                        Log.i(TAG, "【好友选择】选择完成，uid=" + selectedUser.getUser_uid()
                                + ", uname=" + selectedUser.getNickname());

                        // 将选中的用户作为结果返回
                        ContactMeta contact = new ContactMeta(selectedUser.getUser_uid()
                                , selectedUser.getNickname(), selectedUser.getUser_mail());
                        Intent intent = new Intent();
                        intent.putExtra("selected_user", contact);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                    // 一般不会发生
                    else {
                        // Reached only if OK is clicked with no row selected, which the button's
                        // disabled state normally prevents.
                        WidgetUtils.showWithDialog(UserChooseActivity.this
                                , $$(R.string.general_prompt), "选择结果是空的！");
                    }
                }
            }
        });
    }

    /**
     * 获取单选状态下已选中的 {@code UserEntity} 对象。
     *
     * @return 已选中的 {@code UserEntity} 对象，若未找到则返回 {@code null}
     */
    private UserEntity getSingleSelectedUser() {
        for (UserEntity user : groupListAdapter.getListData()) {
            if (user.isSelected()) {
                return user;
            }
        }
        return null;
    }

    /**
     * 获取当前已选中的 {@code UserEntity} 对象列表。
     *
     * @return 已选中的 {@code UserEntity} 列表
     */
    private ArrayList<UserEntity> getSelectedItems() {
        // Collects every selected row in list order; the result is an empty list, not null, when
        // nothing is selected.
        ArrayList<UserEntity> selectedUserEntities = new ArrayList<>();
        for (UserEntity userEntity : groupListAdapter.getListData()) {
            if (userEntity.isSelected()) {
                selectedUserEntities.add(userEntity);
            }
        }
        return selectedUserEntities;
    }

    /**
     * 返回已选中的 {@code UserEntity} 对象数量。
     *
     * @return 已选中的数量
     */
    public int getSelectedCount() {
        // Scans the whole list on each call, so the cost grows with the roster size.
        int selectedCount = 0;
        for (UserEntity userEntity : groupListAdapter.getListData()) {
            if (userEntity.isSelected()) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    /**
     * 重置确认按钮的默认状态。
     */
    private void _resetOkButton() {
        GroupMemberActivity.setTextButtonEnableForTitle(this, this.btnOK, false);
        this.btnOK.setText(getString(R.string.general_ok));
    }

    /**
     * 设置确认按钮的可用状态。
     *
     * @param enable true 表示启用按钮，false 表示禁用
     */
    private void _setOkButtonEnable(boolean enable) {
        // Disabling goes through _resetOkButton, which also restores the plain OK text and so
        // clears any count label set earlier.
        if(enable) {
            GroupMemberActivity.setTextButtonEnableForTitle(this, this.btnOK, true);
        }
        else {
            _resetOkButton();
        }
    }

    /**
     * 根据已选中的项数量更新确认按钮的状态和文本。
     *
     * @param selectedCount 当前已选中的数量
     */
    private void setOkButtonForSelected(int selectedCount) {
        // Example: three rows selected under a purpose other than sending a contact gives the
        // enter text followed by (3); for contact sending the label stays the plain OK text.
        if (selectedCount > 0) {
            _setOkButtonEnable(true);
            if (this.usedForForInit == USED_FOR_SEND_CONTACT_MESSAGE) {
                this.btnOK.setText(getString(R.string.general_ok));
            } else {
                this.btnOK.setText(getString(R.string.enter) + "(" + selectedCount + ")");
            }
        } else {
            _setOkButtonEnable(false);
        }
    }

    // 框架自动实现
    @Override
    protected DataFromServer queryData(String... params) {
        // For any other purpose the DataFromServer is returned as newly constructed, with no
        // success flag or value set here.
        DataFromServer dfs = new DataFromServer();

        // 选账号用于发送名片
        if(this.usedForForInit == USED_FOR_SEND_CONTACT_MESSAGE) {
            dfs.setSuccess(true);

            ArrayList<UserEntity> uel = new ArrayList<>();
            // 仅好友列表即可
            ArrayListObservable<RosterElementEntity> rosterDataList = MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().getRosterData(this, false);
            if(rosterDataList != null) {
                if (rosterDataList.getDataList().size() > 0) {
                    // Only friend or guest one-to-one chats leave out the current partner; for
                    // other chat types every roster entry is kept. chatTypeForInit must be
                    // non-null here, because equals is called on it.
                    for (RosterElementEntity model : rosterDataList.getDataList()) {
                        // 单聊时，当前聊天对象本人不出现在可选列表中
                        if ((this.chatTypeForInit.equals(Const.CHAT_TYPE_FREIDN$CHAT)
                                || this.chatTypeForInit.equals(Const.CHAT_TYPE_GUEST$CHAT))
                                && toIdForInit != null && toIdForInit.equals(model.getUser_uid()))
                            continue;

                        // constructFromRosterElement returns null only for a null entry, so this
                        // check drops just those.
                        UserEntity e = constructFromRosterElement(model);
                        if(e != null)
                            uel.add(e);
                    }
                }
            }
            dfs.setReturnValue(uel);
        }

        return dfs;
    }

    // 框架自动实现
    @Override
    protected void refreshToView(Object fetchedData) {
        if(this.usedForForInit == USED_FOR_SEND_CONTACT_MESSAGE) {
            // A null result becomes an empty list; for other purposes the previous list is kept
            // and bound again.
            this.staticListData = (fetchedData == null ? new ArrayList<UserEntity>()
                    : (ArrayList<UserEntity>) fetchedData);
        }

        this.groupListAdapter.setListData(this.staticListData);
        this.groupListAdapter.notifyDataSetChanged();
    }

    /**
     * Copies each serialisable field of the roster entry into a new UserEntity through a Gson
     * round trip via JSON; selected is transient and so absent from the JSON, which is why it is
     * reset explicitly.
     */
    private UserEntity constructFromRosterElement(RosterElementEntity rosterElement) {
        if(rosterElement != null) {
            Gson gson = new Gson();
            String json_FT = gson.toJson(rosterElement);
            UserEntity selectedUser = gson.fromJson(json_FT, UserEntity.class);
            selectedUser.setSelected(false);// 默认为未被选中状态
            return selectedUser;
        }
        return null;
    }

    /**
     * 好友名单用于选人时需要用到的用户信息封装对象。
     * <p>
     * 该对象继承自 {@link RosterElementEntity} 基类，增加了一个
     * 本类特有的变量：{@code selected} ，用于表示当前对象是否
     * 已进入选定状态。</p>
     *
     * @see RosterElementEntity
     */
    public class UserEntity extends RosterElementEntity {

        private transient boolean selected = false;

        public UserEntity(){
            super();
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Binds UserEntity rows, shares one click listener of each kind across all rows, and reacts to
     * data changes by updating the empty view and the OK button.
     */
    private class RecyclerViewLinearAdapter extends ARecyclerViewAdapter<UserEntity>
    {
        /**
         * One shared instance per kind: each row's wrapper listener stores its own row in it right
         * before calling onClick, so the stored row is always the one clicked.
         */
        private ContentOnClickListener contentOnClickListener = new ContentOnClickListener();
        private HeadIconOnClickListener headIconOnClickListener = new HeadIconOnClickListener();

        public RecyclerViewLinearAdapter(Activity context, ARecyclerViewAdapter.OnItemClickListener itemClickListener)
        {
            super(context, R.layout.user_choose_list_item, itemClickListener);
        }

        @Override
        protected List<UserEntity> createListData() {
            // Returns the activity's list object itself, so the adapter and the activity start on
            // the same list.
            return staticListData;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LinearViewHolder(layoutInflater.inflate(itemResId, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            LinearViewHolder mmHolder = (LinearViewHolder)holder;
            // 获取当前行的数据（这里的listData必须是本类的，否则无法选取到正确的数据）
            UserEntity rowData = listData.get(position);
            // 是否显示左边的checkbox
            if(showCheckBox)
                mmHolder.cbSelect.setVisibility(View.VISIBLE);
            else
                mmHolder.cbSelect.setVisibility(View.GONE);
            mmHolder.viewName.setText(rowData.getNickname());
            mmHolder.viewId.setText(getString(R.string.username) + rowData.getUser_mail());
            // The checkbox is set from the row's flag on every bind, so a recycled holder never
            // keeps another row's check mark.
            mmHolder.cbSelect.setChecked(rowData.isSelected());

            // 避免复用问题
            Glide.with((Context) context).clear(mmHolder.viewAvatar);
            // 设置默认头像
            mmHolder.viewAvatar.setImageResource(R.drawable.default_avatar_yuan_50_3x);
            // A blank avatar file name leaves the default image set just above.
            if(!CommonUtils.isStringEmpty(rowData.getUserAvatarFileName(), true)) {
                ImageCacheLoader.loadAvatarImgWithGlide(context, rowData.getUser_uid()
                        , rowData.getUserAvatarFileName(), mmHolder.viewAvatar, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
            }


            // A new wrapper is made on each bind so that it captures this position's rowData.
            mmHolder.layoutOfGotochat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contentOnClickListener.setContentData(rowData);
                    contentOnClickListener.onClick(v);
                }
            });

            mmHolder.viewAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    headIconOnClickListener.setContentData(rowData);
                    headIconOnClickListener.onClick(v);
                }
            });
        }

        /**
         * 当数据视图被更新时本Adapter应该被通知以便能同步更新UI.<br>
         * 注意：此方法应在列表的数据item被更新后调用，否则导致数据视图与数据不同步.
         */
        @Override
        protected void dataSetChanged()
        {
            // 取到当前列表中的数据列表长度
            int listSize = getItemCount();

            // Zero rows shows the empty-state layout and hides the list; one or more rows do the
            // reverse.
            if(listSize > 0) {
                addGroupLL.setVisibility(View.GONE);
                groupListView.setVisibility(View.VISIBLE);
            }
            else {
                addGroupLL.setVisibility(View.VISIBLE);
                groupListView.setVisibility(View.GONE);
            }

            // Recounting on every change keeps the OK button's state and label in step with the
            // selection flags.
            setOkButtonForSelected(getSelectedCount());
        }

        private void deSelectedAll() {
            for (UserEntity userEntity : getListData()) {
                userEntity.setSelected(false);
            }
        }

        /**
         * 用户头像单击事件listener。
         */
        private class HeadIconOnClickListener implements View.OnClickListener {
            private UserEntity contentData = null;
            public void setContentData(UserEntity contentData) {
                this.contentData = contentData;
            }

            /**
             * Does nothing until a row has been stored, or when that row has no uid.
             */
            @Override
            public void onClick(View v) {
                // 查看用户的个人信息页面
                if(contentData != null && contentData.getUser_uid() != null)
                    QueryFriendInfo.gotoWatchUserInfo(UserChooseActivity.this.self(), contentData.getUser_uid(), null);
            }
        }

        /**
         * 用户选择内容单击事件listener。
         */
        private class ContentOnClickListener implements View.OnClickListener {
            private UserEntity contentData = null;
            public void setContentData(UserEntity contentData) {
                this.contentData = contentData;
            }

            @Override
            public void onClick(View v) {
                // Multi-select toggles the clicked row; single-select clears every row and then
                // selects it, so clicking an already selected row keeps it selected.
                if(contentData != null) {
                    // 多选
                    if(!singleSelection) {
                        this.contentData.setSelected(!this.contentData.isSelected());
                    }
                    // 单选
                    else {
                        // 因为是单选，所有刚被选中前，要把所有已选中的全部改为“未选中”
                        deSelectedAll();
                        // 被单击后的自己一定要处于“选中”状态
                        this.contentData.setSelected(true);
                    }
                    // Redraws the rows so the check marks follow the new flags.
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * 列表的数据项视图Holder（用于提升列表的性能）.<br>
         * 此Holder中成员引用对象应是当前界面列表每个item视图样式都会包含的view对象。
         *
         */
        class LinearViewHolder extends RecyclerView.ViewHolder {
            /**
             * Only the row container, not the checkbox itself, gets a click listener in
             * onBindViewHolder.
             */
            private ViewGroup layoutOfGotochat = null;
            private TextView viewName = null;
            private TextView viewId = null;
            private CheckBox cbSelect = null;
            private ImageView viewAvatar = null;

            public LinearViewHolder(View v) {
                super(v);

                layoutOfGotochat = v.findViewById(R.id.user_choose_list_item_contentLL);
                viewName = v.findViewById(R.id.user_choose_list_item_nameView);
                viewId = v.findViewById(R.id.user_choose_list_item_idView);
                cbSelect = v.findViewById(R.id.user_choose_list_item_selectCb);
                viewAvatar = v.findViewById(R.id.user_choose_list_item_imageView);
            }
        }
    }
}
