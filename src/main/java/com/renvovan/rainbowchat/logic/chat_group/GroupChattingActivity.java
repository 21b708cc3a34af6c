/*
 * Shows one group chat, or the world channel, as a message list with sending of text, voice,
 * images, files, short videos, contact cards, locations, red packets and saved collect items. The
 * groups message provider owns this group's message collection, and an observer on it rebuilds a
 * second, filtered list after every change. The inner adapter reads only that filtered list. Each
 * resume loads the member list for the @ mention dialog, marks the group as in front, clears its
 * alarm count and applies mute, nickname and notice settings from the cached group. Two server
 * group-info requests update that cache and run onResume again while the screen is resumed.
 * Observers and listeners registered during setup are removed again in onPause and onDestroy.
 */
package com.renvovan.rainbowchat.logic.chat_group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.ObserverMain;
import com.selsatec.android.ToolKits;
import com.selsatec.android.UriToFileHelper;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.normerex.LanUtil;
import com.normerex.ToastMessage;
import com.normerex.adapter.CollectAdapter;
import com.normerex.network.bean.GroupEntity;
import com.normerex.network.bean.GroupMemberEntity;
import com.normerex.network.response.CollectResponse;
import com.normerex.util.MediaFileUtil;
import com.normerex.view.NormalDialog;
import com.normerex.view.ReferDialog;
import com.teltaria.activity.wallet.SendPacketActivity;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupChattingMoreUIWrapperX;
import com.renvovan.rainbowchat.logic.chat_group.impl.ProhibitSpeechCheckerProvider;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GReSendHelper;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingListAdapter;
import com.renvovan.rainbowchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rainbowchat.logic.chat_root.impl.AbstractMoreUIWrapper;
import com.renvovan.rainbowchat.logic.chat_root.impl.UnreadMessageBallonWrapper;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.SendFileHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageWrapper;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.QueryGroupInfo;
import com.renvovan.rainbowchat.network.im.MsgType;
import com.renvovan.rainbowchat.network.im.Protocal;
import com.renvovan.rainbowchat.permission2.PermissionManager;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.SoftKeyboardStateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * 群聊（世界频道）聊天界面。
 * <p>
 * 群聊消息通过群聊对应的Helper类GMessageHelper来发送。
 */
public class GroupChattingActivity extends AbstractChattingActivity {

    /**
     * Both values come from the launch intent. When cached group info exists, onResume overwrites
     * the name with the group name plus its member count.
     */
    private String gidFromIntent = null;
    private String gnameFromIntent = null;
    /**
     * Set from the group menu in onResume. Nicknames appear only when this flag and the per-group
     * preference checked in isShowNickName are both true.
     */
    private boolean isShowUserNick = true;

    private TextView viewTitle;
    private Button btnBack = null;
    private ViewGroup layoutUserHint = null;
    private ViewGroup layoutSilence = null, layoutViewGroupInfo = null;
    private CheckBox btnSilence = null;
    private Button btnViewGroupInfo = null;
    private TextView tvNotify;
    private ImageView viewSilentIco;
    private ListView listView;
    private EditText txtMsg;
    private Button btnSendVoice;
    /**
     * Counts messages that arrive while the last row is off screen. Scrolling to the bottom resets
     * it, and tapping it jumps to the last row.
     */
    private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;
    private LinearLayout layoutChattingRoot = null;
    private LinearLayout llTab = null;
    private RecyclerView rvCollect = null;
    private SendImageWrapper menuWindowForSendPic = null;
    private SendVoiceDialog sendVoiceDialog = null;
    private FrameLayout layoutbottomContent = null;
    private TextView viewProhibit;
    private Button btnSend;
    private Button btnOpenFace;
    private FaceBoardView faceBoardView;
    private Button btnOpenPlusFunctions;
    /**
     * The plus-function panel. It is hidden when the face button is pressed, when the input is
     * tapped or gains focus, and on any touch of the list.
     */
    private AbstractMoreUIWrapper bbsMoreUIWrapper = null;

    private GroupChattingListAdapter listAdapter;

    /**
     * The provider's collection for this group, holding every message type. History loads and new
     * messages land here, and the screen observes it for changes.
     */
    private ArrayListObservable<Message> chattingDatas = null;
    /**
     * A copy of chattingDatas without system-info and revoke messages, rebuilt by getFilter after
     * each change. This is the only list the adapter displays.
     */
    private ArrayListObservable<Message> chattingfilterDatas = new ArrayListObservable<>();
    private ObserverMain chattingDatasObserver = null;

    // for file transfer
    private ObserverMain fileStatusChangedObserver = createFileStatusChangedObserver();

    /**
     * Binds the filtered list to the ListView. It guards row positions and sends media, resends
     * and history loads through the group-specific helpers and this screen's fields.
     */
    private class GroupChattingListAdapter extends AbstractChattingListAdapter {

        /**
         * 构造方法。
         *
         * @param context 此适配器服务的UI运行环境
         * @param lv      此适配器关联的ListView对象引用
         */
        public GroupChattingListAdapter(Activity context, ListView lv) {
            super(context, lv, null, false);
        }

        @Override
        public int getItemViewType(int position) {
            // A position outside the filtered list gets view type -1 and a null view, so it never
            // reaches the parent with a stale index. For example, position 5 in a list of 5
            // messages is out of range.
            return positionValid(position) ? super.getItemViewType(position) : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return positionValid(position) ? super.getView(position, convertView, parent) : null;
        }

        /**
         * The valid range is 0 to size minus 1. With an empty list the upper bound is -1, so every
         * position counts as invalid.
         */
        private boolean positionValid(int position) {
            return getChattingDatas() != null
                    && position >= 0
                    && position <= (getChattingDatas().getDataList().size() - 1);
        }

        @Override
        protected void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean localDatas, final String fileName, final String fp) {
            if (localDatas) {
                // Type 1 sends an image and type 2 a voice message. Other types and non-local data
                // send nothing.
                if (msgType == MsgType.TYPE_IMAGE) {
                    // 图片消息
                    GMessageHelper.sendImageMessageAsync(((Activity) context), gidFromIntent, fileName, fp, null);
                } else if (msgType == MsgType.TYPE_VOICE) {
                    // 语音消息
                    GMessageHelper.sendVoiceMessageAsync((Activity) context, gidFromIntent, fileName, fp, null);
                }
            }
        }

        @Override
        protected ArrayListObservable<Message> getChattingDatas() {
            // Returns the filtered list, so system-info and revoke records never show up as rows
            // even though they stay in the provider list.
            return chattingfilterDatas;
        }

        @Override
        protected void onScrollToBottom() {
            if (unreadMessageBallonWrapper != null)
                unreadMessageBallonWrapper.resetUnreadCount();
        }

        @Override
        protected void onScrollToTop() {
            // The row count is taken before loading so the number of rows added on top can be
            // worked out afterwards.
            int oldItemCount = chattingfilterDatas.getDataList().size();

            // History goes into the unfiltered provider list and is then filtered again. Only kept
            // messages change the count, so the offset matches the displayed rows. For example, 20
            // rows before and 35 after gives a selection of 15, which is the row that was at the
            // top.
            imc().getGroupsMessagesProvider().loadHistory(GroupChattingActivity.this, chattingDatas, gidFromIntent, null);
            chattingfilterDatas.putDataList(getFilter(), false);
            listAdapter.notifyDataSetChanged();

            int newItemsCount = chattingfilterDatas.getDataList().size() - oldItemCount;

            // 加载更多历史数据完成后，将当前第一个可见消息索引移动到之前的最顶部
            listView.setSelection(newItemsCount);
        }

        @Override
        protected void reSendImpl(Message ent) {
            GReSendHelper.reSend((Activity) context, ent, gidFromIntent);
        }

        @Override
        protected boolean isShowNickName() {
            // Both the group menu flag and the per-group preference must be true for nicknames to
            // show.
            return isShowUserNick && PreferencesToolkits.isGroupShowNick(context, gidFromIntent);
        }
    }

    private ReferDialog referDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set when the parent's creation
        // steps run.
        this.chatType = 2;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataFromIntent() {
        super.initDataFromIntent();

        // 从启动Actvity的Intent数据中取出关键数据项的值
        ArrayList<String> bbsInfo = IntentFactory.parseBBSChatIntent(getIntent());
        // The parsed list holds the group id at index 0 and the group name at index 1.
        this.gidFromIntent = bbsInfo.get(0);
        this.gnameFromIntent = bbsInfo.get(1);

        // 设置父类所用的聊天对象ID和名称
        this.toId = this.gidFromIntent;
        // The parent class reads toId and toName as the chat partner, so here they are the group
        // id and group name.
        this.toName = this.gnameFromIntent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the member list, the manager tags and the @ dialog are rebuilt
        // each time the screen comes back.
        new DataLoadingAsyncTask2<String, Integer, DataFromServer>(this, false) {
            @Override
            protected DataFromServer doInBackground(String... strings) {
                return HttpRestHelper.submitGetGroupMembersListFromServer(gidFromIntent);
            }

            @Override
            protected void onPostExecuteImpl(Object dataFromServerAsObject) {
                // Members whose is_manager value is non-zero go into a uid-to-value map. The
                // adapter uses this map as row tags.
                ArrayList<GroupMemberEntity> data = HttpRestHelper.parseGetGroupMembersListFromServer((String) dataFromServerAsObject);
                Map<String, Integer> m = new HashMap<>();
                for (GroupMemberEntity u : data) {
                    if (u.getIs_manager() != 0) {
                        m.put(u.getUser_uid(), u.getIs_manager());
                    }
                }
                // Removes the current user from the mention list. The loop breaks right after the
                // removal, so the for-each iterator is not advanced over a list that has changed.
                for (GroupMemberEntity u : data) {
                    if (u.getUser_uid().equals(MyApplication.user.getUser_uid())) {
                        data.remove(u);
                        break;
                    }
                }
                listAdapter.setMapTag(m);
                listAdapter.notifyDataSetChanged();
                // Only the group owner gets an extra first entry, built from the group id and the
                // "all" label string.
                if (GroupsProvider.isThisGroupOwner(gidFromIntent))
                    data.add(0, new GroupMemberEntity(gidFromIntent, getString(R.string.general_all), ""));
                // Each resume replaces the dialog. Until the first response arrives the field is
                // null, and typing @ opens nothing. A pick appends the chosen text plus a space,
                // moves the cursor to the end and shows the keyboard after 250 ms.
                referDialog = new ReferDialog(GroupChattingActivity.this, data, user -> {
                    txtMsg.setText(txtMsg.getText() + user + " ");
                    txtMsg.setSelection(txtMsg.getText().length());
                    new Handler().postDelayed(() -> LanUtil.show_keyboard_from(GroupChattingActivity.this, getInputView()), 250);
                    return null;
                });
            }
        }.execute();
        // The silent icon is visible exactly when the message tone for this group id is switched
        // off.
        viewSilentIco.setVisibility(PreferencesToolkits.isChatMsgToneOpen(this, gidFromIntent) ? View.GONE : View.VISIBLE);
        // Marks this group as the one in front. onPause sets it back to null.
        imc().setCurrentFrontGroupChattingGroupID(gidFromIntent);
        imc().getBigFileUploadManager().setFileStatusChangedObserver(fileStatusChangedObserver);
        // The world channel clears the BBS alarm data. Any other group resets the alarm entry for
        // this group id instead.
        if (isWorldChat()) {
            imc().getAlarmsProvider().getBBSAlarmData().resetFlagNum(true);
        } else {
            imc().getAlarmsProvider().resetFlagNum(9, gidFromIntent, 0, true);
            GroupEntity groupinfo = imc().getGroupsProvider().getGroupInfoByGid(this.gidFromIntent);
            if (groupinfo != null) {
                // The title combines the name and the member count. For example, name "Team" with
                // 12 members gives "Team(12)".
                this.gnameFromIntent = groupinfo.getG_name() + "(" + groupinfo.getG_member_count() + ")";
                refreshTitle();
                boolean enableSetting = true;
                // Input is locked only for a non-VIP, non-manager user who is muted or whose group
                // menu has silence on. For example, vip 0, manager 0, muted 0 and silence 1 locks
                // the input. A VIP or a manager is never locked here.
                if (MyApplication.user.is_vip() == 0 && groupinfo.getIs_manager() == 0 && (groupinfo.getIs_muted() == 1 || (groupinfo.getG_menus() != null && groupinfo.getG_menus().is_silence() == 1))) {
                    enableSetting = false;
                }
                if (!enableSetting) {
                    // When locked, the whole bottom bar is disabled, the hint shows the muted
                    // text, the bottom panel and face tab are hidden and the face button icon is
                    // reset.
                    LanUtil.setViewAndChildrenEnabled(findViewById(R.id.llBottom), false);
                    txtMsg.setHint(R.string.muted);
                    layoutbottomContent.setVisibility(View.GONE);
                    llTab.setVisibility(View.GONE);
                    btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
                } else {
                    LanUtil.setViewAndChildrenEnabled(findViewById(R.id.llBottom), true);
                    txtMsg.setHint(getString(R.string.chat_message_input_hint));
                }
                // When the group has no menu, the previous nickname and only-chat settings stay as
                // they were.
                if (groupinfo.getG_menus() != null) {
                    isShowUserNick = groupinfo.getG_menus().is_show_nickname() == 1;
                    listAdapter.setOnlyChat(groupinfo.getG_menus().getNo_add_friend() == 1);
                }
                listAdapter.notifyDataSetChanged();
                // A null or empty notice hides the notice bar. Any other value shows it.
                setNotify(groupinfo.getG_notice());
            }
        }
    }

    /**
     * Selecting the TextView starts a marquee if the layout enables one. The text is set before
     * the bar becomes visible.
     */
    void setNotify(final String notify_) {
        if (!LanUtil.isNullOrEmpty(notify_)) {
            tvNotify.setText(notify_);
            tvNotify.setSelected(true);
            tvNotify.setVisibility(View.VISIBLE);
        } else {
            tvNotify.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the in-front group, so this group is no longer treated as being on screen while
        // paused.
        imc().setCurrentFrontGroupChattingGroupID(null);
        // The upload observer is cleared on pause only for normal groups. For the world channel it
        // stays registered until onDestroy.
        if (!isWorldChat())
            imc().getBigFileUploadManager().setFileStatusChangedObserver(null);
        // 界面退出但没有关闭Activity时，录音对话框需要被隐藏
        if (sendVoiceDialog != null)
            sendVoiceDialog.hide();
    }

    @Override
    protected void onDestroy() {
        // 关闭录音对话框
        if (sendVoiceDialog != null)
            sendVoiceDialog.dismiss();

        // 释放聊天列表适配器占用的资源
        if (listAdapter != null)
            listAdapter.forParentDestraoy();

        // Removes this screen's observer from the provider's message collection before the
        // parent's destroy steps run.
        deInitToGroup(this.gidFromIntent);

        // 清空禁言智能检查器的观察者引用
        ProhibitSpeechCheckerProvider.getInstance().getChecker(this.gidFromIntent).setProhibitObserver(null);
        // The collect refresh listener holds this screen too. The world channel's upload observer,
        // kept over pauses, goes here unless a later screen has set its own.
        imc().getCollectDataProvider().setRefreshListener(null);
        if (imc().getBigFileUploadManager().getFileStatusChangedObserver() == fileStatusChangedObserver)
            imc().getBigFileUploadManager().setFileStatusChangedObserver(null);

        super.onDestroy();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        // The layout must be set before any findViewById below.
        setContentView(R.layout.groupchat_chatting_list_view);

        viewTitle = findViewById(R.id.multi_chatting_list_view_titileView);
        viewSilentIco = findViewById(R.id.multi_chatting_list_view_silentIconView);
        txtMsg = findViewById(R.id.multi_chatting_list_view_msgEdit);
        btnSendVoice = findViewById(R.id.multi_chatting_list_view_sendVoiceBtn);
        btnSend = findViewById(R.id.multi_chatting_list_view_sendBtn);
        btnOpenPlusFunctions = findViewById(R.id.multi_chatting_list_view_plusBtn);
        btnBack = findViewById(R.id.multi_chatting_list_view_backBtn);
        viewProhibit = findViewById(R.id.multi_chatting_list_view_prohibitText);
        tvNotify = findViewById(R.id.tvNotify);
        layoutUserHint = findViewById(R.id.multi_chatting_list_view_userHintForBBS);
        layoutSilence = findViewById(R.id.multi_chatting_list_view_silenceLayout);
        btnSilence = findViewById(R.id.multi_chatting_list_view_silenceBtn);
        layoutViewGroupInfo = findViewById(R.id.widget_title_viewGroupInfoLayout);
        btnViewGroupInfo = findViewById(R.id.widget_title_right_viewGroupInfoBtn);

        // The world channel shows the silence toggle and user hint and hides the group info entry.
        // Normal groups do the reverse and set the title from the intent name.
        if (isWorldChat()) {
            layoutSilence.setVisibility(View.VISIBLE);
            layoutViewGroupInfo.setVisibility(View.GONE);
            layoutUserHint.setVisibility(View.VISIBLE);
        } else {
            layoutSilence.setVisibility(View.GONE);
            layoutViewGroupInfo.setVisibility(View.VISIBLE);
            layoutUserHint.setVisibility(View.GONE);
            refreshTitle();
        }

        // 聊天视图列表
        listView = findViewById(R.id.multi_chatting_list_view_listView);
        // The adapter must exist before initToGroup binds data to it, and before any other
        // listener touches it.
        initListViewAndAdapter();

        layoutChattingRoot = findViewById(R.id.multi_chatting_list_view_rootLL);

        llTab = findViewById(R.id.llTab);
        rvCollect = findViewById(R.id.rvCollect);

        // Must be found before initChatFunctionsUI, which places the plus panel inside this frame.
        layoutbottomContent = findViewById(R.id.multi_chatting_list_view_bottomContentFL);

        // 选择照片、拍照功能
        menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, this.gidFromIntent, Const.CHAT_TYPE_GROUP$CHAT);
        // Builds the plus panel wrapper. The face button handler set up in initFaceUI calls hide
        // on it.
        initChatFunctionsUI();//扩展输入框布局
        initFaceUI();
        // Registers the countdown observer for this group's checker. onDestroy clears it again.
        initProhibitSpeechChecker();

        //功能初始化
        initToGroup();
        // Binds the collect grid and registers a refresh listener that onDestroy clears.
        initCollect();

        ImageView viewEmoji = findViewById(R.id.tabEmoji);
        ImageView viewCollect = findViewById(R.id.tabCollect);

        // The two tabs switch between the collect grid and the face board, and the selected tab
        // gets the highlighted background.
        viewCollect.setOnClickListener(e -> {
            viewEmoji.setBackground(null);
            viewCollect.setBackgroundResource(R.drawable.shape_f6);
            rvCollect.setVisibility(View.VISIBLE);
            faceBoardView.setVisibility(View.GONE);
        });
        viewEmoji.setOnClickListener(e -> {
            viewCollect.setBackground(null);
            viewEmoji.setBackgroundResource(R.drawable.shape_f6);
            faceBoardView.setVisibility(View.VISIBLE);
            rvCollect.setVisibility(View.GONE);
        });
        // Tapping the notice bar shows the full notice text in a dialog with one OK button.
        tvNotify.setOnClickListener(e ->
                new NormalDialog(this, getString(R.string.team_notice), tvNotify.getText().toString(), "", getString(R.string.general_ok), () -> null).show()
        );

        // Shows the face board's layout as soon as the views are ready.
        faceBoardView.showLayout();

        // 获取群聊信息
        new DataLoadingAsyncTask2<String, Integer, DataFromServer>(GroupChattingActivity.this) {
            @Override
            protected DataFromServer doInBackground(String... strings) {
                // Requests the group info for this group id and the current user id.
                return HttpRestHelper.submitGetGroupInfoToServer(gidFromIntent, MyApplication.user.getUser_uid());
            }

            @Override
            protected void onPostExecuteImpl(Object dataFromServerAsObject) {
                // A null or empty response leaves the cached group as it is. On success the cache
                // is updated and, while the screen is in front, onResume runs again, so the title,
                // mute state and notice are applied from the new data (else the next resume does).
                // This also repeats the member-list request.
                if (dataFromServerAsObject != null) {
                    String dataStr = (String) dataFromServerAsObject;
                    if (!LanUtil.isNullOrEmpty(dataStr)) {
                        GroupEntity groupInfo = HttpRestHelper.parseGetGroupInfoFromServer(dataStr);
                        MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().updateGroup(groupInfo);
                        // onResume is called directly only while the screen is resumed, so a
                        // paused screen does not mark its group as in front or register its upload
                        // observer.
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                            onResume();
                    }
                }
            }

            // A failed request changes nothing, and the cached group info stays as it was.
            @Override
            protected void onPostExecuteFailImpl(Object dataFromServerAsObject) {
            }
        }.execute();
    }

    @Override
    protected EditText getInputView() {
        // The parent reads the input box through this method, and the mention dialog uses it to
        // show the keyboard.
        return txtMsg;
    }

    @Override
    protected void initListeners() {
        // The voice dialog opens only after the record audio permission is granted. It is created
        // once and reused, hidden in onPause and dismissed in onDestroy.
        btnSendVoice.setOnClickListener(v -> PermissionManager.requestPermission_RECORD_AUDIO(GroupChattingActivity.this, (o, arg) -> {
            listAdapter.showLastItem();
            if (sendVoiceDialog == null) {
                sendVoiceDialog = new SendVoiceDialog(GroupChattingActivity.this, gidFromIntent, Const.CHAT_TYPE_GROUP$CHAT);
            }
            sendVoiceDialog.show();
        }, null));
        // “普通群聊信息”发送按钮
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is cleared only when the send result arrives. The prohibit checker
                // then counts the send toward its countdown.
                sendPlainTextMessage(new ObserverMain() {
                    @Override
                    public void updateInMain(Observable o, Object arg) {
                        txtMsg.setText("");
                        ProhibitSpeechCheckerProvider.getInstance().getChecker(gidFromIntent).updateForSend();
                    }
                });
            }
        });

        // “禁言倒计时”按钮
        viewProhibit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintForProhibit();
            }
        });

        // “返回”按钮
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupChattingActivity.this.finish();
            }
        });

        if (isWorldChat()) {
            // “开启静音”按钮
            btnSilence.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    // Checked means muted, stored as tone off. The same preference key is read
                    // below to set the initial state.
                    PreferencesToolkits.setChatMsgToneOpen(self(), false, "-1");
                    btnSilence.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_on);
                    btnSilence.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    WidgetUtils.showToast(GroupChattingActivity.this.self(), "世界频道静音模式已开启！", WidgetUtils.ToastType.OK);
                } else {
                    PreferencesToolkits.setChatMsgToneOpen(self(), true, "-1");
                    btnSilence.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_off);
                    btnSilence.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    WidgetUtils.showToast(GroupChattingActivity.this.self(), "世界频道静音模式已关闭！", WidgetUtils.ToastType.OK);
                }
            });
            // The listener is already attached, so a true value here runs it: the background and
            // gravity are updated and its toast is shown.
            btnSilence.setChecked(!PreferencesToolkits.isChatMsgToneOpen(GroupChattingActivity.this, "-1"));
        } else {
            // Both the info button and the title open the group info screen for this group.
            btnViewGroupInfo.setOnClickListener((V) -> QueryGroupInfo.gotoWatchGroupInfo(self(), gidFromIntent, null));
            viewTitle.setOnClickListener((V) -> QueryGroupInfo.gotoWatchGroupInfo(self(), gidFromIntent, null));
        }

        // Wires the plus button, the input box, the text watcher and the list touch handling.
        initChatFunctionsLisnter();

        // 调用父类的实现
        super.initListViewListenersImpl(this, this.listView, this.listAdapter);
    }

    private void initListViewAndAdapter() {
        // Keeps any existing collection. initToGroup later replaces it with the provider's
        // collection for this group.
        if (this.chattingDatas == null) {
            this.chattingDatas = new ArrayListObservable<>();
        }

        // 新消息到达时的未读消息小气泡按钮
        this.unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(GroupChattingActivity.this, R.id.multi_chatting_list_view_unreadBallonBtn) {
            @Override
            protected void fireOnClickBallon() {
                // Tapping the unread bubble scrolls to the last row.
                if (GroupChattingActivity.this.listAdapter != null)
                    GroupChattingActivity.this.listAdapter.showLastItem();
            }
        };

        // ***** 初始化聊天列表的Adapter
        this.listAdapter = new GroupChattingListAdapter(this, this.listView);
        // At this point the adapter is attached to the list. Its rows are filled later by
        // initToGroup.
        this.listView.setAdapter(listAdapter);
    }

    private void initFaceUI() {

        this.btnOpenFace = findViewById(R.id.multi_chatting_list_view_openFaceBtn);
        this.faceBoardView = findViewById(R.id.i_faceboard);

        // 监听键盘状态，键盘弹出时自动将tab收起
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(getWindow().getDecorView());
        // Opening the keyboard hides the face tab and restores the face icon. Closing the keyboard
        // changes nothing.
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                llTab.setVisibility(View.GONE);
                btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
            }

            @Override
            public void onSoftKeyboardClosed() {
            }
        });

        // The parent class wires the face board to the input box.
        super.initFaceListenersImpl(this, this.faceBoardView, this.txtMsg);

        // “打开表情窗口”按钮
        btnOpenFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plus panel is hidden first. After 50 ms the face tab toggles: if it is open,
                // it closes and the keyboard shows; if it is closed, it opens, the icon becomes a
                // keyboard and the keyboard hides.
                bbsMoreUIWrapper.hide();
                new Handler().postDelayed(() -> {
                    if (llTab.getVisibility() == View.VISIBLE) {
                        llTab.setVisibility(View.GONE);
                        btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
                        LanUtil.show_keyboard_from(GroupChattingActivity.this, txtMsg);
                    } else {
                        llTab.setVisibility(View.VISIBLE);
                        // 替换表情按钮背景，改成键盘
                        btnOpenFace.setBackgroundResource(R.drawable.bbs_chatting_keyboard_btn);
                        // 隐藏软键盘，以便显示表情面板
                        LanUtil.hide_keyboard_from(GroupChattingActivity.this, txtMsg);
                    }
                }, 50);
            }
        });
    }

    private void initChatFunctionsUI() {
        // The plus panel is built inside the bottom content frame. Each button tag reaches
        // fireChatFunctionsAction.
        this.bbsMoreUIWrapper = new GroupChattingMoreUIWrapperX(this, layoutbottomContent) {
            @Override
            protected void fireChatFunctionsAction(int actionTag) {
                // The action tags map to panel buttons. The red packet tag leaves the panel open.
                // The call tag only shows a toast.
                switch (actionTag) {
                    case MORE_ACTION_ID_IMAGE: {
                        // 选择图片按钮
                        GroupChattingActivity.this.menuWindowForSendPic.doChoosePhoto();
                        this.hide();
                        break;
                    }
                    case MORE_ACTION_ID_PHOTO: {
                        // 拍照按钮
                        GroupChattingActivity.this.menuWindowForSendPic.doTakePhoto();
                        this.hide();
                        break;
                    }
                    case MORE_ACTION_ID_FILE: {
                        // 发文件按钮
                        SendFileHelper.openFileChooser(GroupChattingActivity.this);
                        this.hide();
                        break;
                    }
                    case MORE_ACTION_ID_SHORTVIDEO: {
                        // 视频按钮
                        PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(GroupChattingActivity.this, (o, arg) -> { //因为原生MediaRecorder要发录音权限
                            // Request code 1006 is handled in onActivityResult by the parent's
                            // short video completion step.
                            ActivityCompat.startActivityForResult(self(), IntentFactory.createShortVideoRecordActivityIntent(self()), 1006, null);
                        }, null);
                        this.hide();
                        break;
                    }
                    case MORE_ACTION_ID_CONTACT: {
                        // 明信片按钮
                        Intent intent = IntentFactory.createUserChooseActivityIntent(GroupChattingActivity.this.self(), 0, Const.CHAT_TYPE_GROUP$CHAT, gidFromIntent);
                        // Request code 1011 returns the chosen contact card to onActivityResult.
                        ActivityCompat.startActivityForResult(self(), intent, 1011, null);
                        this.hide();
                        break;
                    }
                    case MORE_ACTION_ID_LOCATION: {
                        // 位置按钮
                        Intent intent = IntentFactory.createGetLocationActivityIntent(GroupChattingActivity.this.self());
                        // Request code 1013 returns the chosen location to onActivityResult.
                        ActivityCompat.startActivityForResult(self(), intent, 1013, null);
                        this.hide();
                        break;
                    }
                    case MORE_ACTION_ID_REDPACKET: {
                        // 发红包
                        Intent intent = SendPacketActivity.Companion.getIntent(GroupChattingActivity.this,
                                2, gidFromIntent);
                        // The red packet screen starts through the field launcher, whose result
                        // callback does nothing.
                        redPacket.launch(intent);
                        break;
                    }
                    case MORE_ACTION_ID_CALL: {
                        ToastMessage.show(getString(R.string.un_open));
                        break;
                    }
                }
            }

            @Override
            protected boolean isForBBS() {
                // The world channel flag is passed on, so the panel knows whether it serves the
                // world channel.
                return isWorldChat();
            }
        };
    }

    private void initChatFunctionsLisnter() {
        //扩展输入框布局
        this.btnOpenPlusFunctions.setOnClickListener(v -> {
            // Hides the keyboard, toggles the plus panel, closes the face tab, restores the face
            // icon and scrolls to the last row.
            ToolKits.hideInputMethod(GroupChattingActivity.this, txtMsg);

            bbsMoreUIWrapper.auto();

            llTab.setVisibility(View.GONE);//同时隐藏表情布局
            btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);   //表情按钮恢复原图标
            listAdapter.showLastItem();
        });

        // Tapping the input scrolls to the last row and hides the plus panel.
        this.txtMsg.setOnClickListener(v -> {
            listAdapter.showLastItem();
            bbsMoreUIWrapper.hide();
        });

        this.txtMsg.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                bbsMoreUIWrapper.hide();
            }
        });
        // Watches the input to open the @ mention dialog and to switch between the send button and
        // the plus button.
        this.txtMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty()) {
                    // The dialog opens only when the last character is @ and that @ lies at or
                    // after the changed position. Typing @ into "hi" gives start 2 and index 2, so
                    // it opens. Deleting x from "hi@x" gives start 3 and index 2, so it stays
                    // shut.
                    if (s.toString().lastIndexOf("@") == s.toString().length() - 1 && s.toString().lastIndexOf("@") >= start) {
                        if (referDialog != null)
                            referDialog.show();
                    }
                }
                autoSwitchSendAndPlusBtn();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                autoSwitchSendAndPlusBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {
                autoSwitchSendAndPlusBtn();
            }

            // Non-empty input shows the send button and hides the plus button; empty input does
            // the reverse. All three callbacks run it, so the buttons follow every edit.
            private void autoSwitchSendAndPlusBtn() {
                String s = txtMsg.getText().toString();
                if (s != null && s.length() > 0) {
                    btnSend.setVisibility(View.VISIBLE);
                    btnOpenPlusFunctions.setVisibility(View.GONE);
                } else {
                    btnSend.setVisibility(View.GONE);
                    btnOpenPlusFunctions.setVisibility(View.VISIBLE);
                }
            }
        });

        // Any down, move or up touch on the list hides the keyboard, the plus panel and the face
        // tab, and restores the face icon.
        this.listView.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                // 触摸列表时收起键盘、功能面板和表情面板
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE: {
                    ToolKits.hideInputMethod(GroupChattingActivity.this, txtMsg);
                    bbsMoreUIWrapper.hide();
                    llTab.setVisibility(View.GONE);
                    btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
                    break;
                }
            }
            // Returning false leaves the touch to the ListView, so scrolling and row clicks still
            // work.
            return false;
        });
    }

    /**
     * 初始化禁言倒计时检查器。
     */
    private void initProhibitSpeechChecker() {
        // Expects an int array of length 2, and any other payload is ignored. State 0 shows the
        // countdown starting at PROHIBIT_SECONDS, state 1 hides it and shows a toast, and state 2
        // shows the remaining seconds from index 1.
        ProhibitSpeechCheckerProvider.getInstance().getChecker(this.gidFromIntent).setProhibitObserver((proider, data) -> {
            int[] info = (int[]) data;
            if (info != null && info.length == 2) {
                if (info[0] == 0) {
                    viewProhibit.setVisibility(View.VISIBLE);
                    viewProhibit.setText(String.valueOf(ProhibitSpeechCheckerProvider.ProhibitSpeechChecker.PROHIBIT_SECONDS));
                } else if (info[0] == 1) {
                    viewProhibit.setVisibility(View.GONE);
                    WidgetUtils.showToast(GroupChattingActivity.this, "发言限制已经解除，请勿继续刷屏哦！", WidgetUtils.ToastType.OK);
                } else if (info[0] == 2) {
                    if (viewProhibit.getVisibility() != View.VISIBLE) {
                        viewProhibit.setVisibility(View.VISIBLE);
                    }

                    viewProhibit.setText(String.valueOf(info[1]));
                }
            }
        });
    }

    /**
     * 初始化群聊基本信息。
     */
    private void initToGroup() {
        // The observer is created before it is added to the provider collection below.
        this.chattingDatasObserver = createChattingDatasObserver();
        // 群聊天记录数据集合由GroupsMessagesProvider加载，此处直接引用其中的数据集合
        this.chattingDatas = imc().getGroupsMessagesProvider().getMessages(this, gidFromIntent);
        // The filtered copy is built from the provider list before the adapter is bound, so the
        // first display already leaves out system-info and revoke rows.
        chattingfilterDatas.putDataList(getFilter(), false);
        // 添加聊天消息数据的观察者
        this.chattingDatas.addObserver(this.chattingDatasObserver);
        // The adapter receives the filtered list's data list. Later refilters notify the adapter
        // instead of binding again.
        listAdapter.setListData(chattingfilterDatas.getDataList());
        listAdapter.notifyDataSetChanged();
        // 有需要高亮显示的消息记录时跳转到该记录
        if (!doHighlightOnceMessage(listView)) {
            // 如果没有找到需要高亮显示的消息，则定位到列表最后面一条消息记录
            listAdapter.showLastItem();
        }
    }

    /**
     * 移除指定群聊天消息集合上的数据观察者。
     *
     * @param gid 指定的群id
     */
    private void deInitToGroup(String gid) {
        // 获得允许被操作的聊天消息集合引用
        this.chattingDatas = imc().getGroupsMessagesProvider().getMessages(this, gid);
        // The collection is looked up again by group id, and the observer is removed only when
        // both the collection and the observer exist.
        if (this.chattingDatas != null && this.chattingDatasObserver != null) {
            this.chattingDatas.removeObserver(chattingDatasObserver);
        }
    }

    /**
     * 创建UI界面对应的Messages数据观察者对象，当发生数据变动时，将由此实现完成UI界面的刷新。
     * <p/>
     * 此观察者的实现会在UI线程中被调用。
     *
     * @return 数据观察者对象
     */
    private ObserverMain createChattingDatasObserver() {
        return new ObserverMain() {
            @Override
            public void updateInMain(Observable observable, Object data) {
                // Every notification refilters and refreshes the list. Only notifications with a
                // payload go on to reload group info and decide on scrolling.
                chattingfilterDatas.putDataList(getFilter(), false);
                listAdapter.notifyDataSetChanged();
                if (data != null) {
                    // Each such change starts a server group-info request. Its result may run
                    // onResume again, which reloads the member list as well.
                    refreshData();
                    ArrayListObservable.UpdateDataToObserver obj = (ArrayListObservable.UpdateDataToObserver) data;
                    // Outgoing messages always scroll to the end. Incoming messages scroll only if
                    // the last row was visible. Otherwise each add notification adds 1 to the
                    // unread bubble.
                    if (obj.getExtraData() != null && ((Message) obj.getExtraData()).isOutgoing()) {
                        if (listAdapter != null)
                            listAdapter.showLastItem();
                    } else {
                        if (listAdapter.isLastItemVisible()) {
                            if (listAdapter != null)
                                listAdapter.showLastItem();
                        } else if (obj != null && obj.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
                            if (unreadMessageBallonWrapper != null) {
                                unreadMessageBallonWrapper.addUnreadCount(1);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Keeps message order and drops system-info and revoke types. For example, text, revoke, image
     * becomes text, image.
     */
    private ArrayList<Message> getFilter() {
        ArrayList<Message> data = new ArrayList<>();
        for (Message m : chattingDatas.getDataList()) {
            if (m.getMsgType() != MsgType.TYPE_SYSTEAM$INFO
                    && m.getMsgType() != MsgType.TYPE_REVOKE) {
                data.add(m);
            }
        }
        return data;
    }

    /**
     * 创建文件发送进度变化观察者实现，并刷新UI。
     */
    private ObserverMain createFileStatusChangedObserver() {
        return new ObserverMain() {
            @Override
            protected void updateInMain(Observable observable, Object data) {
                // Any upload progress change redraws the rows, so file messages show their current
                // state.
                listAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * 发送普通文本消息。
     * <p>
     * 会提取ui上输入框中的文本内容。
     *
     * @param messageSendObserver 发送结果由此观察者对象返回
     */
    protected void sendPlainTextMessage(ObserverMain messageSendObserver) {
        // Sends whatever the input box holds at the moment of the call.
        sendPlainTextMessage(this.txtMsg.getText().toString(), messageSendObserver);
    }


    /**
     * 发送文本消息。
     *
     * @param text                实际要发送的文本内容
     * @param messageSendObserver 发送结果由此观察者对象返回
     */
    public void sendPlainTextMessage(String text, ObserverMain messageSendObserver) {
        // Text is always sent to this screen's group id.
        GMessageHelper.sendPlainTextMessageAsync(this, gidFromIntent, text, messageSendObserver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Routes each result by the request code that started the other activity. Codes not listed
        // here are handled only by the parent.
        if (requestCode == SendImageWrapper.REQUEST_CODE_CHOOSE_PHOTO) {
            menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, intent);
        } else if (requestCode == SendImageWrapper.REQUEST_CODE_TAKE_PHOTO) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // A take-photo result may hold a video. A null intent gives a null path. A path of a
            // video type is sent as a video, and anything else goes to the image handler.
            String videoPath = intent == null ? null : UriToFileHelper.getPath(this, intent.getData());
            if (MediaFileUtil.isVideoFileType(videoPath))
                sendVideo(intent.getData());
            else
                menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, intent);
        } else if (requestCode == SendFileHelper.REQUEST_CODE_CHOOSE_FILE) {// 选择了一个文件后要处理的结果代码
            SendFileHelper.onParantActivityResult(this, requestCode, resultCode, intent, Const.CHAT_TYPE_GROUP$CHAT, gidFromIntent, null);
        } else if (requestCode == QueryGroupInfo.REQUEST_CODE_GROUP_INFO) {
            // The group info screen closes this chat screen only with result code 2001 or 2002.
            if (resultCode == 2001 || resultCode == 2002) {
                finish();
            }
        } else if (requestCode == 1006) {// 录视频完成后要处理的结果代码
            super.onActivityResult_shortVideoRecordComplete(intent);
        } else if (requestCode == 1011) {// 选择一个名片发送的返回结果的处理
            onActivityResult_contactSelectedComplete(this, listAdapter, intent);
        } else if (requestCode == 1013) {
            // 选择一个位置发送的返回结果的处理
            super.onActivityResult_locationSelectedComplete(GroupChattingActivity.this, intent);
        }
    }

    @Override
    protected boolean messageCanBeRevoke(final Message message) {
        // Null, system-info, revoke and red-packet messages can never be revoked. The group owner
        // can revoke any other message. Everyone else can revoke only their own outgoing messages
        // that are still inside the time limit.
        if (message == null || message.getMsgType() == MsgType.TYPE_SYSTEAM$INFO
                || message.getMsgType() == MsgType.TYPE_REVOKE
                || message.getMsgType() == MsgType.TYPE_REDPACKET) {
            return false;
        }
        if (GroupsProvider.isThisGroupOwner(gidFromIntent))
            return true; // 自己为群主
        else if (message.isOutgoing())
            return messageIsNotTimeoutForRevoke(message);
        return false;
    }

    @Override
    protected void notifyListDataSetChanged() {
        // The parent calls this to refresh the list. Refiltering first keeps the displayed rows in
        // step with the provider list.
        chattingfilterDatas.putDataList(getFilter(), false);
        listAdapter.notifyDataSetChanged();
    }

    private void refreshTitle() {
        // A null name leaves the current title text unchanged.
        if (this.gnameFromIntent != null)
            this.viewTitle.setText(this.gnameFromIntent);
    }

    /**
     * 提示禁言的消息框。
     */
    private void hintForProhibit() {
        // Shown when the prohibit countdown is tapped.
        WidgetUtils.showToast(self(), $$(R.string.bbs_send_message_prohibit_hint), WidgetUtils.ToastType.INFO);
    }

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity is started, as registerForActivityResult requires.
     */
    private ActivityResultLauncher<Intent> redPacket =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

            });

    /**
     * Fetches the group info again in the background each time a message change with a payload
     * arrives.
     */
    void refreshData() {
        new DataLoadingAsyncTask2<String, Integer, DataFromServer>(GroupChattingActivity.this, false) {
            @Override
            protected DataFromServer doInBackground(String... strings) {
                return HttpRestHelper.submitGetGroupInfoToServer(gidFromIntent, MyApplication.user.getUser_uid());
            }

            @Override
            protected void onPostExecuteImpl(Object dataFromServerAsObject) {
                // The parsed group goes straight into the cache. onResume then applies it and
                // fetches the member list again: now while the screen is in front, else when it
                // comes back, so a paused screen does not mark its group as in front.
                GroupEntity g = HttpRestHelper.parseGetGroupInfoFromServer((String) dataFromServerAsObject);
                // The parsed group replaces the cached entry before onResume reads it back.
                MyApplication.getInstance2().getIMClientManager().getGroupsProvider().updateGroup(g);
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                    onResume();
            }
        }.execute();
    }

    private void initCollect() {
        rvCollect = findViewById(R.id.rvCollect);
        // The collect items are shown in a vertical grid with 6 columns.
        rvCollect.setLayoutManager(new GridLayoutManager(this, 6, GridLayoutManager.VERTICAL, false));
        CollectAdapter adapter = new CollectAdapter(MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().getCollectDatas());
        rvCollect.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            // The same fingerprint is given to the locally inserted message and to the send call.
            String insertedNewFP = Protocal.genFingerPrint();
            CollectResponse.Item item = adapter.getItem(position);
            // The item is first shown locally as a message from the current user with the current
            // time, then sent with the item's type and content.
            MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider().
                    putMessage(this, gidFromIntent, new Message(MyApplication.user.getUser_uid(), MyApplication.user.getUsername(), System.currentTimeMillis(), item.getMsg_content(),
                            item.getMsg_type(), 3, 1, insertedNewFP));
            GMessageHelper.sendMessageAsync(this, gidFromIntent, item.getMsg_type(), item.getMsg_content(), insertedNewFP, null);
        });
        // Later refreshes replace the grid list unless the screen is finishing. onDestroy clears
        // this listener.
        MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().setRefreshListener(list -> {
            if (!isFinishing() && rvCollect != null) {
                adapter.setList(list);
            }
        });
    }

}
