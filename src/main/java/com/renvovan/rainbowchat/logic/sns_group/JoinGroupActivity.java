/*
 * Joins a group from a shared code whose payload is a gid and the sharer's uid joined by the last
 * underscore. After parsing, it shows the group icon and checks the local groups cache. A known
 * group gets an open-chat button and cached details. An unknown one re-enables load-on-create, so
 * queryData fetches group info through JoinGroupViewModel. The sharer is resolved as the local
 * user, a friend or a server lookup. The button either opens the existing chat or submits a join,
 * and a "1" reply caches the group, records a system message and opens the chat.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadableActivity2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.normerex.network.bean.GroupEntity;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.sns_group.viewmodel.JoinGroupViewModel;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

public class JoinGroupActivity extends DataLoadableActivity2 {
    private static final String TAG = JoinGroupActivity.class.getSimpleName();
    //-UI相关
    private ImageView viewIcon = null;
    private TextView viewName = null;
    private TextView viewDesc = null;
    //-加群按钮
    private Button btnOk = null;

    //-群id
    private String gid = null;
    /**
     * Text after the last underscore of the scanned payload; used to resolve sharedByUser and sent
     * with the join request.
     */
    private String sharedByUid = null;
    //-对应群id的详细信息
    private GroupEntity groupInfo = null;
    //-二维码分享者信息
    private RosterElementEntity sharedByUser = null;
    /**
     * Created in onCreateAfter; initDatas and the button handler both depend on it.
     */
    private JoinGroupViewModel viewModel;

    @Override
    protected void onCreateAfter() {
        viewModel = new ViewModelProvider(this).get(JoinGroupViewModel.class);
    }

    @Override
    protected void initDataFromIntent() {
        //-从Intent中解析出数据
        ArrayList dataList = IntentFactory.parseJoinGroupIntent(getIntent());
        String tmp = (String) dataList.get(0);
        if (tmp != null) {
            try {// 群id格式应该是：gid_user_uid
                // Splits at the last underscore, so a gid may itself contain underscores:
                // "g_12_u9" gives gid "g_12" and sharedByUid "u9". With no underscore, lastIndexOf
                // returns -1 and substring(0, -1) throws, which is caught and logged, leaving both
                // fields unset.
                this.gid = tmp.substring(0, tmp.lastIndexOf("_"));
                this.sharedByUid = tmp.substring(tmp.lastIndexOf("_") + 1);

                Log.v(TAG, "initDataFromIntent中：gid=" + this.gid + ", sharedByUid=" + this.sharedByUid);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        this.customeTitleBarResId = R.id.groupchat_join_group_title_bar;

        this.setContentView(R.layout.groupchat_join_group_activity);
        this.viewIcon = findViewById(R.id.groupchat_join_group_imageView);
        this.viewName = findViewById(R.id.groupchat_join_group_nameView);
        this.viewDesc = findViewById(R.id.groupchat_join_group_descView);
        this.btnOk = findViewById(R.id.groupchat_join_group_okBtn);
        this.setTitle($$(R.string.join_group_activity_title));

        // Turned off first so that only initDatas can turn it back on, which it does only for a
        // group missing from the local cache.
        setLoadDataOnCreate(false); //-注意，必须放在initDatas之前

        // 失败就告之并关闭界面
        if (CommonUtils.isStringEmpty(this.gid, true) || CommonUtils.isStringEmpty(this.sharedByUid, true)) {
            Log.w(TAG, "无效的群id=" + this.gid + "和sharedByUid" + this.sharedByUid + "！");

            String message = $$(R.string.join_group_activity_invalid_qrcode);
            promtAndFinish(message);
        } else {
            initDatas();
        }
    }

    /**
     * 数据填充布局.
     */
    protected void initDatas() {
        this.loadGroupIcon();
        GroupsProvider gp = MyApplication.getInstance2().getIMClientManager().getGroupsProvider();
        GroupEntity g = gp.getGroupInfoByGid(this.gid);
        // A cached group is shown from the cache with the button styled for opening the chat;
        // otherwise the button is styled for joining and the group info still has to be loaded.
        if (g != null) {
            this.btnOk.setText($$(R.string.join_group_activity_btn_text1));
            this.btnOk.setBackgroundResource(R.drawable.common_btn_lightgray_weixin_2019);
            this.btnOk.setTextColor(getResources().getColor(R.color.common_list_light_red_for_text));

            resreshDatas(g);
        } else {
            this.btnOk.setText($$(R.string.join_group_activity_btn_text2));
            this.btnOk.setBackgroundResource(R.drawable.common_btn_lightred_2019);
            this.btnOk.setTextColor(getResources().getColor(R.color.white));

            setLoadDataOnCreate(true);
        }

        //---------------------------------------------------------------------------------------
        if (this.sharedByUid != null && this.sharedByUid.equals(lu().getUser_uid())) {
            this.sharedByUser = lu();
            Log.v(TAG, "2维码分享者正是本地用户自已：sharedByUid=" + this.sharedByUid);
        } else if (MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().isUserInRoster2(this.sharedByUid)) {
            this.sharedByUser = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(this.sharedByUid);

            Log.v(TAG, "2维码分享者是好友：sharedByUid=" + this.sharedByUid + "，sharedByUser=" + this.sharedByUser);
        } else {
            Log.v(TAG, "2维码分享者是陌生人，马上开始从网络加载......");

            viewModel.loadSharedByUserInfo(this.sharedByUid);
        }

        // Observers are registered after loadSharedByUserInfo is called; LiveData delivers its
        // latest value to a newly active observer, so an earlier reply is not lost.
        viewModel.getGroupInfoLiveData().observe(this, dataFromServer -> queryDataAfter(dataFromServer));
        viewModel.getSharedByUserInfoLiveData().observe(this, dataFromServer -> processLoadedSharedByUserInfo(dataFromServer));
        viewModel.getJoinGroupSubmitLiveData().observe(this, dataFromServer -> processJoinGroupResult(dataFromServer));
    }

    @Override
    protected void initListeners() {
        this.btnOk.setOnClickListener(v -> {
            GroupsProvider gp = MyApplication.getInstance2().getIMClientManager().getGroupsProvider();
            GroupEntity g = gp.getGroupInfoByGid(JoinGroupActivity.this.gid);
            // The cache is checked again at click time, so a group that was joined in the meantime
            // opens its chat instead of sending another join.
            if (g != null) {
                startActivity(IntentFactory.createGroupChatIntent(self(), g.getG_id(), g.getG_name()));
                finish();
            } else {
                showProgress($$(R.string.join_group_activity_join_loading));
                // Sends the sharer's nickname when known, and otherwise the uid, for example while
                // the server lookup has not yet returned.
                JoinGroupActivity.this.viewModel.submitJoinGroup(JoinGroupActivity.this.gid, JoinGroupActivity.this.sharedByUid, JoinGroupActivity.this.sharedByUser == null ? JoinGroupActivity.this.sharedByUid : JoinGroupActivity.this.sharedByUser.getNickname());
            }
        });
    }

    /**
     * Failures only log; sharedByUser then stays null, and the join uses the uid as the sharer's
     * name.
     */
    private void processLoadedSharedByUserInfo(DataFromServer dataFromServer) {
        if (dataFromServer != null) {
            if (dataFromServer.isSuccess()) {
                // * 返回的{@link DataFromServer#getReturnValue()}值格式是json格式的朋友信息，
                // * 对应于：{@link RosterElementEntity}.
                Object o = dataFromServer.getReturnValue();
                if (o != null) {
                    this.sharedByUser = HttpRestHelper.parseGetFriendInfoFromServer((String) o);
                } else
                    Log.w(TAG, "processLoadedSharedByUserInfo中jsonOfResult=null!");
            } else {
                Log.w(TAG, "processLoadedSharedByUserInfo中无法解析result内容，因为dataFromServer=" + dataFromServer + "， dataFromServer.isSuccess()?" + dataFromServer.isSuccess());
            }
        } else {
            Log.w(TAG, "processLoadedSharedByUserInfo中无法解析result内容，因为dataFromServer=null");
        }
    }

    private void processJoinGroupResult(DataFromServer dataFromServer) {
        // Hidden first so the progress indicator goes away on every outcome, including a null
        // result.
        hideProgress();

        if (dataFromServer != null && checkResultValid(dataFromServer)) {
            System.out.println("--成功");
            // 返回值为"1"表示加群成功
            Object o = dataFromServer.getReturnValue();

            boolean joinSucess = "1".equals((String) o);

            // Success also needs groupInfo, which only refreshToView sets, so a "1" reply that
            // arrives before the group info has loaded is reported as a failure.
            if (joinSucess && this.groupInfo != null) {
                // Puts the joined group in the local cache so that later cache checks for this gid
                // find it.
                MyApplication.getInstance2().getIMClientManager().getGroupsProvider().putGroup(this.groupInfo);

                GroupMemberActivity.updateCurrentGroupMemberGroupAfterSubmit(self(), this.gid, 1);

                GChatDataHelper.addSystemInfo_scanQrcodeJoinGroupSucess(self()
                        , this.sharedByUser == null ? null : this.sharedByUser.getNickname()
                        , this.gid
                        , this.groupInfo.getG_name()
                        , CommonUtils.getIntValue(this.groupInfo.getG_member_count()));

                MyApplication.getInstance2().getIMClientManager().getGroupsProvider().refreshGroupImageUpdateTimestamp(this.groupInfo);

                WidgetUtils.showToast(this, $$(R.string.join_group_activity_join_sucess), WidgetUtils.ToastType.OK);

                startActivity(IntentFactory.createGroupChatIntent(self(), this.gid, this.groupInfo.getG_name()));
                finish();
            } else {
                Log.w(TAG, "扫码加群失败，原因是：joinSucess=" + joinSucess + "， groupInfo=" + this.groupInfo);
                WidgetUtils.showToast(this, R.string.join_group_activity_join_fail, WidgetUtils.ToastType.WARN);
            }
        }
    }

    /**
     * 刷新界面显示
     */
    private void resreshDatas(GroupEntity g) {
        if (g != null) {
            this.viewName.setText(g.getG_name());
            this.viewDesc.setText(ToolKits.i18n(self(), R.string.join_group_activity_group_member_count, g.getG_member_count()));
        }
    }

    public void loadGroupIcon() {
        ImageCacheLoader.loadGroupImgWithGlide(Glide.with(this), this.gid, this.viewIcon,
                7, false, R.drawable.groupchat_groups_icon_default_r21px);
    }

    /**
     * 刷新群信息.
     */
    @Override
    protected void queryData(boolean userPullRefresh, String refreshBaseLine) {
        super.queryData(userPullRefresh, refreshBaseLine);
        // The reply comes back through getGroupInfoLiveData, whose observer hands it to
        // queryDataAfter.
        viewModel.loadGroupInfo(this.gid);
    }

    @Override
    protected void refreshToView(String jsonOfResult) {
        // A null reply, or one that does not parse into a group, is treated as a missing group: an
        // error dialog is shown and the screen closes.
        if (jsonOfResult != null) {
            GroupEntity g = HttpRestHelper.parseGetGroupInfoFromServer(jsonOfResult);
            if (g != null) {
                this.groupInfo = g;
                this.resreshDatas(g);
                return;
            }
        }

        String message = $$(R.string.join_group_activity_group_not_exists);
        promtAndFinish(message);
    }

    private void promtAndFinish(String message) {
        // Not cancelable, so the OK button, which finishes the activity, is the only way out.
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.general_error))
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.general_ok), (dialog, which) -> self().finish())
                .setCancelable(false).show();
    }
}
