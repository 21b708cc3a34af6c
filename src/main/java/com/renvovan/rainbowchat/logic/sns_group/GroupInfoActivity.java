/*
 * Shows one group's details and lets the local user change them. The GroupEntity parsed from the
 * launching Intent is kept in groupInfoForInit, re-read from the groups cache on every resume, and
 * drawn onto the views by refreshToView. Name, in-group nickname, notice, quit and dismiss each go
 * through a dialog. The dialog starts BaseDataEditAsyncTask with an operation constant as its
 * first argument. doInBackground picks the HttpRestHelper call from that constant, and
 * onPostExecuteImpl applies the change to groupInfoForInit, writes it back through
 * GroupsProvider.updateGroup and redraws. The mute switch posts straight to setGroupSetting. The
 * member, invite and transfer screens report back through onActivityResult, keyed by request codes
 * 1008 to 1010.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.normerex.BaseViewModel;
import com.normerex.ToastMessage;
import com.normerex.activity.TeamMemberActivity;
import com.normerex.activity.TeamSettingActivity;
import com.normerex.network.HttpClient;
import com.normerex.network.bean.GroupEntity;
import com.normerex.network.request.BaseRequest;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.logic.more.avatar.GroupAvatarChangeWrapper;
import com.renvovan.rainbowchat.logic.sns_friend.ChatInfoActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * 群信息界面。
 */
public class GroupInfoActivity extends DataLoadableActivity {
    private static String TAG = "GroupInfoActivity";

    /** 异步提交任务的操作类型 */
    private static final int IS_CHANGE_GROUP_NAME = 0;
    private static final int IS_CHANGE_MY_NICKNAME_IN_GROUP = 1;
    private static final int IS_CHANGE_GROUP_NOTICE = 2;
    private static final int OPR_QUIT_GROUP = 3;
    /**
     * These five values are the first argument given to BaseDataEditAsyncTask.execute. Each value
     * selects both the server call in doInBackground and the local update in onPostExecuteImpl. On
     * success the last two also finish the activity, with result 2002 for quitting and 2001 for
     * dismissing.
     */
    private static final int OPR_DISMISS_GROUP = 4;

    /**
     * 当前群信息（本变量值来自于启动本Activity的Intent）。
     *
     * @see #onResume()
     */
    private GroupEntity groupInfoForInit = null;

    /**
     * 创建中指定群聊信息.
     *
     * @see #initViews(Bundle)
     */
    @Override
    protected void initDataFromIntent(){
        // Element 0 of the parsed list is cast to GroupEntity. initViews reads groupInfoForInit
        // straight away to decide visibility, so this parse must have filled it before any view is
        // bound.
        List<Object> list = IntentFactory.parseGroupInfoIntent(getIntent());
        this.groupInfoForInit = (GroupEntity) list.get(0);
    }

    /**
     * 每次出现时从本地群信息缓存中重新取一次群信息，可能 IMClientManager 中有新的群聊信息.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The cached entity is looked up again by the current group id, so changes written with
        // updateGroup (after a mute toggle or a successful edit) replace the in-memory copy. Only
        // the reference is swapped here: the views are not redrawn until refreshDatas or
        // refreshToView runs again.
        if(this.groupInfoForInit != null)
            this.groupInfoForInit = imc().getGroupsProvider().getGroupInfoByGid(this.groupInfoForInit.getG_id());
    }

    /**
     * These view references are bound in initViews and then read by the listeners set up in
     * initListeners and by refreshToView. Both of those therefore depend on initViews having run
     * first.
     */
    private ImageView viewAvatar;
    private Button btnClickGroupName;
    private TextView viewGroupName;
    private Button btnClickQRCode;

    private Button btnClickOwner;
    private TextView viewOwnerName;
    private Button btnClickNickNameInGroup;
    private TextView viewNickNameInGroup;
    private Button btnClickMsgTone;
    private CheckBox msgToneChkBox;
    private Button btnClickAlwaysTop;
    private CheckBox alwaysTopChkBox;
    private Button btnClickShowNick;
    private CheckBox showNickChkBox;

    private TextView viewNotice;
    private Button btnClickMembers;
    private TextView viewMembers;
    private Button btnClickInviteToGroup;

    /**
     * layoutOwnerBtns holds the transfer and dismiss actions. layoutmemberBtns holds the exit
     * action. refreshButtonsVisible decides which of the two is shown.
     */
    private ViewGroup layoutOwnerBtns;
    private ViewGroup layoutmemberBtns;
    private Button btnTransferGroup;
    private Button btnDismissGroup;
    private Button btnExitGroup;
    private Button btnSearchHistory;
    private Button btnClearHistory;

    private ViewGroup layoutNotice;


    /**
     * Built in initViews for this group id. Any activity result whose request code is not 1008,
     * 1009 or 1010 is forwarded to it, so it can finish an avatar change.
     */
    private GroupAvatarChangeWrapper profilePhotoWrapper;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // 设定本Activity要使用的layout资源文件
        this.customeTitleBarResId = R.id.groupchat_groupinfo_title_bar;
        // customeTitleBarResId is set before setContentView so the base activity can locate the
        // title bar inside this layout.
        setContentView(R.layout.groupchat_groupinfo);

        viewAvatar = (ImageView) this.findViewById(R.id.main_more_settings_avatarView);
        btnClickGroupName = (Button) this.findViewById(R.id.groupchat_groupinfo_groupNameBtn);
        viewGroupName = (TextView) this.findViewById(R.id.groupchat_groupinfo_groupName_text);
        btnClickQRCode = (Button) this.findViewById(R.id.groupchat_groupinfo_qrcodeBtn);

        btnClickOwner = (Button) this.findViewById(R.id.groupchat_groupinfo_ownerBtn);
        viewOwnerName = (TextView) this.findViewById(R.id.groupchat_groupinfo_ownerName_text);
        btnClickNickNameInGroup = (Button) this.findViewById(R.id.groupchat_groupinfo_nickNameInGroupBtn);
        viewNickNameInGroup = (TextView) this.findViewById(R.id.groupchat_groupinfo_nickNameInGroup_text);

        btnClickMsgTone = (Button) this.findViewById(R.id.groupchat_groupinfo_msgNoPromtBtn);
        msgToneChkBox = (CheckBox) findViewById(R.id.groupchat_groupinfo_msgNoPromt_switch);
        btnClickAlwaysTop = (Button) this.findViewById(R.id.groupchat_groupinfo_topBtn);
        alwaysTopChkBox = (CheckBox) findViewById(R.id.groupchat_groupinfo_top_switch);
        btnClickShowNick = (Button) this.findViewById(R.id.groupchat_groupinfo_showNickBtn);
        showNickChkBox = (CheckBox) findViewById(R.id.groupchat_groupinfo_showNick_switch);

        layoutNotice = (ViewGroup)this.findViewById(R.id.groupchat_groupinfo_notice_LL);
        viewNotice = (TextView) this.findViewById(R.id.groupchat_groupinfo_noticeView);
        btnClickMembers = (Button) this.findViewById(R.id.groupchat_groupinfo_membersBtn);
        viewMembers = (TextView) this.findViewById(R.id.groupchat_groupinfo_members_count);
        btnClickInviteToGroup = (Button) this.findViewById(R.id.groupchat_groupinfo_inviteBtn);

        layoutOwnerBtns = (ViewGroup) this.findViewById(R.id.groupchat_groupinfo_ownerBtns_ll);
        layoutmemberBtns = (ViewGroup) this.findViewById(R.id.groupchat_groupinfo_memberBtns_ll);
        btnTransferGroup = (Button) this.findViewById(R.id.groupchat_groupinfo_invite_transferBtn);
        btnDismissGroup = (Button) this.findViewById(R.id.groupchat_groupinfo_invite_dismissBtn);
        btnExitGroup = (Button) this.findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn);
        btnSearchHistory = (Button) this.findViewById(R.id.groupchat_groupinfo_searhHistoryBtn);
        btnClearHistory = (Button) this.findViewById(R.id.groupchat_groupinfo_clearhHistoryBtn);

        // The manager-list entry is shown only when the group's owner uid equals the logged-in
        // user's uid. Everyone else gets GONE.
        findViewById(R.id.flManager).setVisibility(groupInfoForInit.getG_owner_user_uid().equals(MyApplication.user.getUser_uid()) ? View.VISIBLE : View.GONE);
        // Opens TeamMemberActivity for this group in Manager mode. The mute-list entry below opens
        // the same screen in Mute mode.
        findViewById(R.id.flManager).setOnClickListener((view) -> {
            TeamMemberActivity.Companion.newIntent(GroupInfoActivity.this, groupInfoForInit, TeamMemberActivity.Type.Manager);
        });
        findViewById(R.id.flMuteList).setOnClickListener((view) -> {
                    TeamMemberActivity.Companion.newIntent(GroupInfoActivity.this, groupInfoForInit, TeamMemberActivity.Type.Mute);
        });
        findViewById(R.id.flSetting).setOnClickListener((view) -> {
            TeamSettingActivity.Companion.newIntent(GroupInfoActivity.this, groupInfoForInit);
        });
        // The whole management section is visible to group managers (is_manager == 1) and to the
        // owner, even when the owner's is_manager flag is 0.
        findViewById(R.id.llManager).setVisibility((groupInfoForInit.getIs_manager() == 1 || MyApplication.user.getUser_uid().equals(groupInfoForInit.getG_owner_user_uid())) ? View.VISIBLE : View.GONE);
        CheckBox cbMute = findViewById(R.id.cbMute);
        // The initial state comes from g_menus.is_silence and is set before the change listener is
        // attached. Because of that order, this setChecked does not post a request to the server.
        cbMute.setChecked(groupInfoForInit.getG_menus().is_silence() == 1);
        findViewById(R.id.flMute).setOnClickListener((view) -> {
            // Tapping the row toggles the box, which fires the change listener below. The row and
            // the box therefore share one code path.
            cbMute.toggle();
        });

        cbMute.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The request body is a BaseRequest converted to JSON, with the group id and
            // is_silence added. For example, checking the box sends is_silence 1 and unchecking it
            // sends 0.
            JSONObject object = (JSONObject) JSONObject.toJSON(new BaseRequest());
            object.put("g_id", this.groupInfoForInit.getG_id());
            object.put("is_silence",isChecked ? 1 : 0);

            // The success callback shows a toast, copies the new flag into the local entity and
            // stores that entity with updateGroup. This lets the re-read in onResume keep the new
            // value.
            BaseViewModel.Companion.doPost(HttpClient.getApi().setGroupSetting(object),(it)->{
                ToastMessage.show(getString(R.string.setting_success));
                this.groupInfoForInit.getG_menus().set_silence(isChecked ? 1 : 0);
                imc().getGroupsProvider().updateGroup(groupInfoForInit);
                return null;
            });
        });

        // 按角色刷新按钮区域的显示状态
        refreshButtonsVisible();

        // 设置标题栏的标题
        this.setTitle(getString(R.string.teamInfo));


        // 禁用本Activity默认的dataload()触发机制
        this.setLoadDataOnCreate(false);

        // 刷新界面
        refreshToView(this.groupInfoForInit);

        // Tapping the avatar opens the full group avatar for this group id.
        viewAvatar.setOnClickListener((v)->{
            AvatarHelper.showAvatarImage(self(), this.groupInfoForInit.getG_id(), null);
        });

        // When the wrapper reports a new avatar, the entity's image timestamp is set to the
        // current time and the image is reloaded. loadAvatar passes that timestamp alongside the
        // URL, so the argument changes for each new upload.
        profilePhotoWrapper = new GroupAvatarChangeWrapper(this, this.groupInfoForInit.getG_id(), this.findViewById(R.id.user_info_MainLL), (observable, o) -> {
            this.groupInfoForInit.setGroupImageUpdateTimestamp(System.currentTimeMillis());
            loadAvatar();
        });
        // First avatar load, drawn with the timestamp the entity arrived with.
        loadAvatar();
    }

    /**
     * Builds the download URL from the group id and passes the image-update timestamp as a string,
     * for example 0 becomes "0". The remaining numeric and boolean arguments go to the loader
     * unchanged.
     */
    public void loadAvatar() {
        ImageCacheLoader.loadImgWithGlide(this, GroupsFragment.getGroupAvatarDownloadURL(groupInfoForInit.getG_id()),
                groupInfoForInit.getGroupImageUpdateTimestamp()+"",
                (ImageView)findViewById(R.id.main_more_settings_avatarView),
                30,
                R.drawable.default_avatar_yuan_60_3x,
                -1, true, false);
    }

    /**
     * 按角色刷新按钮区域的显示状态。
     */
    private void refreshButtonsVisible() {
        // 是否是群主身份
        boolean isGroupOwner = localUserIsGroupOwner();
        // The owner sees the owner actions. For the owner, layoutmemberBtns is not touched here,
        // so it keeps whatever visibility it already has.
        if (isGroupOwner) {
            layoutOwnerBtns.setVisibility(View.VISIBLE);
        }
        // 普通身份
        else {
            // For a non-owner the owner actions are hidden, and the exit area is hidden when
            // g_menus.no_exit is 1. For example, no_exit 0 shows the exit button and no_exit 1
            // removes it.
            layoutOwnerBtns.setVisibility(View.GONE);
            layoutmemberBtns.setVisibility(groupInfoForInit.getG_menus().getNo_exit() == 1 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Ownership is decided only from the owner uid stored on groupInfoForInit, so it follows
     * whatever entity that field currently holds, such as one replaced after a transfer.
     */
    private boolean localUserIsGroupOwner(){
        return GroupsProvider.isGroupOwner(this.groupInfoForInit.getG_owner_user_uid());
    }

    private void doClearHistory(){
        new AlertDialog.Builder(self())
                .setTitle($$(R.string.general_are_u_sure))
                .setMessage(getString(R.string.GroupClearHistory))
                .setPositiveButton($$(R.string.general_clear), (DialogInterface dialog, int which) -> {
                            // The group's chat history is cleared only after the user confirms.
                            // Cancelling the dialog does nothing.
                            ChatInfoActivity.clearHistory(self(), 9, this.groupInfoForInit.getG_id());
                        }
                ).setNegativeButton($$(R.string.general_cancel), null).show();
    }

    /**
     * Every listener here reads this.groupInfoForInit when the click happens, not when it is
     * registered. They therefore act on the entity as replaced by onResume or onActivityResult.
     */
    @Override
    protected void initListeners() {
        // 设置“群主”（或“我”）按钮点击后的监听器
        btnClickOwner.setOnClickListener((e)-> QueryFriendInfo.gotoWatchUserInfo(self(), this.groupInfoForInit.getG_owner_user_uid(), null));
        // 设置“群二维码”按钮点击后的监听器
        btnClickQRCode.setOnClickListener(e -> {
            // 为二维码Activity设置参数并跳转到界面
            startActivity(IntentFactory.createQRCodeGenerateGroupIntent(self(),this.groupInfoForInit.getG_id()));
        });
        // 设置“消息免打扰”按钮点击后的监听器
        btnClickMsgTone.setOnClickListener(e -> msgToneChkBox.setChecked(!msgToneChkBox.isChecked()));
        // The checkbox means "do not disturb", so the stored "tone open" flag is its opposite.
        // refreshToView inverts it again when reading the preference back.
        msgToneChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferencesToolkits.setChatMsgToneOpen(GroupInfoActivity.this, !isChecked, this.groupInfoForInit.getG_id());
        });
        // 设置“置顶聊天”按钮点击后的监听器
        btnClickAlwaysTop.setOnClickListener(e -> alwaysTopChkBox.setChecked(!alwaysTopChkBox.isChecked()));
        alwaysTopChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Pinning is stored through AlarmsProvider under the group id, and the group name is
            // passed along with it.
            AlarmsProvider.doSetAlwaysTopNow(self(), isChecked, 9, this.groupInfoForInit.getG_id(), this.groupInfoForInit.getG_name());
        });
        // 设置“显示群成员昵称”按钮点击后的事件监听器
        btnClickShowNick.setOnClickListener(e -> showNickChkBox.setChecked(!showNickChkBox.isChecked()));
        showNickChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The "show member nicknames" preference is stored per group id, and refreshToView
            // reads it back for that same id.
            PreferencesToolkits.setGroupShowNick(GroupInfoActivity.this, isChecked, this.groupInfoForInit.getG_id());
        });
        // 设置“群名称”按钮点击后的事件监听器
        btnClickGroupName.setOnClickListener( e -> {
            // 打开群名称修改界面
            doChangeGroupName();
        });
        // 设置“我在本群的昵称”按钮点击后的事件监听器
        btnClickNickNameInGroup.setOnClickListener( e -> {
            // 打开弹出对话框
            doChangeMyNickname();
        });
        // 点击群公告布局
        layoutNotice.setOnClickListener((v)->{doEditGroupNotice();});
        // 设置“查看群成员”按钮点击后的事件监听器
        btnClickMembers.setOnClickListener((v) -> {
            // 普通成员且对普通成员隐藏、或对所有人隐藏时，不能查看群成员
            if ((groupInfoForInit.getIs_manager() == 0 && groupInfoForInit.getG_menus().is_hide_normal() == 1) || groupInfoForInit.getG_menus().is_hide_all() == 1) {
                // Blocked when an ordinary member (is_manager 0) opens a group with is_hide_normal
                // 1, or when is_hide_all is 1 for anyone. A manager with is_hide_normal 1 and
                // is_hide_all 0 still gets through.
                return;
            }
            // Managers open the list with management rights (is_manager != 0). Request code 1008
            // tells onActivityResult to read back the updated member count.
            Intent i = IntentFactory.createGroupMemberActivityIntent(self(), GroupMemberActivity.USED_FOR_VIEW_OR_MANAGER_MEMBERS,this.groupInfoForInit.getG_id()
                    , groupInfoForInit.getIs_manager() != 0, null);
            ActivityCompat.startActivityForResult(self(), i, 1008, null);
        });
        // 点击“邀请好友”按钮事件监听
        btnClickInviteToGroup.setOnClickListener((v) -> {
            // Invite uses request code 1009, which onActivityResult handles the same way as 1008.
            // The owner flag is recomputed from the current owner uid.
            Intent i = IntentFactory.createGroupMemberActivityIntent(self(), GroupMemberActivity.USED_FOR_INVITE_MEMBERS,this.groupInfoForInit.getG_id(), GroupsProvider.isGroupOwner(this.groupInfoForInit.getG_owner_user_uid()), null);
            ActivityCompat.startActivityForResult(self(), i, 1009, null);
        });
        // 设置“退出群聊”按钮点击后的事件监听器
        btnExitGroup.setOnClickListener( e -> {
            // 执行退群
            doExitGroup();
        });
        // 设置“解散本群”按钮点击后的事件监听器
        btnDismissGroup.setOnClickListener( e -> {
            // 执行解散本群
            doDismissGroup();
        });
        // 设置“转让群”按钮点击后的事件监听器
        btnTransferGroup.setOnClickListener((v) -> {
            // Transfer uses request code 1010. Its result carries a whole updated GroupEntity
            // rather than just a count.
            Intent i = IntentFactory.createGroupMemberActivityIntent(self(), GroupMemberActivity.USED_FOR_TRANSFER,this.groupInfoForInit.getG_id(), GroupsProvider.isGroupOwner(this.groupInfoForInit.getG_owner_user_uid()), null);
            ActivityCompat.startActivityForResult(self(), i, 1010, null);
        });

        btnClearHistory.setOnClickListener((v)->{
            this.doClearHistory();
        });
        btnSearchHistory.setOnClickListener((v)->{
            // Opens the history search for this group id.
            ChatInfoActivity.searhHistory(self(), 1, this.groupInfoForInit.getG_id());
        });
    }

    /**
     * Every call in this activity passes this.groupInfoForInit. The role checks at the end read
     * that field, which is the same object as the argument in each call.
     */
    @Override
    protected void refreshToView(Object currentGroupInfo) {
        // 合法性检查
        if(currentGroupInfo == null || !(currentGroupInfo instanceof GroupEntity)) {
            // A null or non-GroupEntity argument shows an error dialog and closes the activity
            // instead of drawing anything.
            new AlertDialog.Builder(this)
                    .setTitle($$(R.string.general_error))
                    .setMessage($$(R.string.general_invalid_data))
                    .setPositiveButton($$(R.string.general_ok), null).show();
            finish();
            return;
        }

        // 取得要显示的数据
        GroupEntity group = (GroupEntity)currentGroupInfo;

        // 刷新界面显示
        viewGroupName.setText(group.getG_name());
        viewOwnerName.setText(group.getG_owner_name());
        // The stored in-group nickname is passed through GroupsProvider.getMyNickNameInGroup
        // before it is shown.
        viewNickNameInGroup.setText(GroupsProvider.getMyNickNameInGroup(this, group.getNickname_ingroup()));
        // After initListeners has run, these setChecked calls fire the preference listeners only
        // when the shown state differs from the new one, because CompoundButton notifies only on a
        // change.
        msgToneChkBox.setChecked(!PreferencesToolkits.isChatMsgToneOpen(GroupInfoActivity.this, group.getG_id()));
        alwaysTopChkBox.setChecked(imc().getAlarmsProvider().isAlwaysTop(9, group.getG_id()));
        showNickChkBox.setChecked(PreferencesToolkits.isGroupShowNick(this, group.getG_id()));
        // When isStringEmpty with the extra true flag reports the notice as empty, a placeholder
        // string is shown instead of the notice.
        boolean noticeIsEmpty = CommonUtils.isStringEmpty(group.getG_notice(), true);
        viewNotice.setText(noticeIsEmpty?getString(R.string.notify_empty):group.getG_notice());
        // The member count string is joined directly to the unit string, for example "12" plus the
        // localized unit.
        viewMembers.setText(group.getG_member_count() + getString(R.string.person));
        // Owners and managers (is_manager == 1) get a different members-button label and the
        // avatar row. Other members get the plain label and no avatar row.
        btnClickMembers.setText(localUserIsGroupOwner() || groupInfoForInit.getIs_manager() == 1?getString(R.string.teamMember):getString(R.string.team_member));
        findViewById(R.id.user_info_avatarRL).setVisibility(localUserIsGroupOwner() || groupInfoForInit.getIs_manager() == 1?View.VISIBLE:View.GONE);
    }

    /**
     * 刷新本Activity上所见的相关群信息（从数据源刷新到页面上）：包括群成员数、群昵称等。
     * 因为群内相关信息都可能发生了变化，这时本Activity
     * 上所见的相关群信息也须同时进行刷新，不然就可能会见到本变化前的旧信息。
     */
    private void refreshDatas() {
        // 按角色刷新按钮区域的显示状态
        refreshButtonsVisible();

        // 立即刷新ui上显示的群信息
        refreshToView(this.groupInfoForInit);
    }

    /**
     * 处理从查看群成员、邀请、转让群等界面以及头像变更返回的结果。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set by the 1008, 1009 and 1010 branches when they change groupInfoForInit. refreshDatas
        // runs only once, after the switch.
        boolean needToRefresh = false;// 是否需要刷新本页面上显示的群信息
        switch(requestCode) {
            case 1008:
            case 1009: {
                if (resultCode == Activity.RESULT_OK) {
                    // The extra is read only when the result is RESULT_OK. The count is stored
                    // exactly as the member screen sent it, as a string.
                    String mcount = data.getStringExtra("__currentGroupMemberCount__");
                    this.groupInfoForInit.setG_member_count(mcount);
                    needToRefresh = true;
                }
                break;
            }
            case 1010: {
                if (resultCode == Activity.RESULT_OK) {
                    // 从页面中获取群信息
                    GroupEntity groupInfo = (GroupEntity) data.getSerializableExtra("__updatedGroupInfo__");
                    // When the extra is missing, the current entity is kept and nothing is
                    // redrawn.
                    if (groupInfo != null) {
                        // Replacing the whole entity brings in the new owner uid. refreshDatas
                        // then calls refreshButtonsVisible, which hides the owner actions from the
                        // former owner.
                        this.groupInfoForInit = groupInfo;
                        needToRefresh = true;
                    }
                }
                break;
            }
            // Any other request code belongs to the avatar change flow and is passed to
            // profilePhotoWrapper unchanged.
            default: {
                // 调用头像变更张罗者的“父页面返回回调事件”处理方法
                profilePhotoWrapper.onParantActivityResult(requestCode, resultCode, data);
                break;
            }
        }

        // 根据标识，进行本页面上显示的群信息数据刷新
        if(needToRefresh)
            refreshDatas();
    }

    /**
     * 修改当前群的名称。
     */
    private void doChangeGroupName() {
        // Only the owner may rename the group. Anyone else gets a warning toast and no dialog.
        if(!GroupsProvider.isGroupOwner(this.groupInfoForInit.getG_owner_user_uid())) {
            WidgetUtils.showToast(this, getString(R.string.name_permission_denied), WidgetUtils.ToastType.WARN);
            return;
        }

        LayoutInflater inflater = this.getLayoutInflater();
        View addView = inflater.inflate(R.layout.groupchat_groupinfo_edit_gname, (ViewGroup) this.findViewById(R.id.groupchat_groupinfo_edit_gname_LL));
        final EditText viewGroupName = (EditText) addView.findViewById(R.id.groupchat_groupinfo_edit_gnameView);
        // 显示旧数据到输入框中
        viewGroupName.setText(this.groupInfoForInit.getG_name());

        new AlertDialog.Builder(this).setTitle(getString(R.string.team_name))
                .setView(addView)// 设置要显示的View
                .setPositiveButton($$(R.string.general_save), (di, i) -> {
                    //对群名称做非空判断
                    if (!CommonUtils.isStringEmpty(viewGroupName.getText().toString())) {
                        // 当有新数据需要提交修改时
                        if(!this.groupInfoForInit.getG_name().equals(viewGroupName.getText().toString().trim())) {
                            // The input is compared trimmed but sent untrimmed. For example, with
                            // the current name "Team", typing " Team " sends nothing. The
                            // arguments are the operation, new name, group id, user uid and
                            // in-group nickname, which doInBackground reads as o[1] to o[4].
                            new BaseDataEditAsyncTask().execute(IS_CHANGE_GROUP_NAME, viewGroupName.getText().toString(),this.groupInfoForInit.getG_id(), lu().getUser_uid(), GroupsProvider.getMyNickNameInGroupEx(this, groupInfoForInit.getG_id()));
                        }
                    }
                    else {
                        // An empty name keeps the old one, and the only feedback is this long
                        // toast.
                        Toast.makeText(GroupInfoActivity.this, "群名称不能为空!", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton($$(R.string.general_cancel), null).show();
    }

    /**
     * 修改我在本群的昵称。
     */
    private void doChangeMyNickname() {
        LayoutInflater inflater = this.getLayoutInflater();
        View addView = inflater.inflate(R.layout.groupchat_groupinfo_edit_nickname_in_group, (ViewGroup) this.findViewById(R.id.groupchat_groupinfo_edit_nickname_in_group_LL));
        final EditText viewNickName = (EditText) addView.findViewById(R.id.groupchat_groupinfo_edit_nickname_in_groupView);

        viewNickName.setText(groupInfoForInit.getNickname_ingroup());
        new AlertDialog.Builder(this).setTitle(getString(R.string.my_team_nickname))
                .setView(addView)// 设置要显示的View
                .setPositiveButton($$(R.string.general_save), (di, i) -> {
                    // Nothing is submitted when no local user info is available.
                    RosterElementEntity u = imc().getLocalUserInfo();
                    if(u != null) {
                        // 当有新数据需要提交修改时（从未设置过的昵称为null，按空串比较）
                        if(!Objects.toString(this.groupInfoForInit.getNickname_ingroup(), "").equals(viewNickName.getText().toString().trim())) {
                            // Four arguments: operation, the new nickname as typed, group id and
                            // user uid. doInBackground casts o[1] to o[3] in exactly this order.
                            new BaseDataEditAsyncTask().execute(IS_CHANGE_MY_NICKNAME_IN_GROUP,
                                    viewNickName.getText().toString(), this.groupInfoForInit.getG_id(), u.getUser_uid());
                        }
                    }
                })
                .setNegativeButton($$(R.string.general_cancel), null).show();
    }

    private void doEditGroupNotice() {
        // A non-owner is turned away only when there is no notice yet. If a notice exists, a
        // non-owner can still open it read-only.
        if(!GroupsProvider.isGroupOwner(this.groupInfoForInit.getG_owner_user_uid()) && CommonUtils.isStringEmpty(this.groupInfoForInit.getG_notice())) {
            WidgetUtils.showToast(this, getString(R.string.notify_permission_denied), WidgetUtils.ToastType.WARN);
            return;
        }

        LayoutInflater inflater = this.getLayoutInflater();
        View addView = inflater.inflate(R.layout.groupchat_groupinfo_edit_notice,
                (ViewGroup) this.findViewById(R.id.groupchat_groupinfo_edit_notice_LL));
        // 用来显示最后更新信息（如果有）
        ViewGroup updateUserInfoLL = (ViewGroup)addView.findViewById(R.id.groupchat_groupinfo_edit_notice_updateUserInfo_LL);
        ImageView  lastEditAvatarView = (ImageView) addView.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditAvatarView);
        TextView lastEditNameView = (TextView) addView.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditNameView);
        TextView lastEditTimeView = (TextView) addView.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditTimeView);
        final EditText editNoticeView = (EditText) addView.findViewById(R.id.groupchat_groupinfo_edit_noticeView);
        // 是否是群主身份
        boolean iGroupOwner = GroupsProvider.isGroupOwner(this.groupInfoForInit.getG_owner_user_uid());

        // 显示最后更新者信息
        if(CommonUtils.isStringEmpty(this.groupInfoForInit.getG_notice_updateuid())) {
            // With no last-updater uid recorded, the "last edited by" row is hidden.
            updateUserInfoLL.setVisibility(View.GONE);
        }
        else {
            // The last editor is looked up in the friends list. When they are not a friend, a null
            // avatar file name is passed along with their uid.
            RosterElementEntity lastEditorInfo = imc().getFriendsListProvider().getFriendInfoByUid2(this.groupInfoForInit.getG_notice_updateuid());
            ImageCacheLoader.loadAvatarImgWithGlide(self(),
                    this.groupInfoForInit.getG_notice_updateuid(),
                    lastEditorInfo==null?null:lastEditorInfo.getUserAvatarFileName(),
                    lastEditAvatarView,
                    25,
                    R.drawable.default_avatar_yuan_50_3x, false, false);

            // The editor's name and time come straight from the entity. onPostExecuteImpl fills
            // these fields after a successful notice edit.
            lastEditNameView.setText(this.groupInfoForInit.getG_notice_updatenick());
            lastEditTimeView.setText(this.groupInfoForInit.getG_notice_updatetime());
        }

        // 只有群主身份才可编辑公告
        editNoticeView.setEnabled(iGroupOwner);
        // 显示旧数据到输入框中
        editNoticeView.setText(this.groupInfoForInit.getG_notice());

        // Only the owner's dialog has a save button. The non-owner dialog below shows the same
        // view with editing disabled.
        if(iGroupOwner) {
            new AlertDialog.Builder(self()).setTitle(getString(R.string.team_notice))
                    .setView(addView)// 设置要显示的View
                    .setPositiveButton($$(R.string.general_save), (dialog, which) -> {
                        if(lu() != null) {
                            // 当有新数据需要提交修改时（从未设置过的公告为null，按空串比较）
                            if (!Objects.toString(this.groupInfoForInit.getG_notice(), "").equals(editNoticeView.getText().toString().trim())) {
                                // The argument order here is operation, text, user uid, group id,
                                // which differs from the rename task. doInBackground passes o[1]
                                // to o[3] to submitGroupNoticeModifiyToServer by position, so this
                                // order must match that call.
                                new BaseDataEditAsyncTask().execute(IS_CHANGE_GROUP_NOTICE,
                                        editNoticeView.getText().toString(), lu().getUser_uid(), this.groupInfoForInit.getG_id());
                            }
                        }
                    })
                    .setNegativeButton($$(R.string.general_cancel), null).show();
        }
        // 普通成员身份仅可以查看但不能编辑群公告
        else {
            new AlertDialog.Builder(self()).setTitle(getString(R.string.team_notice))
                    .setView(addView)// 设置要显示的View
                    .setPositiveButton(null, null)
                    .setNegativeButton($$(R.string.general_cancel), null).show();
        }
    }

    private void doExitGroup() {
        new AlertDialog.Builder(self())
                .setTitle($$(R.string.general_prompt))
                .setMessage(getString(R.string.main_alarms_list_view_delete_item_hint))
                .setPositiveButton($$(R.string.general_ok), (dialog, which) -> {
                            // Ownership is checked again when the user confirms. The task receives
                            // only the operation, because doInBackground builds the quit request
                            // from fields rather than from its arguments.
                            if(!localUserIsGroupOwner())
                                new BaseDataEditAsyncTask().execute(OPR_QUIT_GROUP);
                            else
                                WidgetUtils.showToast(self(), "您是本群群主，请使用\"解散本群\"!", WidgetUtils.ToastType.WARN);
                        }
                ).setNegativeButton($$(R.string.general_cancel), null).show();
    }

    private void doDismissGroup() {
        // Non-owners are stopped before any dialog appears.
        if(!localUserIsGroupOwner()) {
            WidgetUtils.showToast(self(), "只有群主才能解散群!", WidgetUtils.ToastType.WARN);
            return;
        }

        // When the logged-in user is unavailable, nothing happens and no message is shown.
        if(lu() != null) {
            new AlertDialog.Builder(self()).setTitle($$(R.string.general_prompt))
                    .setMessage(getString(R.string.main_alarms_list_view_delete_item_hint))
                    .setPositiveButton($$(R.string.general_ok), (di, i) -> {
                                // The arguments are operation, owner uid, the owner's displayed
                                // in-group nickname and group id, read as o[1] to o[3].
                                // doInBackground checks ownership once more before it submits.
                                new BaseDataEditAsyncTask().execute(OPR_DISMISS_GROUP, lu().getUser_uid(),
                                        GroupsProvider.getMyNickNameInGroup(self(), groupInfoForInit.getNickname_ingroup()),this.groupInfoForInit.getG_id());
                            }
                    ).setNegativeButton($$(R.string.general_cancel), null).show();
        }
    }

    @Override
    protected DataFromServer queryData(String... params) {
        // Automatic loading is switched off in initViews, and the group data arrives through the
        // Intent, so this loader returns no data.
        return null;
    }

    /**
     * 群信息数据编辑异步提交类。
     * <p>
     * 用于群名称、群内昵称、群公告的修改以及退群、解散群的数据提交和回调处理。
     * 本异步任务的入参有多个，其中第1个参数为：
     * intType[IS_CHANGE_GROUP_NAME|IS_CHANGE_MY_NICKNAME_IN_GROUP
     * |IS_CHANGE_GROUP_NOTICE|OPR_QUIT_GROUP|OPR_DISMISS_GROUP]。
     */
    protected class BaseDataEditAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer> {
        /**
         * 本次提交操作（用于onPostExecute()方法中识别回调目的时，真正用得上的参数是第一个元素）。
         *
         * @see BaseDataEditAsyncTask#onPostExecuteImpl(Object)
         * @see #IS_CHANGE_GROUP_NAME
         * @see #IS_CHANGE_MY_NICKNAME_IN_GROUP
         * @see #IS_CHANGE_GROUP_NOTICE
         * @see #OPR_QUIT_GROUP
         * @see #OPR_DISMISS_GROUP
         */
        private int sysActionConst = IS_CHANGE_GROUP_NAME;
        /**
         * 提交该此异步任务时的参与参数（可能多个，具体根据intType参数而定）。
         * 目前用于onPostExecute()方法中更新页面显示时使用。
         */
        private Object params[] = null;

        /** 当前用户本身的信息 */
        private RosterElementEntity localUser = null;

        /**
         * The progress text is shown while the task runs. The local user is captured once, when
         * the task is constructed, and used later for quitting and for the notice-updater fields.
         */
        public BaseDataEditAsyncTask() {
            super(GroupInfoActivity.this, GroupInfoActivity.this.$$(R.string.general_submitting));
            this.localUser = imc().getLocalUserInfo();
        }

        @Override
        protected DataFromServer doInBackground(Object... o) {
            // Every argument is kept so onPostExecuteImpl can reuse params[1] (the new name,
            // nickname or notice) after a success.
            this.params = o;
            // Element 0 must be an Integer holding one of the five operation constants, otherwise
            // the cast fails.
            this.sysActionConst = (Integer)(o[0]);

            switch(this.sysActionConst) {
                // 群名称重命名情况
                case IS_CHANGE_GROUP_NAME: {
                    return HttpRestHelper.submitGroupNameModifiyToServer((String)o[1],(String)o[2],(String)o[3],(String)o[4]);
                }
                // 群内昵称情况
                case IS_CHANGE_MY_NICKNAME_IN_GROUP: {
                    return HttpRestHelper.submitGroupNickNameModifiyToServer((String)o[1],(String)o[2],(String)o[3]);
                }
                // 群公告修改情况
                case IS_CHANGE_GROUP_NOTICE: {
                    return HttpRestHelper.submitGroupNoticeModifiyToServer((String)o[1],(String)o[2],(String)o[3]);
                }
                // 群成员自己退群的情况
                case OPR_QUIT_GROUP: {
                    // 群成员退群时的向服务端提交处理
                    if(localUser != null) {
                        // 保证本地用户身份不是群主（理论上逻辑层不会走到这一步）
                        if(!localUserIsGroupOwner()) {
                            // The quit request carries one row of group id, user uid and in-group
                            // nickname. The same uid, nickname and group id are also sent as
                            // separate arguments.
                            ArrayList<ArrayList> list = new ArrayList<ArrayList>();
                            ArrayList member = new ArrayList();
                            member.add(groupInfoForInit.getG_id());// 群id
                            member.add(localUser.getUser_uid());// 用户id
                            member.add(GroupsProvider.getMyNickNameInGroupEx(this.context, groupInfoForInit.getG_id()));// 用户昵称
                            list.add(member);
                            return HttpRestHelper.submitDeleteOrQuitGroupToServer(localUser.getUser_uid(), GroupsProvider.getMyNickNameInGroupEx(this.context, groupInfoForInit.getG_id()), groupInfoForInit.getG_id(), list);
                        }
                    }
                    // Reached when there is no local user or the user is the owner. It falls
                    // through to the unsuccessful result below.
                    break;
                }
                // 解散本群的情况
                case OPR_DISMISS_GROUP: {
                    // 解散群时的向服务端提交处理
                    if(localUserIsGroupOwner()) // 确保只有群主才可以解散群
                        return HttpRestHelper.submitDismissGroupToServer((String)o[1]/*owner_uid*/,(String)o[2]/*owner_nickname_ingroup*/,(String)o[3]/*gid*/);
                    break;
                }
            }

            // Any path that returns no server call, including an unknown operation, ends here with
            // a DataFromServer marked unsuccessful.
            DataFromServer dfs = new DataFromServer();
            dfs.setSuccess(false);
            return dfs;
        }

        @Override
        protected void onPostExecuteImpl(Object result) {
            // Success is detected only by the exact string "1". Any other value, null included,
            // takes the failure branch.
            String resultStr = (String)result;

            final String noticeStrConfirm = $$(R.string.general_update_successfully); // "修改成功!"
            final String noticeStrFaild = $$(R.string.general_faild);// "操作失败!"
            // 显示结果信息
            String toastMsg =  "1".equals(resultStr)?noticeStrConfirm:noticeStrFaild;

            // * 目前把返回结果约定为：
            // * （1）1表示成功，
            // * （2）2表示群主信息不正确
            if("1".equals(resultStr)) {
                switch(this.sysActionConst) {
                    // 群名称修改的成功情况
                    case IS_CHANGE_GROUP_NAME: {
                        // The name stored locally is params[1] as typed, untrimmed, the same text
                        // that was sent to the server.
                        groupInfoForInit.setG_name((String)this.params[1]/*gname*/);
                        // 发出一条系统通知给本地用户
                        GChatDataHelper.addSystemInfo_groupNameChangedForLocalUser(GroupInfoActivity.this
                                , groupInfoForInit.getG_id()/*gid*/, groupInfoForInit.getG_name()/*toGName*/);
                        break;
                    }
                    // 群成员昵称修改的成功情况
                    case IS_CHANGE_MY_NICKNAME_IN_GROUP: {
                        groupInfoForInit.setNickname_ingroup((String)this.params[1]/*aliasName*/);
                        break;
                    }
                    // 群公告修改的成功情况
                    case IS_CHANGE_GROUP_NOTICE: {
                        groupInfoForInit.setG_notice((String)this.params[1]/*gnotice*/);
                        // The notice is marked as last edited by the local user, with their
                        // in-group nickname and the current time in the pattern yyyy-MM-dd HH:mm.
                        groupInfoForInit.setG_notice_updateuid(localUser.getUser_uid());
                        groupInfoForInit.setG_notice_updatenick(GroupsProvider.getMyNickNameInGroupEx(this.context, groupInfoForInit.getG_id()));
                        groupInfoForInit.setG_notice_updatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
                        break;
                    }
                    // 群成员退群成功、群解散成功
                    case OPR_QUIT_GROUP:
                    case OPR_DISMISS_GROUP: {
                        // For quitting or dismissing, the group's alarm records are removed and
                        // the group's cache entry is removed by its index.
                        IMClientManager imClientManager = imc();
                        // 删除与本群相关的提醒记录
                        imClientManager.getAlarmsProvider().removeGroupChatMessageAlarm(groupInfoForInit.getG_id());
                        // 删除本地群信息缓存中的对应数据
                        imClientManager.getGroupsProvider().remove(imClientManager.getGroupsProvider().getIndex(groupInfoForInit.getG_id()), true);
                        break;
                    }
                }

                // 更新本地群信息缓存并刷新本界面
                imc().getGroupsProvider().updateGroup(groupInfoForInit);
                // Redraws the role-dependent buttons and every field, so the screen matches the
                // updated entity before any finish or broadcast below.
                refreshDatas();

                // 解散群或自行退群后设置返回结果并关闭本界面
                if(sysActionConst == OPR_DISMISS_GROUP) {
                    toastMsg = getString(R.string.releaseTeam);
                    // The caller receives 2001 for a dismiss and 2002 for a quit, so it can tell
                    // the two apart before this screen closes.
                    setResult(2001);
                    activityFinish();
                }
                else if(sysActionConst == OPR_QUIT_GROUP) {
                    toastMsg = getString(R.string.exitTeam);
                    setResult(2002);
                    activityFinish();
                }
                // 群公告修改成功后把公告作为群消息发出
                else if(this.sysActionConst == IS_CHANGE_GROUP_NOTICE) {
                    // A non-blank new notice is sent to the group as a text message, prefixed with
                    // the bracketed notice title and truncated by truncString to 450. The activity
                    // closes from the send callback, and toastMsg is cleared so no toast appears.
                    // A blank notice sends nothing and keeps the screen open.
                    String notice = (String)this.params[1];
                    // 发出一条群消息给本群中的所有在线用户（由服务端转发）
                    if(!CommonUtils.isStringEmpty(notice, true)) {
                        GMessageHelper.sendPlainTextMessageAsync(GroupInfoActivity.this
                                , groupInfoForInit.getG_id()
                                , "【"+getString(R.string.team_notice)+"】"+ CommonUtils.truncString(notice, 450)
                                ,(observable, arg)->{
                                    activityFinish();
                                });
                        toastMsg = null;
                    }
                }
            }
            // 本次操作失败
            else {
                // On failure only two cases replace the generic message, both when the result is
                // "2": notice edits and dismissals. Every other failure keeps the generic text.
                switch(this.sysActionConst) {
                    // 群公告修改的错误情况都统一在这里输出，避免显示的信息粒度太小
                    case IS_CHANGE_GROUP_NOTICE: {
                        if("2".equals(resultStr))
                            toastMsg = "您已不是群主，本次修改失败！";//"2表示群主信息不正确"
                        break;
                    }
                    case OPR_DISMISS_GROUP: {
                        if("2".equals(resultStr))
                            toastMsg = "您已不是群主，本次解散群失败！";//"2表示群主信息不正确"
                        break;
                    }
                }
            }

            // The toast is skipped only when toastMsg is null, which happens after the notice
            // broadcast. Its style is OK only for the result "1".
            if(toastMsg != null)
                WidgetUtils.showToast(GroupInfoActivity.this, toastMsg, "1".equals(resultStr)?WidgetUtils.ToastType.OK:WidgetUtils.ToastType.WARN);
        }

        /**
         * Lets the send callback and the quit/dismiss path close the outer activity from inside
         * the task.
         */
        private void activityFinish() {
            GroupInfoActivity.this.finish();
        }
    }
}
