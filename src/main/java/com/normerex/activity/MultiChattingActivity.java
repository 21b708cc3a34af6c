/*
 * Shows a chat screen that sends each text, image, voice, file, card, location, video or saved
 * item to several friends at once. The friend uids arrive as a list in the launch intent and are
 * joined into one comma-separated string. That string is the receiver for the list adapter and for
 * the sends made here. Text, image and saved-item sends are also added to the screen's list
 * through addData, so they appear at once without waiting for the server. The bottom area switches
 * between the keyboard, a tab panel with emoji and saved items, and the plus-button function
 * panel. Actions in that panel start activities whose results come back in onActivityResult by
 * request code.
 */
package com.normerex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.ObserverMain;
import com.selsatec.android.ToolKits;
import com.selsatec.android.UriToFileHelper;
import com.selsatec.android.widget.AProgressDialog;
import com.normerex.LanUtil;
import com.normerex.ToastMessage;
import com.normerex.adapter.CollectAdapter;
import com.normerex.network.response.CollectResponse;
import com.normerex.util.MediaFileUtil;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsToolsPopupWindow;
import com.renvovan.rainbowchat.logic.chat_friend.impl.MoreUIWrapperX;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ObserverFactory;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ReSendHelper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.IRealTimeVoiceWrapper;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingListAdapter;
import com.renvovan.rainbowchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rainbowchat.logic.chat_root.impl.AbstractMoreUIWrapper;
import com.renvovan.rainbowchat.logic.chat_root.impl.UnreadMessageBallonWrapper;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.SendFileHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageWrapper;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.renvovan.rainbowchat.permission2.PermissionManager;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.SoftKeyboardStateHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 多人群发聊天界面：同一条消息会发送给传入的所有好友.
 */
public class MultiChattingActivity
        extends AbstractChattingActivity 
{
    /**
     * Passes the receivers under the "data" extra, which initDataFromIntent reads back and joins.
     * The list must hold at least one uid.
     */
    public static void newIntent(Context context, ArrayList<String > friend_uids) {
        Intent intent = new Intent(context, MultiChattingActivity.class);
        intent.putStringArrayListExtra("data", friend_uids);
        context.startActivity(intent);
    }
	private final static String TAG = MultiChattingActivity.class.getSimpleName();

	/** 返回“联系人列表”界面按钮和更多菜单点击按钮 */
	private Button btnBackToFriends = null;
	private Button btnSeeMore = null;
    private Button btnSendVoice = null;
    private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;
    private SendImageWrapper menuWindowForSendPic = null;
    private SendVoiceDialog sendVoiceDialog = null;

	private LinearLayout layoutChattingRoot = null;

	/** 承显示聊天消息的界面LISTVIEW容器 */
	private ListView listView;
    private FriendChattingListAdapter listAdapter;

    /** 消息输入框 */
    private EditText txtMsg;
    /** 发送消息按钮 */
    private Button btnSend;
	/** 加号按钮 */
	private Button btnOpenPlusFunctions;
	private FaceBoardView faceBoardView;
	private Button btnOpenFace;
	/** 接收消息的好友UID列表（以逗号分隔） */
	private String friendUIDForInit = "";
	/** 在本界面被打开时是否有正通话中的实时语音消息（用户正在被通话中）（用于自动打开”正在被通话中“对话框） */
	private boolean startupRealTimeVoiceBeCallingForInit = false;
	/** 在本界面被打开时是否有正通话中的、并且是通话开始时间大于0的实时语音消息（用户正在被通话中）（用于自动打开”正在被通话中“对话框） */
	private long startupRealTimeVoiceBeCallingTimeForInit = 0;

	/**
	 * The message list behind the screen. The inner adapter returns this same object from
	 * getChattingDatas, so it works on this list.
	 */
	private ArrayListObservable<Message> chattingDatas = null;

	/** 聊天功能区域容器（包含具体显示聊天功能的各子区域且可左右滑动切换查看） M（more） */
	private FrameLayout layoutbottomContent = null;
	private LinearLayout llTab;
	/** AbstractBottomContentWrapper接口的具体子类实现（可在派生子类Activity中进行自定义扩展实现） */
	private AbstractMoreUIWrapper moreUIWrapper = null; // 使用接口可以方便扩展，而不用受基础功能实现的限制（用户可自已定义）

	private RecyclerView rvCollect=null;
	private AProgressDialog aProgressDialog=null;

    private GiftsToolsPopupWindow giftsToolsPopupWindow = null;
    /** 收到礼物消息的观察者UI接口实现 */
    private Observer receivedGiftObserverForCommonUI = new ObserverFactory.ReceivedGiftObserverForCommonUI(this);

    /** 音视频各种功能：通话中的通用UI交互功能等的包装对象 */
    private IRealTimeVoiceWrapper realTimeVoiceWrapper = null;
    /** 音频通话请求观察者对象 */
	private Observer realTimeVoiceChatRequestObserver = null;
	/** 视频通话请求观察者对象 */
	private final Observer viodeoChatRequestObserver = new ObserverFactory.ViodeoChatRequestObserver(this);

	/**
	 * Created with the activity on the main thread. It is used to run the emoji/keyboard toggle 50
	 * ms after the face button is clicked.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// 聊天界面 聊天类型
		this.chatType = 0;
		// chatType is set to 0 before this call, so the value is already in place while the
		// parent's onCreate runs.
		super.onCreate(savedInstanceState);

		// 绑定收到礼物消息的通知UI接口
		imc().getTransDataListener().setReceivedGiftObserverForCommonUI(receivedGiftObserverForCommonUI);
		
		// 调用礼物功能窗口Window的forParentxxx接口
		if(giftsToolsPopupWindow != null)
			giftsToolsPopupWindow.forParentResume();
	}

	/** 文件传输状态自动刷新观察者对象 */
	private ObserverMain fileStatusChangedObserver = createFileStatusChangedObserver();

	/** 文件传输状态自动刷新观察者对象 */
	private ObserverMain createFileStatusChangedObserver()
	{
		// Built during field initialization, before listAdapter exists. It reads listAdapter only
		// when notified, which must come after initListViewAndAdapter has run.
		return new ObserverMain()
		{
			@Override
			public void updateInMain(Observable observable, Object data)
			{
				listAdapter.notifyDataSetChanged();
			}
		};
	}

	@Override
	protected void onDestroy()
	{
        // 注意：请在本界面销毁时记得手动销毁此声音录制对话框，否则当本页面退出销毁时
        //     会报错：“android.view.WindowLeaked: Activity xxx has leaked window that was originally added here!”
        //     错误！
        if(sendVoiceDialog != null)
            // 此代码只能放在super.onDestroy()之前，否则会报android.view.WindowLeaked导致应用崩溃闪退
            sendVoiceDialog.dismiss();
        //
        if(listAdapter != null)
        	// 通知Adapter，本界面销毁了
        	listAdapter.forParentDestraoy();
        // The app-wide provider would otherwise keep this screen through its refresh listener.
        MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().setRefreshListener(null);

        super.onDestroy();
	}
    
    


	@Override
	public void finish() {
		super.finish();
	}

	@Override
    protected void initDataFromIntent()
    {
    	super.initDataFromIntent();

		IntentFactory.parseChatIntent(getIntent());
		StringBuffer sb=new StringBuffer();
		// Appends every uid followed by a comma, e.g. ["a","b"] gives "a,b,".
		for (String friend: getIntent().getStringArrayListExtra("data")){
			sb.append(friend).append(",");
		}

		// Drops the trailing comma: "a,b," has length 4 and substring(0,3) gives "a,b". With an
		// empty list the length is 0, so substring(0,-1) throws. The result becomes both toId and
		// the receiver string used throughout the screen.
		toId = friendUIDForInit = sb.substring(0,sb.length()-1);
		toName = null;
    }

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);

        // The layout must be set before any findViewById call below.
        this.setContentView(R.layout.chatting_list_view);
		llTab=findViewById(R.id.llTab);
		aProgressDialog =new AProgressDialog(this);
        
		txtMsg = ((EditText) findViewById(R.id.chatting_list_view_msgEdit));
		btnSendVoice = ((Button) findViewById(R.id.chatting_list_view_voiceRecordBtn));
        btnSend = ((Button) findViewById(R.id.chatting_list_view_sendBtn));
		btnOpenPlusFunctions = ((Button) findViewById(R.id.chatting_list_view_plusBtn));
		btnBackToFriends = ((Button) findViewById(R.id.chatting_list_view_backToFriendsBtn));
		btnSeeMore = ((Button) findViewById(R.id.chatting_list_view_seeMoreBtn));
		layoutChattingRoot = ((LinearLayout) findViewById(R.id.chatting_list_view_rootLL));
		layoutbottomContent = ((FrameLayout) findViewById(R.id.chatting_list_view_bottomContentFL));

		// 刷新ListView
		listView = ((ListView) findViewById(R.id.chatting_list_view_listView));

		initListViewAndAdapter();
		initChatFunctionsUI();
		// 表情界面
		initFaceUI();

		initCollect();

		ImageView tab_emoji=findViewById(R.id.tabEmoji);
		ImageView tab_collect=findViewById(R.id.tabCollect);
		// The two tabs act as exclusive switches. The chosen tab gets the shape_f6 background and
		// its content becomes visible. The other tab's background is cleared and its content
		// hidden.
		tab_collect.setOnClickListener(v->{
			tab_emoji.setBackground(null);
			tab_collect.setBackgroundResource(R.drawable.shape_f6);
			rvCollect.setVisibility(View.VISIBLE);
			faceBoardView.setVisibility(View.GONE);
		});

		tab_emoji.setOnClickListener(v->{
			tab_collect.setBackground(null);
			tab_emoji.setBackgroundResource(R.drawable.shape_f6);
			faceBoardView.setVisibility(View.VISIBLE);
			rvCollect.setVisibility(View.GONE);
		});
		faceBoardView.showLayout();
        // Image sending is bound to the comma-joined uids with the group chat type. Voice, files
        // and cards elsewhere in this screen use the friend chat type.
        menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, friendUIDForInit, Const.CHAT_TYPE_GROUP$CHAT);
	}

    @Override
    protected EditText getInputView() {
        return txtMsg;
    }

    @Override
	protected void initListeners()
	{
		// 发送消息按钮事件监听器
		btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends before hiding the keyboard. doSendTextMessage also empties the input box.
                doSendTextMessage();
			LanUtil.hide_keyboard_from(MultiChattingActivity.this,txtMsg);
            }
        });

		// 返回“联系人列表”界面按钮事件监听器
		btnBackToFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

		// 给语音留言按钮添加事件监听器
		btnSendVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lambda runs only after record-audio permission is granted. The dialog is
                // created once with the joined uids and reused on later taps.
                PermissionManager.requestPermission_RECORD_AUDIO(self(), (observable, data) -> {
                    // null表示无失败回调，本句表示申请录音权限，成功后要执行的回调逻辑方法由此句手动指定
                    listAdapter.showLastItem();
                    if (sendVoiceDialog == null)
                    {
                        sendVoiceDialog = new SendVoiceDialog(MultiChattingActivity.this, friendUIDForInit, Const.CHAT_TYPE_FREIDN$CHAT);
                    }
                    sendVoiceDialog.show();
                }, null);
            }
        });

		// 给加号按钮添加事件监听器
		initChatFunctionsLisnter();
		
		// 注意：listenr部份写在此句时一定要针置listView讲，因为父类中还有针对header和footer的listener
		//     否则此句会把父类中设置的listerner全部覆盖掉
		super.initListViewListenersImpl(this, listView, listAdapter);
	}

	/**
	 * Creates chattingDatas only when it is null, so a repeated call keeps the existing messages.
	 * The adapter is rebuilt each time and reaches that list through getChattingDatas.
	 */
	private void initListViewAndAdapter() {

        if (chattingDatas == null) {
            chattingDatas = new ArrayListObservable<Message>();
        }

        // 实例化和初始化消息显示气球对象
        unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this, R.id.chatting_list_view_unreadBallonBtn) {
            @Override
            protected void fireOnClickBallon() {
                // 列表滚动到底部（即显示最新的那条消息）
                if (listAdapter != null) {
                    listAdapter.showLastItem();
                }
            }
        };

        // 显示数据
        listAdapter = new FriendChattingListAdapter(this, listView, friendUIDForInit);
        listView.setAdapter(listAdapter);
    }

	private void initFaceUI() {
		// 表情按钮
		btnOpenFace = ((Button) findViewById(R.id.chatting_list_view_openFaceBtn));
		faceBoardView = findViewById(R.id.i_faceboard);

		// When the soft keyboard opens, the tab panel is hidden and the face button returns to its
		// emoji icon, so the keyboard and the tab panel are not shown together.
		new SoftKeyboardStateHelper(getWindow().getDecorView()).addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
			@Override
			public void onSoftKeyboardOpened(int keyboardHeightInPx) {
				llTab.setVisibility(View.GONE);
				btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
			}

			@Override
			public void onSoftKeyboardClosed() {

			}
		});

		// 点击“表情”按钮事件监听器
		super.initFaceListenersImpl(this, faceBoardView, txtMsg);
		// Hides the plus panel first, then toggles 50 ms later. If the tab panel is visible, it is
		// closed, the emoji icon is restored and the keyboard is shown. Otherwise the panel opens,
		// the button shows the keyboard icon and the keyboard is hidden.
		btnOpenFace.setOnClickListener(v -> {
			moreUIWrapper.hide();
			handler.postDelayed(() -> {
				if(llTab.getVisibility()==View.VISIBLE){
					llTab.setVisibility(View.GONE);
					btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
					// 执行键盘弹出的方法
					LanUtil.show_keyboard_from(MultiChattingActivity.this, txtMsg);
				}else{
					llTab.setVisibility(View.VISIBLE);
					btnOpenFace.setBackgroundResource(R.drawable.bbs_chatting_keyboard_btn);
					LanUtil.hide_keyboard_from(MultiChattingActivity.this,txtMsg);
				}
			},50);
		});
	}

	private void initChatFunctionsUI()
	{
		// Maps panel view ids to actions. The request codes started here (1011 for cards, 1006 for
		// short video, 1013 for location) are handled by the matching cases in onActivityResult.
		moreUIWrapper = new MoreUIWrapperX(this, layoutbottomContent){
			
			@Override
			protected void fireChatFunctionsAction(int viewID) {
				switch(viewID)
				{
				// 点击了“发送图片按钮”
				case 1:{
					menuWindowForSendPic.doChoosePhoto();
					hide();
				}
				break;
				// 点击了“拍照”按钮
				case 2:{
					menuWindowForSendPic.doTakePhoto();
					hide();
				}
				break;
				// Id 10 only shows the not-open message and leaves the panel open. Ids not listed
				// do nothing.
				case 10:
					ToastMessage.show(MultiChattingActivity.this.getString(R.string.un_open));
					break;
				case 6:{
					SendFileHelper.openFileChooser(MultiChattingActivity.this);
					hide();
				}
				break;
				// 点击了“发送名片”
				case 8:{
					Intent it = IntentFactory.createUserChooseActivityIntent(MultiChattingActivity.this,
							0, Const.CHAT_TYPE_FREIDN$CHAT, friendUIDForInit);
					ActivityCompat.startActivityForResult(MultiChattingActivity.this.self(), it, 1011, null);
					hide();
					break;
				}
				// 点击了“短视频录制”
				case 7:{

					// The hide() call below runs at once, not after permission is granted. The
					// recorder opens only from the granted callback.
					PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(MultiChattingActivity.this, (observable, data) -> {
						// null表示无失败回调，本句表示申请相机和录音权限，成功后要执行的回调逻辑方法由此句手动指定
						Intent intent = IntentFactory.createShortVideoRecordActivityIntent(MultiChattingActivity.this);
						ActivityCompat.startActivityForResult(MultiChattingActivity.this.self(), intent, 1006, null);
					}, null);

					hide();
					break;
				}
				// 点击了“发送位置”
				case 9:{
					Intent it = IntentFactory.createGetLocationActivityIntent(MultiChattingActivity.this);
					ActivityCompat.startActivityForResult(MultiChattingActivity.this.self(), it, 1013, null);

					hide();
					break;
				}
				default:{}
				}
			}
		};
	}
    
    @SuppressLint({"ClickableViewAccessibility", "WrongConstant"})
	private void initChatFunctionsLisnter()
	{
		// 点击“加号”时事件监听器
		btnOpenPlusFunctions.setOnClickListener(v -> {
			//隐藏软键盘
			ToolKits.hideInputMethod(MultiChattingActivity.this, txtMsg);
			// 以自动方式显示“发送图片”和“拍照”等界面View
			moreUIWrapper.auto();
			// The tab panel is closed and the face button reset, so only the plus panel stays open
			// in the bottom area. The list then scrolls to the newest message.
			llTab.setVisibility(View.GONE);
			btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
			listAdapter.showLastItem();
		});

		// 点击输入栏时事件监听器
		txtMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listAdapter.showLastItem();

                // 隐藏底部扩展内容界面
                moreUIWrapper.hide();
            }
        });

		// 输入栏获得焦点时事件监听器
		txtMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					// 隐藏底部扩展内容界面（避免出现切换到输入法键盘界面时bug，在键盘右下角会多出一个多功能控件）
					moreUIWrapper.hide();
			}});

		// 如果输入栏中有内容就显示发送消息按钮、没有时就显示加号按钮（用户体验效果时）
		txtMsg.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// All three TextWatcher callbacks run the same check. In beforeTextChanged it
				// still sees the old text, and the later two calls bring the buttons in line with
				// the new text.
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

			private void autoSwitchSendAndPlusBtn() {
				// Non-empty input shows Send and hides the plus button, and empty input does the
				// reverse, so exactly one of the two is visible.
				String s = txtMsg.getText().toString();
				if (s != null && s.length() > 0) {
					// 显示发送按钮
					btnSend.setVisibility(View.VISIBLE);
					btnOpenPlusFunctions.setVisibility(View.GONE);
				} else {
					// 显示“+”按钮
					btnSend.setVisibility(View.GONE);
					btnOpenPlusFunctions.setVisibility(View.VISIBLE);
				}
			}
		});

		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down, move and up events all close the keyboard, the plus panel and the tab
				// panel.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_UP:
						//隐藏软键盘
						ToolKits.hideInputMethod(MultiChattingActivity.this, txtMsg);
						moreUIWrapper.hide();
						llTab.setVisibility(View.GONE);
						btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
						break;
					default:
						break;
				}
				// Returns false so the ListView still receives the touch and scrolls or handles
				// clicks as usual.
				return false;
			}
		});
	}

	/**
	 * 发送按钮被点击时要调用的代码实现方法.
	 */
	private void doSendTextMessage()
	{
		// 文本消息（解析后的消息文本中本身所包含的表情魔术字符串将被保持原样而不是被替换）
		sendPlainTextMessageImpl(null);
		// 发送后清空输入框
		txtMsg.setText("");
	}

    protected void sendPlainTextMessageImpl(Observer observer)
    {
		// Reads the input box at call time, so doSendTextMessage must clear the box only after
		// this call returns. Clearing it earlier would send "".
		sendPlainTextMessageImpl(txtMsg.getText().toString(), observer);
    }


	public void sendPlainTextMessageImpl(String content, Observer observer)
	{
		// Sends one message addressed to the whole comma-joined receiver string, then adds a local
		// copy with type 0 without waiting for the async send. Content is not checked for
		// emptiness here; the send button is visible only when the input has text.
		MessageHelper.sendPlainTextMessageAsync(
				this,
				friendUIDForInit,
				content,
				observer);

		// 0：文本消息
		addData(content, 0);
	}

	public void addData(String content, int type) {
		// Builds the local item with the signed-in user's uid and name as sender. Callers pass
		// type 0 for text, 1 for images, and the saved item's own type for collected items.
		Message data = MessageExt.prepareChatMessageData_incoming(MyApplication.user.getUser_uid()
				, MyApplication.user.getUsername(), content, this, -1, type);
		// Send status is set to 1 at once, and nothing in this method updates it from the async
		// send.
		data.setSendStatus(1);
		// Adding and refreshing immediately makes the new item show without a reload.
		listAdapter.addItem(data);
		listAdapter.notifyDataSetChanged();
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }


        switch (requestCode) {
            // 选择图片完成
            case 1001: {
                // The picked image's URI goes through menuWindowForSendPic, and the value
                // sendImage returns is added to the list as type 1.
                addData(sendImage(menuWindowForSendPic.getImageFromUri(data.getData())),1);
            }
            break;
            // 拍照或录像完成
            case 1002: {
                // A camera result can be a photo or a video, and the resolved file path decides
                // which. A video goes to sendVideo with no local item added here. A photo takes
                // the same path as case 1001.
                Uri uri = menuWindowForSendPic.resultUri(requestCode, data);
                String filename= UriToFileHelper.getPath(this, uri);
                if(MediaFileUtil.isVideoFileType(filename)){
                    sendVideo(uri);
                }else {
                    addData(sendImage(menuWindowForSendPic.getImageFromUri(uri)),1);
                }
            }
            break;

            case 1003:
            {
                // 通知礼物功能窗口
                if(giftsToolsPopupWindow != null)
                    giftsToolsPopupWindow.forParentAvtivityResult();
            }
            break;
            case 1004:
            {
                // SendFileProcessor takes several receivers separated by "|".
                SendFileHelper.onParantActivityResult(this, requestCode, resultCode, data, Const.CHAT_TYPE_FREIDN$CHAT, friendUIDForInit.replace(",", "|"), null);
            }
            break;
            case 1006:
            {
                // Result of the short-video recorder started by panel id 7 with request code 1006.
                super.onActivityResult_shortVideoRecordComplete(data);
            }
            break;
            case 1011:
            {
                // Result of the card chooser started by panel id 8 with request code 1011.
                onActivityResult_contactSelectedComplete(this, listAdapter, data);
            }
            break;
            case 1013:
            {
                // Result of the location picker started by panel id 9 with request code 1013.
                super.onActivityResult_locationSelectedComplete(this, data);
            }
            break;
            case 1015:
			{
				if (resultCode == 2002) {
					// 注意：解散群成功后，就该直接退出本聊天界面啦（即关闭本Activity）
					this.finish();
				}
			}
            break;
            default: {
            }
        }
    }

	@Override
	protected void notifyListDataSetChanged()
	{
		listAdapter.notifyDataSetChanged();
	}

    private void initCollect(){
        rvCollect=findViewById(R.id.rvCollect);
		// Saved items are laid out in a vertical grid with 6 columns.
		rvCollect.setLayoutManager(new GridLayoutManager(this,6, GridLayoutManager.VERTICAL,false));
		// The adapter starts with the provider's current saved items. Later updates arrive through
		// the refresh listener set below.
		CollectAdapter collectAdapter=new CollectAdapter(MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().getCollectDatas());
		rvCollect.setAdapter(collectAdapter);

		collectAdapter.setOnItemClickListener((adapter, view, position) -> {
			CollectResponse.Item item=collectAdapter.getItem(position);
			// 为每个接收者在本地保存一条收藏消息
			for(String toId:friendUIDForInit.split(",")){
				// Stores one local copy per receiver. For "a,b" this makes two putMessage calls,
				// each stamped with the current time and carrying the item's content and type.
				MyApplication.getInstance2().getIMClientManager().getMessagesProvider()
						.putMessage(this,toId, new Message(MyApplication.user.getUser_uid()
						,MyApplication.user.getUsername(),System.currentTimeMillis(),
						item.getMsg_content(),item.getMsg_type(),3,1));
			}

			// The network send goes out once to the whole comma-joined string, and this screen's
			// own list gets a single item.
			MessageHelper.sendCollectMessage(this,item.getMsg_type(),
					friendUIDForInit, item.getMsg_content(),null);
			addData(item.getMsg_content(),item.getMsg_type());
		});

		// The listener is held by the app-wide provider. It skips updates once the screen is
		// finishing or the grid is missing, and onDestroy clears it.
		MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().setRefreshListener(items -> {
			if(isFinishing()) return;
			if(rvCollect==null) return;
			collectAdapter.setList(items);
		});

	}

	public void showLoading(){
		// aProgressDialog is created in initViews, so showLoading and hideLoading work only after
		// that has run.
		aProgressDialog.show();
	}

	public void hideLoading(){
		aProgressDialog.dismiss();
	}

	/**
	 * 消息列表で、itemをクリックも長く押しても、すべての反応を実装するためにListViewのAdapterを実装します。
	 */
	private class FriendChattingListAdapter extends AbstractChattingListAdapter
    {
		/**
		 * toCUID is the comma-joined receiver string, so the parent adapter sees all receivers as
		 * one id.
		 */
		public FriendChattingListAdapter(Activity context, ListView refreshableView, String toCUID)
        {
            super(context, refreshableView, toCUID, true);
        }

		@Override
		protected ArrayListObservable<Message> getChattingDatas() {
			return chattingDatas;
		}

		@Override
        protected void sendImageOrVoiceMessageAsyncImpl(int mode, boolean needEncryption, String friend_uid, String file)
        {
			// Sends only when needEncryption is true. Mode 1 sends an image and mode 2 a voice
			// file, each passed friendUIDForInit and friend_uid. Any other mode, or a false flag,
			// sends nothing.
			if (needEncryption) {
				// 1：图片，2：语音
				if (mode == 1) {
					MessageHelper.sendImageMessageAsync((Activity) context, friendUIDForInit, friend_uid, file, null);
				} else if (mode == 2) {
					MessageHelper.sendVoiceMessageAsync((Activity) context, friendUIDForInit, friend_uid, file, null);
				}
			}
        }

		@Override
        protected void onScrollToBottom()
        {
			// 滚动到了列表底部，那么就认为用户已读了此底部消息，那么未读消息数应该要清零
			if(unreadMessageBallonWrapper != null)
				unreadMessageBallonWrapper.resetUnreadCount();
        }

        @Override
        protected void reSendImpl(Message data)
		{
            // Resends the given message through ReSendHelper using friendUID rather than
            // friendUIDForInit.
            ReSendHelper.reSend((Activity)context, data, friendUID);
        }
	}
}
