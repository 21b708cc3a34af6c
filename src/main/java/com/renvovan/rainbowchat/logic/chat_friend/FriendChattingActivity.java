/*
 * Runs the one-to-one chat screen for a single friend. It reads the friend's UID from the
 * launching intent and shows the stored message list for that friend through a filtered copy that
 * drops system-info and revoke messages. An observer on that list keeps the adapter, the unread
 * balloon and the read notices in step with it. onResume and onPause register and clear the shared
 * IM hooks as a pair: the current chat partner, call requests and upload status. The bottom area
 * switches between the keyboard, an emoji/collection tab panel and a more-functions panel, whose
 * pickers, calls and sends return through onActivityResult by request code.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.ObserverMain;
import com.selsatec.android.ToolKits;
import com.selsatec.android.UriToFileHelper;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.normerex.LanUtil;
import com.normerex.ToastMessage;
import com.normerex.adapter.CollectAdapter;
import com.normerex.network.response.CollectResponse;
import com.normerex.util.MediaFileUtil;
import com.teltaria.activity.wallet.SendPacketActivity;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsToolsPopupWindow;
import com.renvovan.rainbowchat.logic.chat_friend.impl.MoreUIWrapperX;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ObserverFactory;
import com.renvovan.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ReSendHelper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.IRealTimeVoiceWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.RealTimeVoiceWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VoiceCallOutDialog;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingListAdapter;
import com.renvovan.rainbowchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rainbowchat.logic.chat_root.impl.AbstractMoreUIWrapper;
import com.renvovan.rainbowchat.logic.chat_root.impl.UnreadMessageBallonWrapper;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.SendFileHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageWrapper;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.renvovan.rainbowchat.logic.sns_friend.ChatInfoActivity;
import com.renvovan.rainbowchat.network.im.MsgType;
import com.renvovan.rainbowchat.network.im.Protocal;
import com.renvovan.rainbowchat.permission2.PermissionManager;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.SoftKeyboardStateHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 好友聊天界面的Activity。
 */
public class FriendChattingActivity extends AbstractChattingActivity
{
    private static final String TAG = "FriendChattingActivity";
    
	/**
	 * 界面上的返回到好友列表按钮.
	 */
	private Button btnBackToFriends = null;
	/**
	 * “+”号按钮，点击后会查看其它更多的功能，如：发送图片、拍照、语音聊天等。
	 */
	private Button btnOpenPlusFunctions;
	/**
	 * 界面上的“发送”按钮.
	 */
	private Button btnSend;
	/**
	 * 当前聊天界面上的好友昵称（界面标题）.
	 */
	private TextView viewNickName;
	/**
	 * 当前聊天界面上的好友的静音状态小图标.
	 */
	private ImageView viewSilentIco;
	/**
	 * 当前聊天界面上的好友的在线状态标签.
	 */
	private TextView viewLiveStatus;
	/**
	 * 界面上的“更多”按钮.
	 */
	private Button btnSeeMore = null;
	/**
	 * “发送语音”按钮，即：toggle按钮.
	 */
	private Button btnSendVoice = null;
	/**
	 * 聊天界面上的消息编辑框.
	 */
	private EditText txtMsg;
	/**
	 * 消息列表界面.
	 */
	private ListView listView;
	
    /**
     * 如果有未读消息，界面是否需要显示回到底部的那个气球按钮。
     */
    private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;
    /**
	 * 聊天消息列表显示所使用的适配器.
	 */
    private FriendChattingListAdapter listAdapter;
    /**
	 * “发送图片”调出的菜单对话框的实例.
	 */
    private SendImageWrapper menuWindowForSendPic = null;
    /**
     * “发送语音”录音对话框的实例.
     * 
     * @see #onDestroy()
     */
    private SendVoiceDialog sendVoiceDialog = null;
    /**
     * 界面根布局对对象(大灰底)。
     */
    private LinearLayout layoutChattingRoot = null;

    /**
     * Container of the emoji/collection tab panel. Its visibility is the toggle state read by the
     * face button. It is hidden when the keyboard opens, when the plus panel opens and when the
     * message list is touched.
     */
    private LinearLayout llTab = null;
    /**
     * Six-column grid of collected items shown under the collection tab; tapping an item sends
     * that item to the friend.
     */
    private RecyclerView rvCollect;

    /**
     * 用户进入当前聊天界面时，初始化时的用户UID。
     */
	private String friendUIDForInit = null;
    /**
     * 好友的最后阅读时间。
     */
	private long lastReadTime = 0;
    /**
     * 是否是通过点击Push消息进入的语音呼叫界面（如果是，则需要直接弹出语音接收提示界面）。
     */
	private boolean startupRealTimeVoiceBeCallingForInit = false;
    /**
     * 通过点击Push消息进入语音呼叫界面时，Push消息的时间戳（如果超出26秒则直接弹出呼叫已超时的提示界面）。
     */
	private long startupRealTimeVoiceBeCallingTimeForInit = 0;
   
    /**
     * 聊天记录列表数据容器。
     * 
	 * @see #chattingDatasObserver
	 */
    private ArrayListObservable<Message> chattingDatas = null;
    /**
     * Filtered copy of chattingDatas without system-info and revoke messages. The adapter displays
     * this list, not chattingDatas. Every refresh rebuilds it in full from getFilter rather than
     * updating it row by row.
     */
    private ArrayListObservable<Message> chattingfilterDatas = new ArrayListObservable<>();
    /**
     * 此obs用于监听聊天记录界面数据的变化，一旦有数据变化就马上通知ui更新.
     * 
     * @see #chattingDatas
     */
    private ObserverMain chattingDatasObserver = null;
    /**
     * 用于更新在线状态ui的Observer。
     */
    private final ObserverMain friendsLiveStatusChangeObs = createFriendsLiveStatusChangeObs();
    /**
     * 用于更新最后阅读状态ui的Observer。
     */
    private final ObserverMain lastReadChangeObs = createLastReadChangeObs();

    /**
     * 好友备注更新时的广播接收器.
     */
    private BroadcastReceiver friendRemarkChangedBR = null;

    /**
     * Bottom container handed to MoreUIWrapperX; the more-functions panel is shown inside it.
     */
    private FrameLayout layoutbottomContent = null;
    /**
     * Created in initChatFunctionsUI. The face button, edit box, plus button and list-touch
     * listeners all call hide() or auto() on it, so they rely on initViews having run first.
     */
    private AbstractMoreUIWrapper moreUIWrapper = null;

    /**
     * 用于延迟切换表情面板与键盘的Handler。
     */
    private Handler handler = new Handler();

    /**
     * UI的礼物工具对话框。
     *
     * @see #onDestroy()
     */
    private GiftsToolsPopupWindow giftsToolsPopupWindow = null;
    /**
     * 用于接收礼物消息用于更新ui在通用聊天页面上。
     */
    private Observer receivedGiftObserverForCommonUI = new ObserverFactory.ReceivedGiftObserverForCommonUI(this);

	/**
     * 实时语聊天模块对象.
     * 
     * @see #initViews(Bundle)
     */
    private IRealTimeVoiceWrapper realTimeVoiceWrapper = null;
    
    /**
     * 收到本地实时语音呼叫消息时的观察者。
     */
    private Observer realTimeVoiceChatRequestObserver = null;
    /**
     * 视频聊天请求观察者。
     */
    private final Observer viodeoChatRequestObserver = new ObserverFactory.ViodeoChatRequestObserver(this);
    /**
     * 文件上传状态改变时的观察者。
     */
    private ObserverMain fileStatusChangedObserver  = createFileStatusChangedObserver();

    /**
     * chatType is set to 0 before super.onCreate, so it already holds the friend-chat value while
     * the base class runs its setup. The gift observer installed after it is cleared again in
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	this.chatType = 0;

        super.onCreate(savedInstanceState);

        // 设置接收礼物消息的通知
        imc().getTransDataListener().setReceivedGiftObserverForCommonUI(receivedGiftObserverForCommonUI);

        // giftsToolsPopupWindow is only created in doShowGiftsToolsPopupWindow, so during a fresh
        // creation this check finds null and does nothing.
        if(this.giftsToolsPopupWindow != null) {
            this.giftsToolsPopupWindow.forParentResume();
        }
    }

    /**
     * Each resume marks this friend as the front chat partner and sends a read notice. It also
     * installs the call-request and upload observers that onPause clears, and adds the two roster
     * observers that deInitToFriend removes. Finally it resets this friend's unread counter and
     * refreshes the online label. The silent icon is visible exactly when the message tone is
     * switched off for this friend.
     */
    @Override
    protected void onResume()
    {
    	super.onResume();

        // 刷新静音标注view
        this.viewSilentIco.setVisibility(PreferencesToolkits.isChatMsgToneOpen(FriendChattingActivity.this, this.friendUIDForInit)?View.GONE:View.VISIBLE);

    	// 记录当前前端正在聊天的对象UID
    	imc().setCurrentFrontChattingUserUID(friendUIDForInit);
    	
        // 发“好友正在阅览您的消息”的指令
		MessageHelper.sendReadMessage(FriendChattingActivity.this, this.friendUIDForInit);

        // 设置实时视频呼叫监听
        imc().getTransDataListener().setViodeoChatRequestObserver(viodeoChatRequestObserver);
        // 设置实时语音呼叫监听
        imc().getTransDataListener().setRealTimeVoiceChatRequestObserver(realTimeVoiceChatRequestObserver);

        // 好友上下线状态变化处理
        RosterElementEntity.addLiveStatusChangeObs(friendsLiveStatusChangeObs);
        // 系统提供阅读状态（信息状态“未读”、“已读”等）变化处理
        RosterElementEntity.addLastReadChangeObs(lastReadChangeObs);

        // 设置文件上传状态改变时的观察者
        imc().getBigFileUploadManager().setFileStatusChangedObserver(fileStatusChangedObserver);

        // 将与该好友的未读消息提示数归零
        imc().getAlarmsProvider().resetFlagNum(4, this.friendUIDForInit, 0, true);

        // 刷新在线状态UI
        refreshLiveStatusUIAuto();
    }

    /**
     * Clears the front-chat marker and the video, voice and upload observers that onResume set, so
     * a paused screen receives no call requests or upload updates. The roster observers are not
     * touched here; they stay registered until onDestroy. An open recording dialog is hidden but
     * kept for reuse.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // 当前登陆用户不在本对象所代表的聊天界面上了
        imc().setCurrentFrontChattingUserUID(null);
        
        // 此对象暂停时，马上不需要本地再处理视频呼叫请求
        imc().getTransDataListener().setViodeoChatRequestObserver(null);
        // 此对象暂停时，马上不需要本地再处理语音呼叫请求
        imc().getTransDataListener().setRealTimeVoiceChatRequestObserver(null);
        // 此对象暂停时不再需要监听文件上传状态改变
        imc().getBigFileUploadManager().setFileStatusChangedObserver(null);
        
		// 本场景退出时自动隐藏录音对话框
		if(sendVoiceDialog != null)
			sendVoiceDialog.hide();
    }
    
    /**
     * Tear-down runs before super.onDestroy. Any voice session is stopped first and the recording
     * dialog is dismissed. Then the adapter is told its parent is gone, and the chat-data and
     * roster observers are detached through deInitToFriend. The gift and collect listeners are
     * cleared next, and the remark broadcast receiver is unregistered last.
     */
    @Override
    protected void onDestroy() 
    {
        // 本对象销毁前，第一时间确保实时语音回话已停止和释放后续相关资源
        this.realTimeVoiceWrapper.stopNoConfirm(true);
        
        // 关闭录音对话框
		if(sendVoiceDialog != null)
			sendVoiceDialog.dismiss();

		// 通知适配器父界面已销毁
		if(listAdapter != null) {
			listAdapter.forParentDestraoy();
		}

		// 把本地用户从正在聊天中移除
		this.deInitToFriend(this.friendUIDForInit);

        // 取消接收礼物消息的通知
        imc().getTransDataListener().setReceivedGiftObserverForCommonUI(null);
        // The collect refresh listener holds this screen, so it goes too.
        imc().getCollectDataProvider().setRefreshListener(null);
        if(this.giftsToolsPopupWindow != null){
            this.giftsToolsPopupWindow.forParentPause();
        }
		
        // 解除广播
        BroadcastToolKits.friendRemarkChanged_UNREGISTER(this, this.friendRemarkChangedBR);
        
        super.onDestroy();
    }
    
    /**
     * Leaving during a live voice call needs confirmation. The dialog's OK stops the call without
     * another prompt and then finishes, while Cancel keeps the screen open. With no call in
     * progress, the screen finishes at once.
     */
    @Override
    public void finish() 
    {
    	if(this.realTimeVoiceWrapper != null && this.realTimeVoiceWrapper.isTalking()) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder
    			.setTitle(R.string.general_prompt)
    			.setMessage(getString(R.string.real_time_chat_end_chatting))
    			.setPositiveButton(R.string.general_ok,
    					(dialog, which) -> {
                            // 用户确认后，先停止实时语音再退出界面
                            realTimeVoiceWrapper.stopNoConfirm(true);

                            // The outer super.finish is called directly; a plain finish() here
                            // would re-enter this override, which would show the dialog again if
                            // the call were still marked as talking.
                            FriendChattingActivity.super.finish();
                        })
    			.setNegativeButton(getString(R.string.general_cancel), null)
    			.show();
    	}
    	else {
    		// 在没有正后台保持实时语音通话的情况下，可以安心地退出界面
    		super.finish();
    	}
    }

    /**
     * 初始化一些变量值.
     */
    protected void initDataFromIntent() 
    {
    	// The parsed intent list is read by position: index 0 is the friend UID, 1 says whether
    	// the screen was opened from a call notification, and 2 is that notification's time in
    	// milliseconds. The casts depend on this order. A null at index 1 or 2 would throw
    	// NullPointerException when unboxed.
    	super.initDataFromIntent();
    	
		// 从Intent中解析出界面传参
		ArrayList intentData = IntentFactory.parseChatIntent(this.getIntent());
		this.friendUIDForInit = (String)intentData.get(0);
		this.startupRealTimeVoiceBeCallingForInit = (Boolean)intentData.get(1);
		this.startupRealTimeVoiceBeCallingTimeForInit = (Long)intentData.get(2);

		// The base-class target fields point at the friend UID. No name is supplied here; the
		// title is filled later from the roster in initToFriend.
		this.toId = this.friendUIDForInit;
		this.toName = null;
    }
    
    /**
     * Order matters here. The list and adapter are built before initToFriend hands them data, and
     * the voice wrapper exists before the call-request observer that wraps its layout. initFaceUI
     * and initCollect run before the tab listeners below, which use faceBoardView and rvCollect.
     */
    protected void initViews(Bundle savedInstanceState) 
    {
		super.initViews(savedInstanceState);
		// 设置本界面要显示的view哦
		setContentView(R.layout.chatting_list_view);


		// 界面上的基本控件初始化
		this.txtMsg = findViewById(R.id.chatting_list_view_msgEdit);
		this.btnSendVoice = findViewById(R.id.chatting_list_view_voiceRecordBtn);
		this.btnSend = findViewById(R.id.chatting_list_view_sendBtn);
		this.btnOpenPlusFunctions = findViewById(R.id.chatting_list_view_plusBtn);
		this.viewNickName = findViewById(R.id.chatting_list_view_nickNameView);
		this.viewSilentIco = findViewById(R.id.chatting_list_view_silentIconView);
		this.viewLiveStatus = findViewById(R.id.chatting_list_view_liveStatusView);
		this.btnBackToFriends = findViewById(R.id.chatting_list_view_backToFriendsBtn);
		this.btnSeeMore = findViewById(R.id.chatting_list_view_seeMoreBtn);
		this.layoutChattingRoot = findViewById(R.id.chatting_list_view_rootLL);
        this.llTab = findViewById(R.id.llTab);
        this.layoutbottomContent = findViewById(R.id.chatting_list_view_bottomContentFL);

		this.listView = findViewById(R.id.chatting_list_view_listView);

		initListViewAndAdapter();
		// 消息列表数据初化
		initToFriend();

		// 实时音频+视频聊天初始化
		this.realTimeVoiceWrapper = new RealTimeVoiceWrapper(this);
		// The same observer object is installed into the transport listener on every onResume.
		// Below it is also called directly to ring for a call that started from a notification.
		this.realTimeVoiceChatRequestObserver = new ObserverFactory.RealTimeVoiceChatRequestObserver(this, this.realTimeVoiceWrapper.getLayoutOfRealTimeVoiceOpr(), this.realTimeVoiceWrapper);
		// 如果本界面是以点击Push消息进来的方式进入（即，还处于语音对话被呼叫的状态），则需要直接让用户迈出“收到来电，是否接听？”等选择（如果呼叫已超时则需要提示）
		if(this.startupRealTimeVoiceBeCallingForInit) {
			// 检查呼叫是否仍在有效时间内（26秒）
			boolean isBeCalling = (System.currentTimeMillis() - this.startupRealTimeVoiceBeCallingTimeForInit) <= RealTimeVoiceMessageHelper.REQUEST_TIMEOUT_MS;
			// 如果呼叫已超时则需要提示
			if(!isBeCalling) {
    			// The call counts as expired when the notification time lies further in the past
    			// than REQUEST_TIMEOUT_MS. With the 26-second limit named in the field note, a
    			// push stamped 30 s ago lands here and one stamped 20 s ago rings. The dialog's
    			// positive button sends the friend a preset text instead of answering.
    			new AlertDialog.Builder(self())
    					.setTitle($$(R.string.general_prompt))
    					.setMessage($$(R.string.real_time_chat_be_request_from_notification_timeout_hint))
    					.setPositiveButton($$(R.string.real_time_chat_be_request_from_notification_timeout_hint_btn),
    							(dialog2, which) -> sendPlainTextMessageImpl($$(R.string.real_time_chat_be_request_from_notification_timeout_hint_message), null))
    					.setNegativeButton($$(R.string.general_cancel), null)
    					.show();
			}
			// 如果尚未超时就直接弹出“收到来电，是否接听？”对话框
			else {
				// 直接通知观察者处理该来电请求
				if (this.realTimeVoiceChatRequestObserver != null)
					this.realTimeVoiceChatRequestObserver.update(null, this.friendUIDForInit);
			}
		}

        // The image wrapper is bound to the root layout and the friend UID. onActivityResult
        // forwards the choose-photo and take-photo results to it.
        this.menuWindowForSendPic = new SendImageWrapper(this, this.layoutChattingRoot, this.friendUIDForInit, Const.CHAT_TYPE_FREIDN$CHAT);

        initChatFunctionsUI();
        initFaceUI();
        initCollect();

        ImageView tabEmojiView = findViewById(R.id.tabEmoji);
        ImageView tabCollectView = findViewById(R.id.tabCollect);
        // The two tabs exclude each other. Tapping one gives it the highlighted background, clears
        // the other's, and shows only its own content view.
        tabCollectView.setOnClickListener(view -> {
                tabEmojiView.setBackground(null);
                tabCollectView.setBackgroundResource(R.drawable.shape_f6);
                rvCollect.setVisibility(View.VISIBLE);
                faceBoardView.setVisibility(View.GONE);
        });
        tabEmojiView.setOnClickListener(view -> {
                tabCollectView.setBackground(null);
                tabEmojiView.setBackgroundResource(R.drawable.shape_f6);
                faceBoardView.setVisibility(View.VISIBLE);
                rvCollect.setVisibility(View.GONE);
        });
        faceBoardView.showLayout();

	}

	/**
	 * The live-status label, the nickname label and the more button share one listener. It opens
	 * the friend info screen with request code 1015, and onActivityResult checks that code for a
	 * deleted friend.
	 */
	@Override
	protected void initListeners() 
	{
        View.OnClickListener openChatInfo = view -> gotoChatInfoActivity(self(), friendUIDForInit, viewNickName.getText().toString());
        
        // 聊天对象在线状态显示的label，点击后调出聊天对象资料界面（与seeMoreBtnXx相同功能，目的是方便用户操作）
		this.viewLiveStatus.setOnClickListener(openChatInfo);
        // 聊天对象在线昵称显示的label，点击后调出聊天对象资料界面（与seeMoreBtnXx相同功能，目的是方便用户操作）
		this.viewNickName.setOnClickListener(openChatInfo);
        // 顶部右侧“更多”按钮功能初化（功能是调出聊天对象的基本信息界面）
		this.btnSeeMore.setOnClickListener(openChatInfo);
		// “发送”按钮点击事件被绑定到方法
		this.btnSend.setOnClickListener( view -> doSendTextMessage());
		// 顶部左侧“返回”按钮点击事件处理
		this.btnBackToFriends.setOnClickListener(view -> finish());

		// “发送语音”按钮的监听器初始化
		this.btnSendVoice.setOnClickListener(view -> {
            // The recording dialog appears only after RECORD_AUDIO is granted. It is created on
            // first use and reused afterwards; onPause hides it and onDestroy dismisses it. The
            // list is scrolled to its last row before the dialog shows.
            PermissionManager.requestPermission_RECORD_AUDIO(self(), (observable, data) -> {
                this.listAdapter.showLastItem();
                if (this.sendVoiceDialog == null)
                    this.sendVoiceDialog = new SendVoiceDialog(FriendChattingActivity.this, FriendChattingActivity.this.friendUIDForInit, Const.CHAT_TYPE_FREIDN$CHAT);
                this.sendVoiceDialog.show();
            }, null);
        });

        initChatFunctionsLisnter();
		
		// The base class gets the adapter built in initViews, so this needs initViews to have run
		// already.
		super.initListViewListenersImpl(this, this.listView, this.listAdapter);
	}

	/**
	 * chattingDatas receives an empty container only when it is still null, and initToFriend later
	 * replaces it with the provider's list. The balloon's click scrolls to the newest row. The
	 * adapter built here reads its rows from chattingfilterDatas.
	 */
	private void initListViewAndAdapter() {

        // 消息列表数据初化
        if(this.chattingDatas == null)
            this.chattingDatas = new ArrayListObservable<>();

        this.unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this, R.id.chatting_list_view_unreadBallonBtn) {
            @Override
            protected void fireOnClickBallon() {
                if(listAdapter != null) {
                    listAdapter.showLastItem();
                }
            }
        };

        // 消息列表数据适配器初化
        this.listAdapter = new FriendChattingListAdapter(this, this.listView, this.friendUIDForInit);
        this.listView.setAdapter(this.listAdapter);
    }

    /**
     * The grid adapter starts from the provider's current collect list. Later lists arrive through
     * the refresh listener, which onDestroy clears. Tapping an item works like a normal outgoing
     * message: one fingerprint from Protocal.genFingerPrint goes into both the local copy stored
     * in the message provider and the network send of the same content and type.
     */
    private void initCollect() {
        rvCollect = findViewById(R.id.rvCollect);
        CollectAdapter adapter = new CollectAdapter(MyApplication.getInstance2().getIMClientManager()
                .getCollectDataProvider().getCollectDatas());
        rvCollect.setLayoutManager(new GridLayoutManager(this, 6, GridLayoutManager.VERTICAL, false));
        rvCollect.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            String fp = Protocal.genFingerPrint();
            CollectResponse.Item item = adapter.getItem(position);
       		// 将发送的消息显示在聊天信息列表UI中
    		MyApplication.getInstance2().getIMClientManager().getMessagesProvider().
    			putMessage(this, FriendChattingActivity.this.friendUIDForInit,
                        new Message(MyApplication.user.getUser_uid(), MyApplication.user.getUsername(),
                                System.currentTimeMillis(), item.getMsg_content(), item.getMsg_type(), 3, 1, fp));

    		// 真正发送聊天消息
            MessageHelper.sendCollectMessage(this, item.getMsg_type(), FriendChattingActivity.this.friendUIDForInit, item.getMsg_content(), fp);
        });

        // The listener ignores refreshes once the screen is finishing or the grid is not set up,
        // so a late refresh leaves the adapter alone.
        MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().setRefreshListener(list -> {
            if (!isFinishing() && rvCollect != null) {
                adapter.setList(list);
            }
        });
    }

    private Button btnOpenFace;

    private FaceBoardView faceBoardView;

	/**
	 * The face button uses llTab's visibility as its state. When the panel is visible, a tap
	 * closes it and shows the keyboard; otherwise a tap opens it and hides the keyboard. Either
	 * way the more panel is hidden at once and the switch is posted 50 ms later on the handler.
	 * Opening the soft keyboard also closes the panel and restores the face icon. Closing the
	 * keyboard changes nothing.
	 */
	private void initFaceUI() {
		this.btnOpenFace = findViewById(R.id.chatting_list_view_openFaceBtn);
        faceBoardView = findViewById(R.id.i_faceboard);

        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(
        getWindow().getDecorView());

        softKeyboardStateHelper
            .addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
                @Override
                public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                    llTab.setVisibility(View.GONE);
                    btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
                }

                @Override
                public void onSoftKeyboardClosed() {

                }
            });
		// The base class receives the face board together with the edit box that selected faces
		// are meant for.
		super.initFaceListenersImpl(this, this.faceBoardView, this.txtMsg);
		this.btnOpenFace.setOnClickListener(view ->{ moreUIWrapper.hide();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (llTab.getVisibility() ==View.VISIBLE) {
                        llTab.setVisibility(View.GONE);
                        btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
                        LanUtil.show_keyboard_from(FriendChattingActivity.this, txtMsg);

                    } else {
                        llTab.setVisibility(View.VISIBLE);
                        btnOpenFace.setBackgroundResource(R.drawable.bbs_chatting_keyboard_btn);
                        LanUtil.hide_keyboard_from(FriendChattingActivity.this, txtMsg);

                    }
                }
            },50);




        });
	}

	/**
	 * Maps each action id of the more panel to its feature and, in most cases, hides the panel
	 * afterwards. The voice call, video call and short video actions first request camera and
	 * microphone access and run only in the grant callback, while hide() runs at once. The short
	 * video, contact card and location actions start screens with request codes 1006, 1011 and
	 * 1013, which onActivityResult dispatches on.
	 */
	private void initChatFunctionsUI() {
        moreUIWrapper = new MoreUIWrapperX(FriendChattingActivity.this, this.layoutbottomContent){
            @Override
            protected void fireChatFunctionsAction(int which) {
                switch (which) {
                    // 选择图片
                    case MORE_ACTION_ID_IMAGE: {
                        FriendChattingActivity.this.menuWindowForSendPic.doChoosePhoto();
                        hide();
                        break;
                    }
                    // 拍照
                    case MORE_ACTION_ID_PHOTO: {
                        FriendChattingActivity.this.menuWindowForSendPic.doTakePhoto();
                        hide();
                        break;
                    }
                    // 实时语音聊天
                    case MORE_ACTION_ID_VOICE_CALL: {
                        // 检查是否具有了摄像头和录音等权限
                        PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(FriendChattingActivity.this, (observable, data) -> {
                            // 发起语音呼叫流程
                            doRealtimeVoiceChat();
                        }, null);
                        hide();
                        break;
                    }
                    // 实时视频聊天
                    case MORE_ACTION_ID_VIDEO_CALL: {
                        // 检查是否具有了摄像头和录音等权限
                        PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(FriendChattingActivity.this, (observable, data) -> {
                            // 发起视频呼叫流程
                            doRealtimeVideoChat();
                        }, null);
                        hide();
                        break;
                    }
                    // 礼物
                    case MORE_ACTION_ID_GIFT: {
                        doShowGiftsToolsPopupWindow();
                        hide();
                        break;
                    }
                    // 文件
                    case MORE_ACTION_ID_FILE: {
                        SendFileHelper.openFileChooser(FriendChattingActivity.this);
                        hide();
                        break;
                    }
                    // 短视频
                    case MORE_ACTION_ID_SHORTVIDEO: {
                        PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(FriendChattingActivity.this, (observable, data) -> {
                            // 短视频录制录像界面
                            Intent intent = IntentFactory.createShortVideoRecordActivityIntent(FriendChattingActivity.this);
                            ActivityCompat.startActivityForResult(FriendChattingActivity.this.self(), intent, 1006, null);
                        }, null);
                        hide();
                        break;
                    }
                    // 名片
                    case MORE_ACTION_ID_CONTACT: {
                        Intent intent = IntentFactory.createUserChooseActivityIntent(FriendChattingActivity.this, 0, Const.CHAT_TYPE_FREIDN$CHAT, friendUIDForInit);
                        ActivityCompat.startActivityForResult(FriendChattingActivity.this.self(), intent, 1011, null);
                        hide();
                        break;
                    }
                    // 位置
                    case MORE_ACTION_ID_LOCATION: {
                        //跳转到位置选择
                        Intent intent = IntentFactory.createGetLocationActivityIntent(FriendChattingActivity.this);
                        ActivityCompat.startActivityForResult(FriendChattingActivity.this.self(), intent, 1013, null);
                        hide();
                        break;
                    }
                    // 暂未开放的功能
                    case 10: {
                        // Shows a not-open toast and, unlike the other actions, leaves the panel
                        // open.
                        ToastMessage.show(FriendChattingActivity.this.getString(R.string.un_open));
                        break;
                    }
                    // 红包
                    case MORE_ACTION_ID_REDPACKET: {
                        // Starts the red-packet screen for this friend through the redPacket
                        // launcher rather than a request code; the launcher's callback receives
                        // the result.
                        redPacket.launch(SendPacketActivity.Companion.getIntent(FriendChattingActivity.this,0,friendUIDForInit));
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Registered as a field initialiser because an activity must register result launchers before
     * it reaches the started state. The callback body is empty, so the returned result is not
     * acted on.
     */
    private ActivityResultLauncher<Intent> redPacket = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult it) {
                }
            });

    /**
     * The plus button, the edit box and touches on the list coordinate the same three surfaces:
     * the keyboard, the more panel and the emoji tab panel. The plus button closes the keyboard
     * and the tab panel and toggles the more panel. Tapping or focusing the edit box hides the
     * more panel. A down, move or up touch on the list closes all three.
     */
    private void initChatFunctionsLisnter() {
        // “＋”按钮：展开/收起更多功能面板
        this.btnOpenPlusFunctions.setOnClickListener(view -> {

            // 关闭键盘
            ToolKits.hideInputMethod(FriendChattingActivity.this, txtMsg);
            // 自动切换更多功能面板的显示
            moreUIWrapper.auto();

            llTab.setVisibility(View.GONE);
            btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
            // 将listview自动显示到底部
            listAdapter.showLastItem();


        });
        // 点击消息编辑框，则面板自动消失
        this.txtMsg.setOnClickListener(view -> {
            // 显示最后一条消息
            listAdapter.showLastItem();
            // 隐藏“＋”展开的面板
            moreUIWrapper.hide();
        });

        this.txtMsg.setOnFocusChangeListener((v, hasFocus) -> {
            // 编辑框获得焦点时，隐藏更多面板
            if(hasFocus) {
                // 隐藏“＋”展开的面板
                moreUIWrapper.hide();
            }
        });


        // 消息编辑框内容变化时自动切换“发送”按钮和“＋”按钮
        this.txtMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                autoSwitchSendAndPlusBtn();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                autoSwitchSendAndPlusBtn();
            }
            @Override
            public void afterTextChanged(Editable s) {
                autoSwitchSendAndPlusBtn();
            }

            // Called from all three TextWatcher callbacks. Any non-empty text shows Send and hides
            // plus, and empty text does the reverse. For example, typing "a" shows Send, and
            // deleting it back to "" brings plus back. In beforeTextChanged the text is still the
            // old one; afterTextChanged then settles the buttons on the new text.
            private void autoSwitchSendAndPlusBtn() {

                String content = txtMsg.getText().toString();

                if(content != null && content.length() > 0) {
                    btnSend.setVisibility(View.VISIBLE);
                    btnOpenPlusFunctions.setVisibility(View.GONE);
                }
                else{
                    btnSend.setVisibility(View.GONE);
                    btnOpenPlusFunctions.setVisibility(View.VISIBLE);
                }
            }
        });

        // 在list上点击时，应该把键盘和面板隐藏
        this.listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_MOVE) {
                    ToolKits.hideInputMethod(FriendChattingActivity.this,
                                             txtMsg);
                    moreUIWrapper.hide();
                    llTab.setVisibility(View.GONE);
                    btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);

                }
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles row clicks after the panels are closed.
                return false;
            }
        });
    }

	/**
	 * The receiver renames the title only when the broadcast's friend_uid equals this chat's
	 * friend; remark changes for other friends are logged and otherwise ignored. onDestroy
	 * unregisters it.
	 */
	@Override
	protected void initBroadCastReciever() {
		super.initBroadCastReciever();
		
		// 好友备注信息更新的广播注册
		this.friendRemarkChangedBR = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String friendUid = intent.getStringExtra("friend_uid");
				String friendNicknameWithRemark = intent.getStringExtra("friend_nickname_with_remark");
				Log.i(TAG, "【好友备注更新】收到 (friendUid="+friendUid+"，friendNicknameWithRemark="+friendNicknameWithRemark+") 已修改完成的广播通知！");
				
				// 这里只要判断一下这个BR的好友备注对象正是本聊天界面聊天对象，就可以立即刷新界面标题栏上的好友昵称
				if(friendUid != null && friendUid.equals(FriendChattingActivity.this.friendUIDForInit)) {
					updateTitle(friendNicknameWithRemark);
					Log.i(TAG, "【好友备注更新】当前聊天界面标题更新成功！");
				}
			}
		};
		BroadcastToolKits.friendRemarkChanged_REGISTER(FriendChattingActivity.this, this.friendRemarkChangedBR);
	}

	/**
	 * 用于更新在线状态ui的Observer。
	 */
	private ObserverMain createFriendsLiveStatusChangeObs() {
		// Created in a field initialiser and added on every resume. Online and offline events for
		// any friend reach it, and refreshLiveStatusUI drops those whose UID is not this chat's
		// friend.
		return new ObserverFactory.FriendLiveStatusChangeObs() {
			@Override
			protected void fireOnline(String friendNickName, String friendUid) {
				refreshLiveStatusUI(friendUid, true);
				
				Log.i(TAG, MessageFormat.format($$(R.string.chat_friend_on_line), friendNickName));
			}
			@Override
			protected void fireOffline(String friendNickName, String friendUid) {
				refreshLiveStatusUI(friendUid, false);
				
				Log.d(TAG, MessageFormat.format($$(R.string.chat_friend_off_line), friendNickName));
			}
		};
	}

	/**
	 * 用于更新阅读状态ui的Observer。
	 */
	private ObserverMain createLastReadChangeObs() {
		return new ObserverMain() {
			protected void updateInMain(Observable o, Object arg) {
				//noop
			}
		};
	}

	/**
	 * 文件上传状态改变时的观察者.
	 */
	private ObserverMain createFileStatusChangedObserver() {
		// Upload status changes redraw the adapter without rebuilding the filtered list. onResume
		// installs this observer and onPause removes it.
		return new ObserverMain() {
			public void updateInMain(Observable observable, Object data) {
				// 仅仅刷新数据UI哦
				listAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * 实时语音聊天的请求。
	 */
	private void doRealtimeVoiceChat() {
		// 根据uid获得该好友完整的数据信息
		RosterElementEntity friend = imc().getFriendsListProvider().getFriendInfoByUid2(this.friendUIDForInit);

		// 正在实时语音通话中时不能再发起新的呼叫
		if(this.realTimeVoiceWrapper != null && this.realTimeVoiceWrapper.isTalking()) {
			new AlertDialog.Builder(self())
				.setTitle($$(R.string.general_faild))
				.setMessage($$(R.string.real_time_chat_request_at_real_time_voice_chating_for_source))
				.setPositiveButton($$(R.string.general_got_it), null)
				.show();
		}
		else {
			// 语音聊天只能在对方在线时才能进行
			if(friend != null && friend.isOnline()) {
				// A voice call is offered only when no call is already active and the friend's
				// roster entry exists and is online. The call-out dialog starts the voice wrapper
				// only once the friend accepts.
				new VoiceCallOutDialog(self(), this.friendUIDForInit) {
					protected void fireEndExtra() {
						// noop
					}
					protected void fireWhenFriendAccept() {
						FriendChattingActivity.this.realTimeVoiceWrapper.start(true, FriendChattingActivity.this.friendUIDForInit, -1);
					}
				}.show();
			} else {
				// A friend missing from the roster is treated as offline; the warning toast names
				// the friend using the current title text.
				WidgetUtils.showToast(self(), MessageFormat.format($$(R.string.general_lover_offline), String.valueOf(this.viewNickName.getText())), WidgetUtils.ToastType.WARN);
			}
		}
	}

	/**
	 * 实时视频聊天的请求。
	 */
	private void doRealtimeVideoChat() {
		// 正在实时通话中时不能再发起新的呼叫
		if(this.realTimeVoiceWrapper != null && this.realTimeVoiceWrapper.isTalking()) {
			// Video calls use the same busy check as voice calls. The online check happens inside
			// gotoRealtimeVideoChatCall.
			new AlertDialog.Builder(self())
				.setTitle($$(R.string.general_faild))
				.setMessage($$(R.string.real_time_chat_request_at_real_time_voice_chating_for_source))
				.setPositiveButton($$(R.string.general_got_it), null)
				.show();
		}
		else {
			// 转向视频聊天邀请界面
			gotoRealtimeVideoChatCall(this, FriendChattingActivity.this.friendUIDForInit, String.valueOf(viewNickName.getText()));
		}
	}

	/**
	 * 输入框输入的普通文本消息（iOS上面叫“Text”）请求。
	 */
	private void doSendTextMessage() {
		// 发送消息
		sendPlainTextMessageImpl( (observable, data) -> {
            // 文本发送成功后清空输入编辑框
            txtMsg.setText("");
        });
	}

    /**
     * The popup is built on first use and kept for later calls; only then is it resumed and its
     * gift data loaded. Each call shows it at the bottom centre, with the plus button as the
     * parent view.
     */
    public void doShowGiftsToolsPopupWindow() {
    	if(this.giftsToolsPopupWindow == null) {
            this.giftsToolsPopupWindow = new GiftsToolsPopupWindow(false, this, this.friendUIDForInit);
            this.giftsToolsPopupWindow.forParentResume();

            // 首次显示前加载礼物数据
            this.giftsToolsPopupWindow.loadGiftsData();
        }
    	this.giftsToolsPopupWindow.showAtLocation(this.btnOpenPlusFunctions,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

	/**
	 * 输入框输入的普通文本消息（iOS上面叫“Text”）请求。
	 * 
	 * @param callback 消息发送完成后的回调观察者
	 */
	protected void sendPlainTextMessageImpl(Observer callback) {		
		// Sends the edit box text as it is; the callback passed by doSendTextMessage clears the
		// box after the send.
		String msgContent = this.txtMsg.getText().toString();
		sendPlainTextMessageImpl(msgContent, callback);
	}

	/**
	 * Public, so other code such as the expired-call dialog can send a preset text. MessageHelper
	 * sends it asynchronously to this chat's friend and receives the given callback.
	 */
	public void sendPlainTextMessageImpl(String msg, Observer callback) {

		// 异步发送文本消息
		MessageHelper.sendPlainTextMessageAsync(FriendChattingActivity.this, FriendChattingActivity.this.friendUIDForInit, msg, callback);
	}

	/**
	 * If the friend is no longer in the roster, a dialog explains this and closes the screen on
	 * confirmation; chattingDatas then stays the empty container and no observer is attached.
	 * Otherwise it sets the title and status and takes the friend's message list from the
	 * provider. It fills the filtered copy, attaches the observer and points the adapter at the
	 * filtered rows. It then scrolls to the newest row unless doHighlightOnceMessage reports that
	 * it handled a message to highlight.
	 */
	private void initToFriend() {
		// 根据uid获得该好友完整的数据信息
		RosterElementEntity friend = imc().getFriendsListProvider().getFriendInfoByUid2(this.friendUIDForInit);
		if (friend == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(self());
            builder
                .setTitle($$(R.string.general_prompt))
                .setMessage(ToolKits.i18n(this, R.string.chat_has_been_not_lover_hint, this.friendUIDForInit))
                .setPositiveButton($$(R.string.general_got_it), (dialog2, which) -> finish())
                .show();
        } else {
			// 在界面上显示对方昵称（已自动显示[备注]名称的逻辑）
			updateTitle(friend.getNickNameWithRemark());
			// 自动刷新在线状态ui
			refreshLiveStatusUI(this.friendUIDForInit, friend.isOnline());

			// 创建数据观察者
			this.chattingDatasObserver = createChattingDatasObserver();
			// 取出与该好友的聊天数据容器
			this.chattingDatas = imc().getMessagesProvider().getMessages(this, friend.getUser_uid());
			this.chattingfilterDatas.putDataList(getFilter(),false);
			// 给list数据容器加上观察者
			this.chattingDatas.addObserver(this.chattingDatasObserver);
			// 将最新的聊天数据交给适配器以便在ui上显示
			this.listAdapter.setListData(this.chattingfilterDatas.getDataList());
			this.listAdapter.notifyDataSetChanged();

			if(!doHighlightOnceMessage(listView)){
                listAdapter.showLastItem();
            }

		}
	}

	/**
	 * Builds a new list on each call. It keeps the message order and drops only TYPE_SYSTEAM$INFO
	 * and TYPE_REVOKE entries, so [text, revoke, image, system-info] becomes [text, image]. It
	 * reads chattingDatas directly, so it needs that field to be set.
	 */
	private ArrayList<Message> getFilter() {
		ArrayList<Message> tmp=new ArrayList<>();
		for(Message message :chattingDatas.getDataList()){
			if(message.getMsgType() != MsgType.TYPE_SYSTEAM$INFO && message.getMsgType() != MsgType.TYPE_REVOKE)
				tmp.add(message);
		}
		return tmp;
	}

	/**
	 * 此obs用于监听聊天记录界面数据的变化，一旦有数据变化就马上通知ui更新.
	 * 
	 * @see #chattingDatasObserver
	 * @see #initToFriend()
	 */
	private ObserverMain createChattingDatasObserver() {
		// On every change the filtered list is rebuilt, the read check runs and the adapter
		// redraws. When arg carries update data, an outgoing message always scrolls to the bottom.
		// For other updates, the list follows if the user is already at the bottom; if not, each
		// add notice raises the unread balloon by one.
		return new ObserverMain() {
			@Override
			protected void updateInMain(Observable o, Object arg) {
                chattingfilterDatas.putDataList(getFilter(), false);

                if(!chattingfilterDatas.getDataList().isEmpty()) {
                    // Only the newest filtered message decides the read notice: its type must be
                    // below TYPE_SYSTEAM$INFO and its sender must not be the logged-in user. While
                    // that holds, every change notification sends another read notice, even one
                    // that adds nothing.
                    Message lastMsg = chattingfilterDatas.get(chattingfilterDatas.getDataList().size() - 1);
                    // 如果收到的最后一条消息不是自己发送的（且是图片/文本这真正的聊天消息,而非简单的提示类消息），则发“已阅读”指令
                    if (lastMsg.getMsgType() < MsgType.TYPE_SYSTEAM$INFO && !lastMsg.getSenderId().equals(MyApplication.user.getUser_uid()))
                        MessageHelper.sendReadMessage(FriendChattingActivity.this, FriendChattingActivity.this.friendUIDForInit);
                }

                listAdapter.notifyDataSetChanged();


                if(arg != null) {
                    // Any non-null arg from chattingDatas is expected to be an
                    // UpdateDataToObserver; the cast has no type check.
                    ArrayListObservable.UpdateDataToObserver n = (ArrayListObservable.UpdateDataToObserver) arg;

                    // 如果是自已发出的消息（添加新行时）需要自动滚动到底部
                    if (n.getExtraData() != null && ((Message) n.getExtraData()).isOutgoing()) {
                        if (listAdapter != null)
                            listAdapter.showLastItem();
                    } else {
                        // Worked case: the user has scrolled up to history and two incoming
                        // messages are added, so the balloon count rises by 2. Scrolling back to
                        // the bottom later resets it through onScrollToBottom.
                        boolean lastRowVisble = listAdapter.isLastItemVisible();
                        // 列表最后一行并不可见（说明用户正在阅览历史）
                        if(!lastRowVisble) {
                            if (n != null && n.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
                                // 未读消息提示按钮右上角的未读Flag数量累加
                                if (unreadMessageBallonWrapper != null)
                                    unreadMessageBallonWrapper.addUnreadCount(1);
                            }
                        }
                        // 否则，自动显示最新消息到界面底部
                        else {
                            if (listAdapter != null) {
                                listAdapter.showLastItem();
                            }
                        }
                    }
                }
			}
		};
	}

	/**
	 * 更新当前聊天界面顶部显示的好友昵称。
	 */
	private void updateTitle(String nickName) {
		this.viewNickName.setText(nickName);
	}

	/**
	 * Looks the friend's list up again from the provider and stores it back into chattingDatas,
	 * then detaches the data observer from it. The two roster observers are removed whether or not
	 * the list is found.
	 */
	private void deInitToFriend(String friendUid) {
		// 首先拿到聊天数据容器
		this.chattingDatas = imc().getMessagesProvider().getMessages(this, friendUid);
		if(this.chattingDatas != null) {
			// 删除数据观察者
			if(this.chattingDatasObserver != null)
				this.chattingDatas.removeObserver(this.chattingDatasObserver);
		}

		// 取消上下线状态observe（与onResume()中的添加相对应）
		RosterElementEntity.removeLiveStatusChangeObs(this.friendsLiveStatusChangeObs);

		// 取消阅读状态observe
		RosterElementEntity.removeLastReadChangeObs(this.lastReadChangeObs);
	}

	/**
	 * A friend missing from the roster is shown as offline rather than leaving the label
	 * unchanged.
	 */
	private void refreshLiveStatusUIAuto() {
		RosterElementEntity friend = imc()
				.getFriendsListProvider().getFriendInfoByUid2(this.friendUIDForInit);

		if (friend != null) {
			refreshLiveStatusUI(this.friendUIDForInit, friend.isOnline());
		} else {
			refreshLiveStatusUI(this.friendUIDForInit, false);
		}
	}

	/**
	 * Ignores a null UID and any UID other than this chat's friend. For this friend, the label
	 * text and its left icon switch together between the online and offline forms.
	 */
	private void refreshLiveStatusUI(String changedFriendUid, boolean isOnline) {
		if (changedFriendUid != null
				&& changedFriendUid.equals(this.friendUIDForInit)) {
			if (isOnline) {
				this.viewLiveStatus
						.setText(R.string.chat_activity_livestatus_onlie_desc);
				WidgetUtils.setDrawLeft(self(),
						R.drawable.sns_friend_list_form_item_status_online_ico2,
						this.viewLiveStatus);

			} else {
				this.viewLiveStatus
						.setText(R.string.general_offline);
				WidgetUtils.setDrawLeft(self(),
						R.drawable.sns_friend_list_form_item_status_offline_ico2,
						this.viewLiveStatus);
			}
		}
	}

    /**
     * The friend-deleted check comes before the RESULT_OK filter, so it does not depend on that
     * filter. Every later branch runs only for RESULT_OK. A take-photo result whose URI resolves
     * to a video file path is sent as a video; any other result goes to the image wrapper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 好友信息界面：结果码 2002 表示要删除好友了，关掉本聊天窗口
        if (requestCode == 1015 && resultCode == ChatInfoActivity.RESULT_FRIEND_DELETED)
            finish();
        // Cancelled pickers, captures and chooser screens end here without effect.
        if(resultCode != RESULT_OK)
            return;

        // 本地图片选择
    	if (requestCode == SendImageWrapper.REQUEST_CODE_CHOOSE_PHOTO)
            this.menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
        // 拍照或拍视频
        else if(requestCode == SendImageWrapper.REQUEST_CODE_TAKE_PHOTO) {
            if(data != null && MediaFileUtil.isVideoFileType(UriToFileHelper.getPath(this, data.getData()))){
                this.sendVideo( data.getData());
            }else
                this.menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
        }
        // 礼物对话框
        else if(requestCode == 1003) {
            // The gift result is passed on only when the popup has already been created.
            if (this.giftsToolsPopupWindow != null)
                this.giftsToolsPopupWindow.forParentAvtivityResult();
        }
        // 文件发送
        else if(requestCode == SendFileHelper.REQUEST_CODE_CHOOSE_FILE) {
            SendFileHelper.onParantActivityResult(this, requestCode, resultCode, data, Const.CHAT_TYPE_FREIDN$CHAT, this.friendUIDForInit, null);
        }
        // 短视频录制返回
        else if(requestCode == 1006) {
            // 1006, 1011 and 1013 match the short video, contact card and location screens started
            // from the more panel; the base class handles their returned data.
            super.onActivityResult_shortVideoRecordComplete(data);
        }
        // 联系人选择和 群组选择
        else if (requestCode == 1011) {
            super.onActivityResult_contactSelectedComplete(this, this.listAdapter, data);
        }
        // 位置选择
        else if (requestCode == 1013) {
            super.onActivityResult_locationSelectedComplete(this, data);
        }
    }

	/**
	 * The base class calls this hook. It rebuilds the filtered list before redrawing, because the
	 * adapter shows chattingfilterDatas and would not see changes in chattingDatas otherwise.
	 */
	@Override
	protected void notifyListDataSetChanged() {
		this.chattingfilterDatas.putDataList(getFilter(), false);
		this.listAdapter.notifyDataSetChanged();
	}

    /**
     * 弹出好友信息界面。
     *
     * @param context 用于startActivity()
     * @param friendUID 要查看其资料的好友uid
     * @param defaultFriendNickName 要查看其资料的好友昵称
     */
	public static void gotoChatInfoActivity(Activity context, String friendUID, String defaultFriendNickName) {
        // Started for result with code 1015, so onActivityResult can close this chat when the
        // friend is deleted on the info screen.
        context.startActivityForResult(IntentFactory.createChatInfoIntent(context, friendUID, defaultFriendNickName), 1015);
	}

	/**
	 * 弹出实时视频聊天的呼叫界面（对方可在线状态才能进行呼叫）。
	 *
	 * @param context 用于startActivity()
	 * @param friendUID 要与之视频通话的好友uid
	 * @param defaultFriendNickName 要与之进行实时视频通话的好友的昵称
	 */
	public static void gotoRealtimeVideoChatCall(Activity context, String friendUID, String defaultFriendNickName) {
		// 根据uid获得该好友完整的数据信息
		RosterElementEntity friend = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(friendUID);
		// 视频聊天只能在对方在线时才能进行
		if(friend != null && friend.isOnline()){
			// 直接弹出视频聊天邀请界面
	    	Intent intent = IntentFactory.createVideoCallOutIntent(context, friendUID);
            // The call screen opens only for a friend who is in the roster and online. The
            // nickname argument is used only in the offline toast.
            context.startActivity(intent);
		} else {
			WidgetUtils.showToast(context, ToolKits.i18n(context, R.string.general_lover_offline, defaultFriendNickName), WidgetUtils.ToastType.WARN);
		}
	}


	@Override
	protected EditText getInputView() {
		return this.txtMsg;
	}

	/**
	 * 聊天界面消息列表的adapter.
	 */
	private class FriendChattingListAdapter extends AbstractChattingListAdapter {

		/**
		 * 构造器.
		 *
		 * @param context activity上下文
		 * @param listView 气泡布局容器
		 * @param friendUid 本次界面产生对应的好友
		 */
		public FriendChattingListAdapter(Activity context, ListView listView, String friendUid) {
			// Built with the friend UID and true. Rows come from chattingfilterDatas through
			// getChattingDatas, so display, scrolling and the last-row check all work on the
			// filtered list.
			super(context, listView, friendUid, true);
		}

		@Override
		protected ArrayListObservable<Message> getChattingDatas() {
			return chattingfilterDatas;
		}

		@Override
		protected void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean localDatas, String fileName, String fp) {
			// Sends only when localDatas is true and the type is 1 or 2. Any other combination
			// sends nothing here.
			if(localDatas) {
				// 图片消息
				if(msgType == MsgType.TYPE_IMAGE) {
					// The image and voice sends go to the activity's friendUIDForInit. They reuse
					// the caller's fingerprint fp instead of creating a new one and pass no
					// callback.
					MessageHelper.sendImageMessageAsync((Activity)this.context, friendUIDForInit, fileName, fp, null);
				}
				// 语音消息
				else if(msgType == MsgType.TYPE_VOICE) {
					MessageHelper.sendVoiceMessageAsync((Activity)this.context, friendUIDForInit, fileName, fp, null);
				}
			}
		}

		/**
		 * Pairs with the counting in the data observer: reaching the bottom clears the unread
		 * count that built up while the user read history.
		 */
		@Override
		protected void onScrollToBottom() {
			// 滚动到底部时隐藏ui上未读提示Ball
			if(unreadMessageBallonWrapper != null)
				unreadMessageBallonWrapper.resetUnreadCount();
		}

		@Override
		protected void reSendImpl(Message data) {
			// Resending uses the base adapter's friendUID rather than the activity's
			// friendUIDForInit.
			ReSendHelper.reSend((Activity)this.context, data, this.friendUID);
		}
	}
}
