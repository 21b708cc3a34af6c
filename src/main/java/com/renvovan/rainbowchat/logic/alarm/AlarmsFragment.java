/*
 * Shows the conversation list (system notices plus recent friend, temporary and group chats) as a
 * RecyclerView fed by the alarms provider's data list, and routes taps and long presses on its
 * rows. onCreateAfter obtains an activity-scoped AlarmsViewModel, and initViews builds the list,
 * starts a one-time load, creates the network-hint and BBS-badge wrappers, registers the
 * friend-remark receiver and subscribes to three LiveData streams, so the view model has to exist
 * before initViews runs. The list is loaded again on resume and whenever the page becomes visible,
 * and each list-LiveData change simply makes the adapter re-read its list. A long press records
 * the row index and opens a floating menu at the screen point that dispatchTouchEvent captured on
 * ACTION_DOWN; the chosen action then updates the provider for that recorded index.
 */
package com.renvovan.rainbowchat.logic.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.normerex.network.bean.GroupEntity;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.alarm.impl.AlarmsViewModel;
import com.renvovan.rainbowchat.logic.alarm.impl.BBSAlarmUIWrapper;
import com.renvovan.rainbowchat.logic.alarm.impl.NetConnectionFaildHintWrapper;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.face.EmojiUtil;
import com.renvovan.rainbowchat.logic.search.SearchMainActivity;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.List;

/**
 * "会话"界面。
 * 
 * <p>
 * 本界面的定义：简单的讲、此处为消息列表界面。
 * 既包括：“系统消息或通知”又包括：“最近联系人”（好友或陌生人聊天过的）。
 * 
 */
public class AlarmsFragment extends DataLoadableFragment {
    private final static String TAG = AlarmsFragment.class.getSimpleName();

    /**
     * Stays null until _initListView runs, which is why setUserVisibleHint checks it before asking
     * for a reload.
     */
    private AlarmsListAdapter listAdapter;
    /**
     * Obtained through ViewModelProvider with the activity as owner, so every fragment of the same
     * activity that asks for AlarmsViewModel shares this one instance and its LiveData.
     */
    private AlarmsViewModel viewModel4Alarms;

    /**
     * Action ids for the long-press menu, chained to 1, 2, 3, 4 and 5; they are final with
     * constant initialisers, which lets fireContextMenuItemSelected_forListView use them as switch
     * case labels, and they must stay distinct.
     */
    private final int CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW = 1;
    private final int CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW = CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW+1;
    private final int CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW = CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW+1;
    private final int CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW = CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW+1;
    private final int CONTEXT_MENU_ID_SETUP$UN$READ_FOR_LIST_VIEW = CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW+1;

    // 坐标点对象用于实现在当前触发长按事件的点击位置显示菜单
    private final Point floatMenuShowPoint_forListView = new Point();

    private RecyclerView listView;
    private LinearLayoutManager layoutManager = null;
    //--当列表无数据时的界面：“暂无记录”提示界面
    private LinearLayout llNoAlarms = null;
    //--当弱网络时提示“当前无法连接到服务器”
    private NetConnectionFaildHintWrapper netConnectionFaildHintWrapper = null;
    //--BBS论坛新消息数字角标显示功能
    private BBSAlarmUIWrapper bbsAlarmUIWrapper = null;

    /**
     * Adapter position of the row last long-pressed, or -1 before any long press; it is read
     * later, after the menu choice, by the menu handler and by the delete confirmation callback.
     */
    private int currentLongPressedItemIndex = -1;
    //--当好友被备注时，通过广播来通知此界面以便实时刷新列表中对应好友的显示
    private BroadcastReceiver friendRemarkChangedBR = null;


    /***
     * 重写此方法在滚动到此viewpage时实现数据加载.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A visibility change can arrive before the views exist; the adapter being non-null shows
        // initViews has already run and the view model is ready.
        if (listAdapter != null && isVisibleToUser) {
            Log.i(TAG, "@@@@ AA-setUserVisibleHint已被调用，马上开始 loadAlarmsData... "
                    + System.currentTimeMillis());
            // Fragment变为可见时，重新读取一次最新的数据
            viewModel4Alarms.loadAlarmsData();
        }
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so returning from a chat screen shows updated unread counts and
        // last messages.
        super.onResume();

        // 此方法在Fragment所属的Activity的onResume()被调用时，也继续被调用

        viewModel4Alarms.loadAlarmsData();

        // The wrapper is only created in _initOtherUI, so a resume before the views are built must
        // skip it.
        if(bbsAlarmUIWrapper != null) {
            bbsAlarmUIWrapper.onParentResume();
        }
        Log.i(TAG, "Alarms-AlarmsGragment中： onResume()被调用了！！！！！");
    }

    @Override
    public void onCreateAfter(){
        // Must run before initViews, because _initExtraDatas and _initLiveDataObserver dereference
        // this field.
        viewModel4Alarms = new ViewModelProvider(getActivity()).get(AlarmsViewModel.class);
    }

    @Override
    protected int contentLayout() {
        // Layout resource whose ids initViews and _initListView look up, such as the empty-list
        // hint and the RecyclerView.
        return R.layout.main_alarms_fragment;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container) {
        // Steps below depend on this order: the adapter must exist before observers call
        // notifyDataSetChanged on it, and the wrappers must exist before the BBS observer uses
        // them.
        View view = super.initViews(inflater, container);

        llNoAlarms = view.findViewById(R.id.main_alarms_list_noAlarmsLL);
        // Tapping the search card opens the search screen without passing any data.
        view.findViewById(R.id.cvSearch).setOnClickListener(v-> {
            // 跳到搜索界面
            startActivity(new Intent(getContext(), SearchMainActivity.class));
        });

        ////////////////////////////////////////////////////////////////////////////////////////////
        //--1、实例化消息列表
        _initListView(view);
        ////////////////////////////////////////////////////////////////////////////////////////////
        //--2、加载消息列表数据
        _initExtraDatas();

        ////////////////////////////////////////////////////////////////////////////////////////////
        //--3、其它非消息列表数据填充的东西
        _initOtherUI(view);

        ////////////////////////////////////////////////////////////////////////////////////////////
        //--4、广播接收器的初始化
        _initBroadCastReciever();

        ////////////////////////////////////////////////////////////////////////////////////////////
        //--5、监听器初始化
        _initLiveDataObserver();

        return view;
    }

    /**
     * Registers three observers with the fragment as lifecycle owner, so updates are only
     * delivered while it is active.
     */
    private void _initLiveDataObserver() {
        Log.i(TAG,"@@@@3【AlarmsViewModel】AlarmsFragment中的_initLiveDataObserver，被调用了？？？？？？");
        // The payload is ignored: the adapter reads the provider's list directly, so any emission,
        // including the null posted by the read/unread menu actions, works as a plain "redraw
        // everything" signal.
        viewModel4Alarms.getAlarmsLiveData().observe(this, new Observer<List<AlarmDto>>() {
            @Override
            public void onChanged(@Nullable List<AlarmDto> attrEntities) {
                // 展示content并隐藏loading动画
                showContent();
                listAdapter.notifyDataSetChanged();
                Log.i(TAG,"@@@ XX位置AlarmsFragment中的viewModel4Alarms.getAlarmsLiveData()观察者被通知了，viewModel4Alarms.hash="+viewModel4Alarms.hashCode());
            }
        });

        // 网络连接状态变化监听
        viewModel4Alarms.getNetConnectionChangeLiveData().observe(this, new Observer<Object>() {
            @Override
            public void onChanged(@Nullable Object attrEntities) {
                // Guards against an emission that arrives while the wrapper has not yet been
                // created.
                if(netConnectionFaildHintWrapper != null)
                    netConnectionFaildHintWrapper.refreshUI();
                Log.i(TAG,"@@@@3【AlarmsViewModel】AlarmsFragment中的getNetConnectionChangeLiveData.observe，被调用了？？？？？？");
            }
        });

        // BBS有新内容提醒监听
        viewModel4Alarms.getBbsAlarmLiveData().observe(this, new Observer<AlarmDto>() {
            @Override
            public void onChanged(@Nullable AlarmDto adto) {
                // A null value carries no BBS data, so the badge is left unchanged.
                if(adto != null) {
                    bbsAlarmUIWrapper.refreshData(adto);
                }
                Log.i(TAG,"@@@@3【AlarmsViewModel】AlarmsFragment中的getBbsAlarmLiveData.observe，被调用了？？？？？？");
            }
        });
    }

    /**
     * 消息列表数据适配器初始化（无需初始化此RecyclerView的数据，将由RecyclerView自动搜集数据）.
     * @param view
     */
    private void _initListView(View view) {
        // The adapter gets its rows from the provider through createListData, so no data is pushed
        // into the list here.
        listView = view.findViewById(R.id.main_alarms_list_listView);
        // Tells RecyclerView that adapter content changes do not change its own size, allowing it
        // to skip re-measuring on updates.
        listView.setHasFixedSize(true);
        // 增加divider线条
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.main_alarms_listview_divider));
        listView.addItemDecoration(itemDecoration);
        // One vertical LinearLayoutManager, with the divider drawable placed between rows.
        listView.setLayoutManager(layoutManager = new LinearLayoutManager(getContext()));
        // Both listeners close over this fragment, so a tap or long press reaches the navigation
        // and menu logic defined further down.
        listAdapter = new AlarmsListAdapter(getActivity(),
                createOnItemClickListener(), creteOnLongClickListener());
        listView.setAdapter(listAdapter);
    }

    /**
     * 实例化除消息列表的东西的初始化
     *
     * @param view view
     */
    private void _initOtherUI(View view) {
        // 本地网络有问题时顶部的文本框
        netConnectionFaildHintWrapper = new NetConnectionFaildHintWrapper(this, view);

        // BBS未读数量有变化时会收到此提醒，以便显示给用户
        bbsAlarmUIWrapper = new BBSAlarmUIWrapper(this, view);
    }

    /**
     * Uses the view model's once-only load at view creation; later refreshes go through
     * loadAlarmsData in onResume and setUserVisibleHint.
     */
    protected void _initExtraDatas(){
        viewModel4Alarms.loadAlarmsDataOnce();
    }

    /**
     * Must be paired with the unregister call in onDestroyView, which uses the same receiver
     * field.
     */
    protected void _initBroadCastReciever() {
        // 好友备注成功后的界面刷新广播
        friendRemarkChangedBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Both extras come from the remark-change broadcast; only the uid is used to find
                // the row, and the new name is logged.
                final String _friendUid = i.getStringExtra("friend_uid");
                final String _friendNicknameWithRemark = i.getStringExtra("friend_nickname_with_remark");

                Log.i(TAG, "【好友备注更新】收到 (friendUid="+_friendUid+"，friendNicknameWithRemark="+_friendNicknameWithRemark+") 已修改完成的广播通知！");
                // 查找该好友聊天（类型4）在列表中的位置
                final int index = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmIndex(4, _friendUid);
                // getAlarmIndex returns -1 when this friend has no friend-chat row (type 4);
                // otherwise only that one row is rebound, and onBindViewHolder then reads the new
                // remark name from the friend list provider.
                if(index != -1) {
                    // 刷新UI
                    listAdapter.notifyItemChanged(index);
                    Log.i(TAG, "【好友备注更新】当前列表item ui显示刷新成功！");
                }
            }
        };
        // Registered on every view creation, matching the unregister on every view destruction.
        BroadcastToolKits.friendRemarkChanged_REGISTER(getContext(), friendRemarkChangedBR);
    }


    /**
     * Unregisters before super.onDestroyView so the receiver cannot fire against views that are
     * being torn down.
     */
    @Override
    public void onDestroyView() {
        // 释放register的广播接收器
        BroadcastToolKits.friendRemarkChanged_UNREGISTER(getContext(), friendRemarkChangedBR);

        Log.i(TAG, "Alarms-AlarmsGragment中： onDestroyView()被调用了！！！！！");
        super.onDestroyView();
    }

    /**
     * 此方法会在触屏事件分发时优先被调用.
     * <p>
     * 此处在ACTION_DOWN时记录点击坐标，以便长按时的悬浮菜单显示在该位置。
     *
     * @param event 事件对象
     * @return boolean 事件是否被消费了, true表示消费了，否则未消费
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // ACTION_DOWN always precedes a long press, so by the time the long-press listener shows
        // the menu this point holds where the finger went down, in raw screen coordinates as
        // FloatMenu.show expects.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 记录当前触发长按事件所在的X坐标和Y坐标（用于在该list item上显示context menu）
            floatMenuShowPoint_forListView.x = (int) event.getRawX();
            floatMenuShowPoint_forListView.y = (int) event.getRawY();
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Returning true in every path marks the long press as consumed, so the row's short-click
     * handling does not also run.
     */
    private ARecyclerViewAdapter.OnLongClickListener creteOnLongClickListener(){
        return (position)->{
            // A stale position (for example after the list shrank) is swallowed without a menu and
            // without touching currentLongPressedItemIndex.
            if(!listAdapter.checkIndexValid(position)) {
                return true;
            }

            // Saved in a field because the menu callback and the delete dialog run later and need
            // to know which row was pressed.
            currentLongPressedItemIndex = position;

            // 取出当前项
            AlarmDto alarm = listAdapter.getListData().get(currentLongPressedItemIndex);
            ArrayList<MenuItem> contextMenuItemList = new ArrayList<>();
            addContextMenuItems_forListView(contextMenuItemList, alarm);

            // The menu is rebuilt for each press because its items depend on the pressed row's
            // type and pinned state.
            FloatMenu floatMenu = new FloatMenu(getActivity(), 130);
            floatMenu.items(contextMenuItemList);
            // position2 indexes contextMenuItemList directly, since the menu was filled from
            // exactly that list in the same order.
            floatMenu.setOnItemClickListener((v, position2) -> {
                MenuItem mi = contextMenuItemList.get(position2);
                if(mi != null) {
                    fireContextMenuItemSelected_forListView(mi);
                }
            });
            // Uses the coordinates stored by dispatchTouchEvent, so the menu opens under the
            // finger rather than at a fixed place.
            floatMenu.show(floatMenuShowPoint_forListView);

            // 返回true表示此长按事件已被消费
            return true;
        };
    }

    /**
     * 创建RecyclerView中Item的OnItemClickListener接口实现.
     *
     * @return RecyclerView.OnItemClickListener
     */
    private ARecyclerViewAdapter.OnItemClickListener createOnItemClickListener(){
        // Dispatches on the alarm type code, following the inline labels: 1 verification
        // reminders, 8 temporary chat, 4 friend chat, 2 rejected friend request, 9 group chat, 6
        // help, 7 Q&A; any other code only shows a toast.
        return (position) -> {
            AlarmDto alarm = listAdapter.getItem(position);
            if(alarm == null) return;

            // 验证提醒
            if (alarm.getAlarmType() == 1) {
                // 进入验证提醒列表界面
                startActivity(IntentFactory.createVerificationRemindersActivityIntent(getActivity()));
            }
            //! 临时聊天
            else if (alarm.getAlarmType() == 8) {
                // For temporary chats the row keeps the peer uid in dataId and the display name in
                // title.
                final String tempFriendUID = alarm.getDataId();
                final String tempFriendNickname = alarm.getTitle();

                gotoChattingActivity(getActivity(), tempFriendUID, tempFriendNickname, null);
            }
            //! 好友聊天
            else if (alarm.getAlarmType() == 4) {
                final String friendUID = alarm.getDataId();
                final String friendNickname = alarm.getTitle();

                // Goes through gotoChattingActivity, which picks the friend or temporary chat
                // screen by roster membership rather than by the row type.
                gotoChattingActivity(getActivity(), friendUID, friendNickname, null);
            }
            // 添加别人为好友申请被拒绝后的提醒通知点击事件：（跳到被拒绝人）人详情界面
            else if(alarm.getAlarmType() == 2) {
                // dataId holds the uid of the user who rejected the request, and their profile
                // screen is opened.
                final String rejectedByUid = alarm.getDataId();
                QueryFriendInfo.gotoWatchUserInfo(getActivity(), rejectedByUid, null);
            }
            //! 群聊天
            else if (alarm.getAlarmType() == 9) {
                final String gid = alarm.getDataId();
                final String gname = alarm.getTitle();

                Log.i(TAG, "从首页点击进入群聊：gid=" + gid + ", gname=" + gname);

                // Both gid and group name are needed to build the group chat intent, so a row
                // missing either one does nothing.
                if(gid != null && gname != null) {
                    startActivity(IntentFactory.createGroupChatIntent(getActivity(), gid, gname));
                }
            }
            // 进入帮助界面
            else if (alarm.getAlarmType() == 6) {
                startActivity(IntentFactory.createHelpActivityIntent(getActivity(), 0, true));
            }
            // 帮助和常见问题
            else if(alarm.getAlarmType() == 7) {
                // Picks the Chinese or English Q&A page depending on whether the device is in
                // Simplified Chinese.
                startActivity(IntentFactory.createCommonWebActivity2Intent(getActivity(),
                        ToolKits.isChinese_SimplifiedChinese()?Const.RBCHAT_QNA_CN_URL:Const.RBCHAT_QNA_EN_URL,
                        $$(R.string.main_alarms_list_view_qna_title), true));
            }
            else {
                WidgetUtils.showToast(getActivity(), "无效的会话类型！");
            }
        };
    }

    /**
     * Fills the menu for one row: group, friend and temporary chats (types 9, 4, 8) first get a
     * pin or unpin item chosen by the current pinned flag, then every row gets Delete; e.g. an
     * unpinned friend chat yields [pin, delete], while a verification row yields just [delete].
     */
    protected void addContextMenuItems_forListView(ArrayList<MenuItem> menuItems, AlarmDto ad) {
        if(menuItems == null) return;

        // The pinned state decides which action id the first item carries, so choosing it toggles
        // the current state.
        boolean isAlwaysTop = ad.isAlwaysTop();

        // 群聊、好友聊天、临时聊天支持置顶功能
        if((ad.getAlarmType() == 9
                || ad.getAlarmType() == 4
                || ad.getAlarmType() == 8)) {
            if (isAlwaysTop) {
                menuItems.add(new MenuItem().setItem($$(R.string.sns_chat_info_activity_clear_top_btn_title))
                        .setItemResId(R.drawable.main_alarms_menu_item_uptop_ico).setItemActionId(CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW));
            } else {
                menuItems.add(new MenuItem().setItem($$(R.string.sns_chat_info_activity_clear_top_btn_title))
                        .setItemResId(R.drawable.main_alarms_menu_item_top_ico).setItemActionId(CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW));
            }
        }

        // 所有细节项都支持“删除”功能
        menuItems.add(new MenuItem().setItem($$(R.string.general_delete))
                .setItemResId(R.drawable.main_alarms_menu_item_del_ico).setItemActionId(CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW));
    }

    /**
     * Re-reads the record at currentLongPressedItemIndex from the provider's data list, the same
     * source createListData hands the adapter.
     */
    protected void fireContextMenuItemSelected_forListView(MenuItem mi) {
        // 取当前长按项在会话列表数据中对应的记录
        AlarmDto mdto = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmsData().getDataList().get(currentLongPressedItemIndex);

        switch (mi.getItemActionId()) {
            // System-defined rows (as judged by AlarmsProvider.isSystemDefineAlarm) only get an
            // info toast; other rows need confirmation first.
            case CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW:{
                // 如果是系统消息，不做删除处理
                if(mdto != null && AlarmsProvider.isSystemDefineAlarm(mdto.getAlarmType())) {
                    WidgetUtils.showToast(getContext(), $$(R.string.main_alarms_list_view_cant_delete_systemdefine), WidgetUtils.ToastType.INFO);
                    return;
                }

                // Removal happens only on the positive button, and it uses the index recorded at
                // long-press time, read when the button is clicked.
                new AlertDialog.Builder(getContext())
                        .setTitle($$(R.string.general_are_u_sure))
                        .setMessage($$(R.string.main_alarms_list_view_delete_item_hint))
                        .setPositiveButton($$(R.string.general_ok)
                                , (dialog, id) -> MyApplication.getInstance(getContext()).getIMClientManager().getAlarmsProvider().removeAlarm(getContext(), currentLongPressedItemIndex, true))
                        .setNegativeButton($$(R.string.general_cancel), null)
                        .show();
                break;
            }
            case CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW:
                // Pins the record; notifyItemChanged repaints only this row, including its pinned
                // background colour.
                MyApplication.getInstance(getContext()).getIMClientManager().getAlarmsProvider().setAlwaysTop(getContext(), true, mdto);
                listAdapter.notifyItemChanged(currentLongPressedItemIndex);
                break;
            case CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW:
                // Unpins the record and repaints the same row.
                MyApplication.getInstance(getContext()).getIMClientManager().getAlarmsProvider().setAlwaysTop(getContext(), false, mdto);
                listAdapter.notifyItemChanged(currentLongPressedItemIndex);
                break;
            case CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW:
                // Marks the row as read in the provider, then posts null to the list LiveData,
                // which the observer treats as a full-list refresh.
                MyApplication.getInstance(getContext()).getIMClientManager().getAlarmsProvider().setupReadOrUnread(getContext(), mdto, true);
                // 通知观察者刷新列表
                viewModel4Alarms.getAlarmsLiveData().postValue(null);
                break;
            case CONTEXT_MENU_ID_SETUP$UN$READ_FOR_LIST_VIEW:
                // Same as the read branch but clears the read state.
                MyApplication.getInstance(getContext()).getIMClientManager().getAlarmsProvider().setupReadOrUnread(getContext(), mdto, false);
                // 通知观察者刷新列表
                viewModel4Alarms.getAlarmsLiveData().postValue(null);
                break;
            default:
                break;
        }
    }


    /**
     * 本方法用于封装“从聊天列表进入聊天界面”时的场景判定（“好友”还是“陌生人”调到不同的界面）和UI跳转代码。
     *
     * @param context    Activity Context
     * @param friendUID  要聊天的好友
     * @param friendNickname 要聊天的好友昵称
     *  @param highlightFp 默认定位高亮时的消息指纹码，null则忽略此高亮效果
     */
    public static void gotoChattingActivity(Context context, String friendUID, String friendNickname, String highlightFp) {
        // A null uid does nothing; otherwise the roster check decides between the friend chat
        // screen (uid only) and the temporary chat screen (uid plus nickname).
        if(friendUID != null) {
            // 先判断用户是否在好友列表中
            final boolean isUserInRoster = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().isUserInRoster2(friendUID);

            Intent i;
            // 在好友列表中
            if(isUserInRoster) {
                // 进入好友聊天界面
                i = IntentFactory.createChatIntent(context, friendUID);
            }
            // 不在好友列表中
            else {
                // 进入临时聊天界面
                i = IntentFactory.createTempChatIntent(context, friendUID, friendNickname);
            }

            // Attached in both branches; a null value reaches the chat screen as an absent
            // highlight, per the parameter's documented meaning.
            i.putExtra("__highlight_msg_fp__", highlightFp);
            context.startActivity(i);
        }
    }

    /**
     * 进入群聊天界面，ge为null时从本地群信息中按gid获取.
     *
     * @param context    Activity Context
     * @param gid         要聊天的群id
     * @param ge          要聊天的群信息，可为null
     *  @param highlightFp 默认定位高亮时的消息指纹码，null则忽略此高亮效果
     */
    public static void gotoGroupChattingActivity(Context context, String gid, GroupEntity ge, String highlightFp) {
        // When the caller has no group object it is looked up locally by gid, and if that also
        // yields null no screen is opened.
        if(ge == null) {
            ge = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
        }

        if(ge != null) {
            String gidOfNickname = ge.getG_name();

            // The group name from the entity is used as the screen title, and nothing starts
            // unless both it and the gid are non-null.
            if (gid != null && gidOfNickname != null) {
                // 进入群聊天界面
                Intent i = IntentFactory.createGroupChatIntent(context, gid, gidOfNickname);
                i.putExtra("__highlight_msg_fp__", highlightFp);
                context.startActivity(i);
            }
        }
    }

    /**
     * 消息列表的数据适配器.
     */
    private class AlarmsListAdapter extends ARecyclerViewAdapter<AlarmDto> {

        /**
         * Uses one row layout for every alarm type; rows differ only through the bindings in
         * onBindViewHolder.
         */
        public AlarmsListAdapter(Activity act, OnItemClickListener onItemClickListener, OnLongClickListener onLongClickListener) {
            super(act, R.layout.main_alarms_fragment_list_item, onItemClickListener, onLongClickListener);
        }

        @Override
        protected List<AlarmDto> createListData() {
            // The list comes straight from the alarms provider, so provider changes show up once
            // the adapter is notified.
            return MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().getAlarmsData().getDataList();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every view type gets the same holder, since this adapter defines no separate view
            // types.
            View itemView = layoutInflater.inflate(itemResId, parent, false);
            return new LinearViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The base implementation runs first and the rows are then filled here, so anything
            // set below takes precedence.
            super.onBindViewHolder(holder, position);

            LinearViewHolder tag = (LinearViewHolder) holder;
            AlarmDto alarm = listData.get(position);
            // Silence (mute) affects the badge style and the mute icon further down.
            boolean isSilence = isSilent(alarm.getAlarmType(), alarm.getDataId());
            boolean theFlagNumIsNoneSign = true;

            //! 如果未读数大于0，即标记不为空
            if (!CommonUtils.isStringEmpty(alarm.getFlagNum(), true) && Integer.parseInt(alarm.getFlagNum()) > 0) {
                // A badge shows only for a non-blank count above zero; e.g. "3" shows a badge,
                // while "0", "" or null hides it.
                theFlagNumIsNoneSign = false;
            }

            // For friend chats this title may be replaced below by the roster's remark name.
            tag.viewTitle.setText(alarm.getTitle());
            tag.viewDate.setText(alarm.getDateHuman());

            // 消息内容（含表情渲染）
            String dataContent = alarm.getAlarmContent();
            if (!CommonUtils.isStringEmpty(dataContent, true)) {
                // 表情图标大小为文字大小的1.2倍
                int eachEmojiFaceSize = (int) (tag.viewMsgContent.getTextSize() * 1.2);
                // Emoji images are sized to 1.2 times the text size; e.g. 30px text gives 36x36px
                // emoji images.
                SpannableString sContent = EmojiUtil.replaceEmoticons(context, dataContent, eachEmojiFaceSize, eachEmojiFaceSize, 0);
                tag.viewMsgContent.setText(sContent);
            }
            //完全没有内容的处理
            else {
                // Blank content is written as-is and null becomes "", so a recycled row never
                // keeps the previous row's text.
                tag.viewMsgContent.setText(dataContent == null ? "" : dataContent);
            }

            // 角标的显示需考虑“免打扰”功能
            if (theFlagNumIsNoneSign) {
                // No unread messages: the number badge, dot and prefix are all hidden, and the
                // prefix text is cleared for recycled holders.
                tag.viewFlagNum.setVisibility(View.GONE);
                tag.viewFlagDot.setVisibility(View.GONE);
                tag.viewMsgPrefix.setVisibility(View.GONE);
                tag.viewMsgPrefix.setText("");
            } else {
                // A muted chat with unread messages shows a dot instead of the number and puts the
                // count in the text prefix; e.g. flagNum "5" shows "[5条消息]".
                if (isSilence) {
                    tag.viewFlagNum.setVisibility(View.GONE);
                    tag.viewFlagDot.setVisibility(View.VISIBLE);
                    tag.viewMsgPrefix.setVisibility(View.VISIBLE);
                    tag.viewMsgPrefix.setText("[" + alarm.getFlagNum() + "条消息]");
                } else {
                    // Unmuted chats show the numeric badge and hide the dot and the prefix.
                    tag.viewFlagNum.setVisibility(View.VISIBLE);
                    tag.viewFlagDot.setVisibility(View.GONE);
                    tag.viewMsgPrefix.setVisibility(View.GONE);
                    tag.viewMsgPrefix.setText("");
                }

                // The number text is set in both unread cases even when the badge view is hidden.
                tag.viewFlagNum.setText(alarm.getFlagNum());
            }

            // Pinned rows get a different background colour from other rows; both branches set a
            // colour so recycled holders are reset.
            tag.group.setBackgroundColor(alarm.isAlwaysTop() ? 0xffededed : 0xffffffff);
            // 目前逻辑中，只有临时聊天时，才显示此项
            tag.viewTitleLeftFlag.setVisibility(View.GONE);
            // The guest flag is hidden just above for every row and only the temporary-chat branch
            // shows it again, which keeps recycled holders correct.
            if (isSilence) {
                // 显示免打扰标识ICON
                tag.viewSilentIcon.setVisibility(View.VISIBLE);
            } else {
                // 不显示免打扰标识ICON
                tag.viewSilentIcon.setVisibility(View.GONE);
            }
            // 清除上次的图片显示(否则如果glide加载失败时，会显示之前旧的图片)
            Glide.with((Context) context).clear(tag.viewIcon);
            // 加好友请求被拒绝的提醒
            if (alarm.getAlarmType() == 2) {
                // Rejected friend requests (type 2) use a fixed icon.
                tag.viewIcon.setImageResource(R.drawable.main_alarms_sns_addfriendreject2r_message_icon);
            }
            // 好友聊天
            else if (alarm.getAlarmType() == 4) {
                // 显示成预设的默认Icon
                tag.viewIcon.setImageResource(R.drawable.main_alarms_chat_message_icon);

                // Friend chats first show the default icon, then load the avatar through Glide if
                // a uid is present.
                final String friendUid = alarm.getDataId();
                if (friendUid != null) {
                    // 首先看看本地缓存里是否有它的用户信息
                    RosterElementEntity friendInfo = MyApplication.getInstance(getContext()).getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(friendUid);
                    String loadUrl = null;
                    // 本地缓存中有此人的信息
                    if (friendInfo != null) {
                        // When the friend is in the local roster, the avatar file name and
                        // remark-aware nickname override the row's stored title.
                        loadUrl = friendInfo.getUserAvatarFileName();
                        // 更新最近联系人中的item title的显示
                        tag.viewTitle.setText(friendInfo.getNickNameWithRemark());
                    }
                    // An empty avatar name (including a friend missing from the roster) tells the
                    // loader to use the default avatar image.
                    final boolean isDefaultAvatarImage = CommonUtils.isStringEmpty(loadUrl, true);
                    ImageCacheLoader.loadAvatarImgWithGlide(getContext(), friendUid, loadUrl, tag.viewIcon, 7,
                            R.drawable.main_alarms_chat_message_icon, isDefaultAvatarImage, false);
                }
            }
            // 临时聊天
            else if (alarm.getAlarmType() == 8) {
                final String tempFriendUID = alarm.getDataId();

                //--非管理员时在名称前显示“访”字样
                if (!ToolKits.isSystemAdmin(tempFriendUID)) {
                    // Shown for every temporary-chat peer that ToolKits.isSystemAdmin does not
                    // report as an admin.
                    tag.viewTitleLeftFlag.setVisibility(View.VISIBLE);
                    tag.viewTitleLeftFlag.setText($$(R.string.main_alarms_list_view_item_title_flag_guest));
                    tag.viewTitleLeftFlag.setBackgroundResource(R.drawable.main_alarms_item_flag_guest_bg_ico);
                }

                if (tempFriendUID != null) {
                    // A temporary chat's avatar file name is read from the provider's extra string
                    // for type 8 keyed by the peer uid.
                    String avatarFileName = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getExtra1String(8, tempFriendUID);
                    ImageCacheLoader.loadAvatarImgWithGlide(getContext(), tempFriendUID, avatarFileName, tag.viewIcon, 7,
                            R.drawable.main_alarms_tenpchat_message_icon, true, false);
                }
            }
            // 群聊天
            else if (alarm.getAlarmType() == 9) {
                final String gid = alarm.getDataId();
                // 先显示成默认群头像
                tag.viewIcon.setImageResource(R.drawable.groupchat_groups_icon_default);
                if (gid != null) {
                    // 更新群头像
                    ImageCacheLoader.loadGroupImgWithGlide(Glide.with(getContext()), gid, tag.viewIcon
                            , 7, false, -1);
                }
            }
            //验证提醒
            else if (alarm.getAlarmType() == 1) {
                // The remaining types (1, 6, 7 and unknown) get static icons only.
                tag.viewIcon.setImageResource(R.drawable.main_alarms_sns_addfriendrequest_message_icon);
            }
            //帮助
            else if (alarm.getAlarmType() == 6) {
                tag.viewIcon.setImageResource(R.drawable.main_alarms_sns_undefine_icon);
            }
            //帮助和常见问题
            else if (alarm.getAlarmType() == 7) {
                tag.viewIcon.setImageResource(R.drawable.main_alarms_sns_undefine_icon);
            }
            // 其它未知类型的处理
            else {
                // Any type not matched above falls back to the generic system message icon.
                tag.viewIcon.setImageResource(R.drawable.main_alarms_system_message_icon);
            }
        }

        /**
         * 根据聊天类型和dataId判断是否设置了消息免打扰.
         *
         * @param chatType 会话类型（群聊、好友聊天、临时聊天才可能免打扰）
         * @param dataId 聊天列表中item的唯一ID
         * @return true表示当前聊天项设置了消息免打扰，否则false
         */
        private boolean isSilent(int chatType, String dataId) {
            // Returns false for an empty dataId and for any type other than group, friend or
            // temporary chat (9, 4, 8); otherwise the chat is muted when its message tone
            // preference is switched off.
            return CommonUtils.isStringEmpty(dataId) ? false
                            : ((chatType == 9
                                    || chatType == 4
                                    || chatType == 8)
                                        ? !PreferencesToolkits.isChatMsgToneOpen(getContext(), dataId) : false);
        }

        /**
         * Switches between the list and the "no records" view by list size; e.g. zero rows hides
         * the RecyclerView and shows the hint layout.
         */
        @Override
        protected void dataSetChanged() {
            // listview有数据时显示此listview，否则显示“暂无记录”
            boolean hasItems = getListData().size() > 0;
            llNoAlarms.setVisibility(hasItems ? View.GONE : View.VISIBLE);
            listView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * IM消息列表中每行的ViewHolder封装.
     */
    private class LinearViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views of one row, looked up once per holder so binding does not search the view tree
         * again.
         */
        LinearLayout group = null;
        TextView viewTitle = null;
        TextView viewMsgPrefix = null;
        TextView viewMsgContent = null;
        TextView viewDate = null;
        TextView viewFlagNum = null;
        TextView viewFlagDot = null;
        ImageView viewIcon = null;
        ImageView viewSilentIcon = null;
        ImageView viewIsAlwaysTop = null;
        TextView viewTitleLeftFlag = null;

        /**
         * All ids must exist in the row layout passed to the adapter's constructor.
         */
        public LinearViewHolder(View baseView) {
            super(baseView);

            this.group = baseView.findViewById(R.id.list_balloon_id);
            this.viewTitle = baseView.findViewById(R.id.main_alarms_list_item_titleView);
            this.viewMsgPrefix = baseView.findViewById(R.id.main_alarms_list_item_msgPrefixView);
            this.viewMsgContent = baseView.findViewById(R.id.main_alarms_list_item_msgView);
            this.viewDate = baseView.findViewById(R.id.main_alarms_list_item_dateView);
            this.viewFlagNum = baseView.findViewById(R.id.main_alarms_list_item_flagNumView);
            this.viewFlagDot = baseView.findViewById(R.id.main_alarms_list_item_flagDotView);
            this.viewIcon = baseView.findViewById(R.id.main_alarms_list_item_iconView);
            this.viewSilentIcon = baseView.findViewById(R.id.main_alarms_list_item_silentIconView);
            this.viewIsAlwaysTop = baseView.findViewById(R.id.main_alarms_list_item_alwayTopIconView);
            this.viewTitleLeftFlag = baseView.findViewById(R.id.main_alarms_list_item_titleLeftFlagView);
        }
    }
}
