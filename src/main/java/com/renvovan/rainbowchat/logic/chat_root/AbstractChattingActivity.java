/*
 * Base activity for the chat screens. It keeps the screen awake while the screen is in the
 * foreground and registers two broadcast receivers that refresh the message list and close the
 * revoke progress dialog. Long-pressing a message row opens a float menu for copy, revoke, delete,
 * resend, collect and reply. Subclasses provide the input view and a list refresh hook, and set
 * chatType, toId and toName; most actions read these three fields to choose the MessageHelper (0),
 * TMessageHelper (1) or GMessageHelper (2) path. Revoking shows a progress dialog, records a
 * session with the revoking manager and sends an async command, and the delivery broadcast then
 * hides the dialog. Further helpers highlight one message found by fingerprint once, and send
 * images, short videos, contact cards and locations.
 */
package com.renvovan.rainbowchat.logic.chat_root;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bumptech.glide.Glide;
import com.selsatec.android.BitmapHelper;
import com.selsatec.android.ToolKits;
import com.selsatec.android.UriToFileHelper;
import com.selsatec.android.widget.AProgressDialog;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.file.FileHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.normerex.BaseViewModel;
import com.normerex.LanUtil;
import com.normerex.activity.MultiChattingActivity;
import com.normerex.activity.MultiChoiceActivity;
import com.normerex.network.HttpClient;
import com.normerex.network.bean.GroupEntity;
import com.normerex.network.request.CollectRequest;
import com.normerex.view.ChoiceDialog;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.cache.MessagesProvider;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.logic.chat_root.face.EmojiUtil;
import com.renvovan.rainbowchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rainbowchat.logic.chat_root.impl.MessageRevokingDialogProgess;
import com.renvovan.rainbowchat.logic.chat_root.impl.MessageRevokingManager;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FaceEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.renvovan.rainbowchat.network.im.MsgType;
import com.renvovan.rainbowchat.network.im.Protocal;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

/**
 * 聊天界面的基类Activity：用于整合单聊、组聊等聊天功能。
 */
public abstract class AbstractChattingActivity extends DataLoadableActivity
{
	private static final String TAG = AbstractChattingActivity.class.getSimpleName();
	
	/**
	 * Intent extra key. initDataFromIntent copies its value into highlightOnceMsgFingerprint,
	 * which both highlight methods then read.
	 */
	public static final String INTENT_KEY_HIGHLIGHT_ONECE_MSG$FINGERPRINT = "__highlight_msg_fp__";

	/**
	 * Created in onCreate. onResume acquires it and onPause releases it, so the screen stays on
	 * only while this screen is in the foreground.
	 */
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Action ids carried by the float menu items. The click listener switches on them, so each one
	 * must stay distinct.
	 */
	protected final int CONTEXT_MENU_ID_COPY = 1;

	protected final int CONTEXT_MENU_ID_REVOKE = 2;
	protected final int CONTEXT_MENU_ID_DELETE = 3;

	protected final int CONTEXT_MENU_ID_RESEND = 4;

	protected final int CONTEXT_MENU_ID_COLLECT = 5;

	protected final int CONTEXT_MENU_ID_ANSWER = 6;

	/**
	 * getInputView is the box the reply action fills. notifyListDataSetChanged is called by both
	 * broadcast receivers and by the highlight method.
	 */
	protected abstract EditText getInputView();
    protected abstract void notifyListDataSetChanged();

    /** 显示悬浮菜单的位置，为触摸点（手指按下时的点） */
    protected Point floatMenuShowPoint = new Point();

    /** 当前聊天界面类型 */
    protected int chatType = -1;
    /** 对方的uid（值时可能是个人（单聊）、也可能是个组id（群聊）） */
    protected String toId = null;
    /** 对方的可在UI上显示的名称 */
    protected String toName = null;

    /**
     * Set when the user starts a resend from the menu. The resend launcher's callback reads it
     * once the picker returns, so it always holds the message whose resend was started most
     * recently.
     */
    private Message resendMessage;

	/**
	 * 消息撤回统一进度
	 */
	protected MessageRevokingDialogProgess messageRevokingDialogProgess = null;
	/**
	 * 指指定要高亮显示此条消息，可能是定位消息、也可以是消息内容的关键字搜索/定位这是时传过来的消息指纹特征码。
	 * <p>
	 * <b>注1：</b>指定此字段后只会高亮消息一次，一次高亮后自动取消。“一次高亮”的实现可以防止列表滑动后界面弹出时重复的定位到本条消息，只让其在首次弹出时自动定位一次即可。<br>
	 * 
	 * 注2：此参数由外界在打开聊天界面时传入，真实的高亮动作由 {@link AbstractChattingActivity} 类来执行。
	 */
	protected String highlightOnceMsgFingerprint = null;

	/**
	 * 位置消息中的预览图片在上传完成后的广播接收者。
	 */
	private BroadcastReceiver locationMsgPreviewImgUploadedBR = null;
	
	/**
	 * 消息撤回指令送达的结果广播。
	 */
	protected BroadcastReceiver revokeCMDRecievedBR = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // 获得WakeLock，允许应用程序保持唤醒状态
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // One lock per activity instance, created here so that onResume and onPause never see it
        // null.
        wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK,
                "Rainbowchat:My Lock");
	}

	@Override
	protected DataFromServer queryData(String... viewObjectIDs) {
		// No server query is made, which matches initViews turning off loading on create.
		return null;
	}

	@Override
	protected void initDataFromIntent() {
		// Null means there is nothing to highlight. In that case both highlight methods only log a
		// warning and return.
		highlightOnceMsgFingerprint = getIntent().getStringExtra(INTENT_KEY_HIGHLIGHT_ONECE_MSG$FINGERPRINT);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// Turns off the automatic data load, so queryData is not relied on when the screen is
		// created.
		setLoadDataOnCreate(false);

		// Both receivers are stored in fields so that onDestroy can unregister the same instances.
		initBroadCastReciever();
	}

	@Override
	protected void refreshToView(Object viewObject) {

    }

	/**
	 * The highlight flag lives on a message object held by the app-wide provider, so it is reset
	 * before the screen goes away. Otherwise the message would still be marked the next time the
	 * chat is opened.
	 */
	@Override
    protected void onDestroy() {
		// 强制取消唯一进的高亮显示（如果有必要）
    	undoHighlightOnceMessage();

        // unregister位置消息小地图图片的自动上传成功通知
    	BroadcastToolKits.locationMsgPreviewImgUploaded_UNREGISTER(this, locationMsgPreviewImgUploadedBR);
    	// unregister消息撤回指令送达的广播
        BroadcastToolKits.revokeCMDRecieved_UNREGISTER(this, revokeCMDRecievedBR);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 屏幕常亮
        wakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 退出聊天界面后，允许屏幕休眠
        wakeLock.release();
    }
	
	/**
	 * 注册位置消息预览图保存完成、消息撤回指令送达这两个广播的接收者。
	 */
	protected void initBroadCastReciever()
	{
        // 注册位置消息小地图图片的自动上传成功通知
		BroadcastToolKits.locationMsgPreviewImgUploaded_REGISTER(this, locationMsgPreviewImgUploadedBR = new BroadcastReceiver(){
			@Override
                public void onReceive(Context context, Intent intent){
                // The file name is only logged. The whole list is redrawn so that any row showing
                // that preview picks up the saved image.
                String fname = intent.getStringExtra("fname");
				Log.i(TAG, "【聊天界面-收到位置消息地图预览图" + fname + "保存完成的通知！】");
				notifyListDataSetChanged();
			}
		});

		// The intent carries two fingerprints: one for the revoke command itself and one for the
		// message being revoked.
		BroadcastToolKits.revokeCMDRecieved_REGISTER(this, revokeCMDRecievedBR = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent){
				//撤回指令的指纹码
				String fpForRevokeCMD = intent.getStringExtra("fp_for_revoke_cmd");
				//操作员实际要撤回的消息的指纹码
				String fpForMessage = intent.getStringExtra("fp_for_message");

				// The message fingerprint, not the command fingerprint, is what gets passed to the
				// dialog on hiding.
				Log.i(TAG, "【消息撤回】收到 fpForMessage="+fpForMessage+"、fpForRevokeCMD="+fpForRevokeCMD+" 已通过QoS确认送达的广播通知！");

				// 消息撤回、发送完成后隐藏进度条
				hideMessageRevokingProgess(false, fpForMessage);
				// 立即通知UI刷新
				notifyListDataSetChanged();
			}
		});
	}

	/**
	 * 注册ListView上面的长按事件：弹出相应功能菜单，比如：复制、删除、重发、撤回等。
	 *
	 * @param lv 消息列表
	 * @param adapter 消息列表的adapter
	 */
	protected void initListViewListenersImpl(final Activity activity, ListView lv, final AbstractChattingListAdapter adapter) {
		// The listener always returns true, so the long press is consumed even when the position
		// is invalid or the message is null.
		lv.setOnItemLongClickListener((parent, view, position, id) -> {
            // Guards against positions outside the adapter's data, for example header rows or a
            // list that changed during the press.
            if(adapter.checkIndexValid(position))
            {
                //** 长按消息后，弹出一个菜单，允许用户执行复制、重发、删除、撤回等功能
                Message m = adapter.getListData().get(position);
                if(m != null)
                {
                    // The menu is rebuilt on every press, and items are added in display order.
                    // For an outgoing, revocable, non-control text message the order is copy,
                    // revoke, delete, resend, reply, so which = 4 maps to reply.
                    ArrayList<MenuItem> menuContents = new ArrayList<>();
                    //** 文字消息，允许“复制”
                    if(m.getMsgType() == MsgType.TYPE_TEXT) {
						menuContents.add(new MenuItem().setItem(getString(R.string.menu_copy)).setItemActionId(CONTEXT_MENU_ID_COPY).setItemResId(R.drawable.chatting_popmenu_copy_ico));
					}

                    //** 消息是否允许撤回
                    if(messageCanBeRevoke(m)) {
						menuContents.add(new MenuItem().setItem(getString(R.string.menu_revoke)).setItemActionId(CONTEXT_MENU_ID_REVOKE).setItemResId(R.drawable.chatting_popmenu_revoke_ico));
					}

                    //** 控制类消息不允许删除
					if (!m.isControl()) {
						menuContents.add(new MenuItem().setItem(getString(R.string.menu_delete)).setItemActionId(CONTEXT_MENU_ID_DELETE).setItemResId(R.drawable.chatting_popmenu_delete_ico));
					}
					// Resend is offered for every message type. Only the type and the text are
					// forwarded later.
					menuContents.add(new MenuItem().setItem(getString(R.string.menu_resend)).setItemActionId(CONTEXT_MENU_ID_RESEND).setItemResId(R.drawable.chatting_popmenu_revoke_ico));

					// Collect appears only for image messages, and reply only for text messages.
					if (m.getMsgType() == MsgType.TYPE_IMAGE) {
						menuContents.add(new MenuItem().setItem(getString(R.string.menu_collect)).setItemActionId(CONTEXT_MENU_ID_COLLECT).setItemResId(R.drawable.chatting_popmenu_copy_ico));
					}
					if (m.getMsgType() == MsgType.TYPE_TEXT) {
						menuContents.add(new MenuItem().setItem(getString(R.string.sns_friend_strange_message_form_reply)).setItemActionId(CONTEXT_MENU_ID_ANSWER).setItemResId(R.drawable.chatting_popmenu_revoke_ico));
					}

					FloatMenu floatMenu = new FloatMenu(activity, 118);
					floatMenu.items(menuContents);

					// which indexes into the same menuContents list handed to floatMenu, so the
					// two must stay in step.
					floatMenu.setOnItemClickListener((dialog, which) -> {
						MenuItem item = menuContents.get(which);
						if (item != null) {
							switch(item.getItemActionId())
							{
								case CONTEXT_MENU_ID_COPY:
									// Copies getText() as it is, so this menu entry is only added
									// for text messages.
									ToolKits.copyTextToClipborad(activity, m.getText());
									WidgetUtils.showToast(activity, getString(R.string.copy_success), WidgetUtils.ToastType.OK);
									break;
								case CONTEXT_MENU_ID_REVOKE:
									//** 执行消息撤回
									doMessageRevoking(chatType, m, toId, toName);
									break;
								case CONTEXT_MENU_ID_DELETE:
									//** 弹出删除对话框让用户确认
									doMessageDelete(chatType, m.getFingerPrintOfProtocal(), toId);
									break;
								case CONTEXT_MENU_ID_RESEND:
                                    // The callback below matches the chosen option by comparing it
                                    // with these same string resources, so the labels and the
                                    // comparisons must come from the same strings.
                                    List<String> action = new ArrayList<>();
                                    action.add(getString(R.string.friend));
                                    action.add(getString(R.string.team));
									ChoiceDialog choiceDialog = new ChoiceDialog(this, action, (String t) -> {
                                        if (t.equals(getString(R.string.friend)))
                                        {
											// The picker gets type 0 for friends and 2 for groups.
											// It returns that type in the "type" extra, and
											// doMessageResend branches on it.
											resendLauncher.launch(MultiChoiceActivity.Companion.getIntent(AbstractChattingActivity.this, 0, getString(R.string.friend)));
                                        }
                                        if (t.equals(getString(R.string.team)))
                                        {
											resendLauncher.launch(MultiChoiceActivity.Companion.getIntent(AbstractChattingActivity.this, 2, getString(R.string.team)));
                                        }
                                        return null;
                                    });
                                    choiceDialog.show();
                                    // Assigned right after the dialog is shown. The launcher
                                    // callback only runs after the picker returns, so it still
                                    // sees this message.
                                    resendMessage = m;
									break;
								case CONTEXT_MENU_ID_COLLECT:
									// Posts the current user's uid, the message's parent
									// fingerprint, its type and its text. On success the cached
									// collect list is refreshed.
									BaseViewModel.Companion.doPost(HttpClient.getApi().collectByMember(new CollectRequest(
											MyApplication.user.getUser_uid(), m.getFingerPrintOfParent(),
											m.getMsgType(), m.getText())), it -> {
										MyApplication.getInstance2().getIMClientManager().getCollectDataProvider().refreshData();
										return null;
									});
									break;
								case CONTEXT_MENU_ID_ANSWER:
									// Quotes at most 20 characters. A 25-character text becomes
									// its first 20 characters followed by "...".
									String content = m.getText();
									if (content.length() > 20) {
										content = content.substring(0, 20) + "...";
									}
									getInputView().setText(m.getSenderDisplayName() + "：“" + content + "” \n" + getString(R.string.sns_friend_strange_message_form_reply) + "：");
									// Puts the cursor after the quoted prefix so the user types
									// the reply at the end.
									getInputView().setSelection(getInputView().getText().length());
									// The keyboard is opened 250 ms later through a Handler on the
									// current (main) thread, not at once.
									new Handler().postDelayed(() -> LanUtil.show_keyboard_from(this, getInputView()), 250);
									break;
								default:
									break;
							}
						}
					});
                    // The point comes from the last ACTION_DOWN recorded in dispatchTouchEvent, so
                    // the menu opens where the long press began.
                    floatMenu.show(floatMenuShowPoint);
                }
            }
            return true;
        });
	}

	/**
	 * Registered in a field initializer, so registration happens before the activity starts, as
	 * the Activity Result API requires.
	 */
	private ActivityResultLauncher<Intent> resendLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			if (result.getResultCode() == Activity.RESULT_OK) {
                // A missing "type" extra defaults to 0, the friend path. "data" holds the chosen
                // receiver ids.
                doMessageResend(result.getData().getIntExtra("type", 0), resendMessage, result.getData().getStringArrayListExtra("data"));
			}
		}
	});

	/**
	 * 注册表情面板上选择表情和“删除”按钮点击事件的监听器。
	 *
	 * @param faceBoardView 表情键盘
	 * @param txtMsg 文本编辑框
	 */
	protected void initFaceListenersImpl(final Activity parentActivity, FaceBoardView faceBoardView, final EditText txtMsg) {
		faceBoardView.setOnOperationListener(new FaceBoardView.FaceOnOperationListener(){
			/**
			 * 对话框中某一个表情按钮被单击时的回调实现。
			 */
			@Override
			public void selectedIEmoji(FaceEntity iEmoji) {
				/// dbg
				System.out.println("-----表情事件---好友聊天点击了iEmoji="+iEmoji.getDesc());

				// The span covers the whole description text. The stored text stays the
				// description string, while the box draws it as an image.
				SpannableString ss = new SpannableString(iEmoji.getDesc());

				// The emoji is drawn as a square at 1.2 times the text size. For example, a 40 px
				// text size gives a 48×48 px drawable.
				int size = (int) (txtMsg.getTextSize() * 1.2);
				// 获得iEmoji对应的drawable
				Drawable d = EmojiUtil.getEmojiDrawableByDesc(parentActivity, iEmoji.getDesc(), size, size);
				// 用一组SpannableString经过span类的setSpan方法，把组表情符号插入到占位字符中，需要的字符串即被替换掉
				ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), 0, iEmoji.getDesc().length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// 获得当前编辑框最后光标索引位置
		        int curIndex = txtMsg.getSelectionEnd(); 
		        
		        // 将表情样式的字符串插入到 EditText 中光标所在的位置
		        Editable editable = txtMsg.getText(); 	
		        // Inserts at the cursor when it sits inside the text, and appends otherwise.
		        if(curIndex < editable.length())
		        	// 如果当前光标位置不在EditText的最后（即emoji的字符插入到中间）
		        	editable.insert(curIndex, ss);  
		        else
		        	// 当前光标位置在EditText的最后（即emoji的字符追加到最后）
		        	editable.append(ss);
		        // 将编辑好的Spannable 显示到编辑框
		        txtMsg.setText(editable);

		        // 设置哟表盘当前编辑框光标位置（字符串插入后，新的光标位置为：当前位置+被插入的placeholder的字符串长度）
		        txtMsg.setSelection(curIndex+ss.length());
			}
			/**
			 * 表情面板上"删除"按钮被点击时的实现。
			 * <p>
			 * 原理是模拟一次系统删除键的回删
			 */
			@Override
			public void selectedBackSpaceInIEmoji() {
				/// dbg
				System.out.println("-----表情事件---点击了模拟系统删除键");
				// A full down-then-up pair of the delete key is sent, so the EditText applies its
				// normal backspace at the cursor.
				txtMsg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		        txtMsg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			}
	    });
	}

	/**
	 * 显示正在融恒撤回消息的进度框（确保同一时间只允许一个撤回）。
	 *
	 * @param fingerPrint 要撤回消息（控制指令）的指纹特征码
	 */
	protected void showMessageRevokingProgess(String fingerPrint) {
		// Any dialog still open is hidden with true and dropped first, so at most one revoke
		// dialog exists at a time.
		if(messageRevokingDialogProgess != null) {
			messageRevokingDialogProgess.hide(true, null);
			messageRevokingDialogProgess = null;
		}

		// In this subclass the back key does more than close the dialog: it also finishes the chat
		// screen unless that is already finishing.
		messageRevokingDialogProgess = new MessageRevokingDialogProgess(this) {
			@Override
			protected void backPressed() {
				super.backPressed();
				// 撤回进度框被返回键取消后，关闭本界面
                if (!AbstractChattingActivity.this.isFinishing())
                    AbstractChattingActivity.this.finish();
            }
		};

		// 显示（等待）进度条
		messageRevokingDialogProgess.show(fingerPrint);
	}

	/**
	 * 隐藏消息撤回进度框。
	 *
	 * @param fingerPrint 要撤回消息（控制指令）的指纹特征码
	 */
	protected void hideMessageRevokingProgess(boolean cancelOnly, String fingerPrint) {
		// Always hides with false and the given fingerprint, then clears the field, so further
		// calls do nothing until a new dialog is shown.
		if(messageRevokingDialogProgess != null) {
			messageRevokingDialogProgess.hide(false, fingerPrint);
			messageRevokingDialogProgess = null;
		}
	}

	/**
	 * 执行消息的重发（转发给选中的好友或群）。
	 *
	 * @param chatType 选中的接收对象类型（0为好友，其它为群）
	 * @param m 消息本身
	 * @param friendIds 选中的接收对象id
	 */
	protected void doMessageResend(int chatType, final Message m, List<String> friendIds) {
		// 只选中了一个接收对象
		if(friendIds.size() == 1) {
			// The chatType parameter here is the picker's type (0 or 2) and hides the field of the
			// same name. Type 0 goes through MessageHelper and any other value through
			// GMessageHelper. Only the message type and its text are passed on.
			if (chatType == 0)
				MessageHelper.multiSend(this, m.getMsgType(), friendIds.toArray(new String[0]), m.getText());
			else
				GMessageHelper.multiSend(this, m.getMsgType(), friendIds.toArray(new String[0]), m.getText());
		}
		// 选中了多个接收对象
		else {
			if (chatType == 0)
				MessageHelper.multiSend(this, m.getMsgType(), friendIds.toArray(new String[0]), m.getText());
			else
				GMessageHelper.multiSend(this, m.getMsgType(), friendIds.toArray(new String[0]), m.getText());
		}
	}

	/**
	 * 执行消息撤回。
	 *
	 * @param chatType 区分单聊、群聊（时，消息的撤回流程是不一样的）
	 * @param message 要撤回的消息
	 * @param toId 消息发给谁的id（好友uid或群id）
	 * @param toName 消息发给谁的name（好友昵称或群组名称等）
	 */
	protected void doMessageRevoking(int chatType, final Message message, final String toId, final String toName)
	{
		// A null message ends the revoke with an error dialog, before any dialog or session is
		// created.
		if(message == null) {
			// 日志跟踪
			Log.w(TAG, "【消息撤回】doMessageRevoking中，message == null！");
			WidgetUtils.showWithDialog(this, $$(R.string.general_error), "无法撤回消息，请重启应用后再试！");
			return;
		}

      	// 群主撤回时不受撤回时长限制
      	final boolean isOwnerRevoke = chatType == 2 && GroupsProvider.isThisGroupOwner(toId);

		// Everyone other than a group owner gets the time-limit prompt once the revoke window has
		// passed. No command is sent in that case.
		if(!isOwnerRevoke
				&& !messageIsNotTimeoutForRevoke(message)) {
			WidgetUtils.showWithDialog(this, $$(R.string.general_prompt)
					, MessageFormat.format($$(R.string.chat_message_has_timeout_for_revoke), Const.CHATTING_MESSAGE_CAN_BE_REVOKE_TIME));
			// 尝试撤回已超时的消息时，直接给出超时提示即可
			return;
		}

		final boolean isGroupChat = chatType == 2;
		// 群聊使用父指纹，其它使用协议指纹
		String fingerPrintForRevoke = isGroupChat ? message.getFingerPrintOfParent() : message.getFingerPrintOfProtocal();

        // 显示正在融恒撤回消息的进度框（确保同一时间只允许一个撤回）
        showMessageRevokingProgess(fingerPrintForRevoke);

        // 群聊中撤回的不是自已发的消息时，拼出成员的信息
        RevokedMeta revokedMeta = MessageRevokingManager
                .constructRevokedMetaForOperator(fingerPrintForRevoke
                        , (isGroupChat&&!message.isOutgoing())?message.getSenderId():null
                        , (isGroupChat&&!message.isOutgoing())?message.getSenderDisplayName():null
                );
        // When no RevokedMeta is built, no command is sent and no session is started, so the
        // progress dialog closes again.
        if(revokedMeta == null) {
            hideMessageRevokingProgess(true, null);
            return;
        }

        // 生成本次撤回的指纹
        String fingerPrintOfRevoke = Protocal.genFingerPrint();

        // 开启一个撤回会话（记录要撤回的消息相关信息）
        MessageRevokingManager.MessageBeRevoke mbr = MessageRevokingManager.MessageBeRevoke.create(chatType, message);
        // The session is recorded under the command fingerprint before the command is sent, so it
        // is already in place when the command's delivery is reported.
        if(mbr != null) {
            // 发送撤回指令前记录准备要running的撤回会话信息
			MyApplication.getInstance2().getIMClientManager().getMessageRevokingManager()
					.revokeStart(fingerPrintOfRevoke, mbr);

			// 发送撤回指令
            if (chatType == 0)
                MessageHelper.sendRevokeMessageAsync(this, fingerPrintOfRevoke, toId, revokedMeta, null);
            else if(chatType == 1)
                TMessageHelper.sendRevokeMessageAsync(this, fingerPrintOfRevoke, toId, toName, revokedMeta, null);
            else if(chatType == 2)
                GMessageHelper.sendRevokeMessageAsync(this, fingerPrintOfRevoke, toId, revokedMeta, null);
            else
                Log.w(TAG, "【消息撤回】发送撤回指令，无效的chatType="+chatType);
        }
        else {
            // The session could not be created, so the dialog is hidden and an error is shown. No
            // command is sent.
            Log.w(TAG, "【消息撤回】撤回指令发出前MessageBeRevoke.create后，messageBeRevoke==null!");
            hideMessageRevokingProgess(true, null);
            WidgetUtils.showWithDialog(this, $$(R.string.general_error), "无法撤回，请重启应用后再试！");
        }
	}

	/**
	 * 弹出确认对话框，用户确认后执行消息删除。
	 *
	 * @param chatType
	 *            区分单聊、群聊（时，消息的删除流程是不一样的）
	 * @param fpForMessage
	 *            要删除的那条消息的指纹
	 * @see #doMessageDeleteImpl(int, String, String)
	 */
	protected void doMessageDelete(final int chatType, final String fpForMessage, final String toId)
	{
		// Only the positive button deletes. Cancel just closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.general_are_u_sure)
				.setMessage(R.string.chat_message_delete_prompt)
				.setPositiveButton(R.string.general_ok
					, (dialog, which) -> doMessageDeleteImpl(chatType, fpForMessage, toId))
				.setNegativeButton(R.string.general_cancel, null)
				.show();
	}

	/**
	 * 执行消息删除。
	 *
	 * @param chatType
	 *            区分单聊、群聊（时，消息的删除流程是不一样的）
	 * @param fpForMessage
	 *            要删除的那条消息的指纹
	 */
	protected void doMessageDeleteImpl(int chatType, final String fpForMessage, final String toId)
	{
		// Stays null unless one of the providers below is asked. Types 0 and 1 share the
		// single-chat provider, and type 2 uses the group provider.
		MessagesProvider.RemoveResult rr = null;

		// 待删除的这条消息所在的数据提供者
		if(chatType == 1 || chatType == 0)
		{
			// 从本地的单聊消息列表中尝试删除
			rr = MyApplication.getInstance2().getIMClientManager().getMessagesProvider()
					.removeMessage(this, toId, fpForMessage, true);
		}
		else if(chatType == 2)
		{
			// 从本地的“群聊天消息聊天列表”中尝试删除
			rr = MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider()
					.removeMessage(this, toId, fpForMessage, true);
		}
		else
		{
			// Any other chat type returns before a provider is touched, so the code below only
			// sees 0, 1 or 2.
			Log.w(TAG, "无效的chatType="+chatType+"，doMessageDelete无法继续！");
			return;
		}

		// 本地聊天消息列表中删除聊天消息成功
		if(rr != null && rr.isDeletedSucess())
		{
			// 会话列表项中此消息所属的那个聊天会话的类型
			int alarmType = -1;

			// Maps the chat type to the conversation list's alarm type: 0 → 4, 1 → 8, 2 → 9. The
			// earlier return means -1 is never kept here.
			if(chatType == 0)
				alarmType = 4;
			else if(chatType == 1)
				alarmType = 8;
			else if(chatType == 2)
				alarmType = 9;

			Log.i(TAG, "》》》》》》》》》》》》result.isLast()=" + rr.isLast());

			// When the provider reports the removal as last, the conversation entry's preview and
			// time are rebuilt from the previous message. If there is no previous message, they
			// become an empty string and 0.
			if(rr.isLast())
			{
				// 取得删除消息前的前一条消息，用于更新会话的时间和内容显示
				Message m = rr.getPreviousDeletedMessage();

				MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().updateAlarmContentAndTime(
										alarmType
										, toId
										// 前一条消息的内容文本（空消息时则自动填充为空串即可）
										, m == null ? "":MessageExt.parseMessageContentPreview(this, m.getText(), m.getMsgType())
										// 前一条消息的时间（空消息时则自动填充为0即可）
										, m == null ? 0:m.getDate()
										, true);
			}
			else
			{
				// Otherwise, if the deleted message carried the time header, the header moves to
				// the message after it so the time display is not lost.
				Message deletedMessage = rr.getDeletedMessage();
				Message behindDeletedMessage = rr.getBehindDeletedMessage();
				// 删除的消息显示了时间
				if(deletedMessage.isShowTopTime())
				{
					// 让其后一条消息显示时间
					if(behindDeletedMessage != null)
					{
						behindDeletedMessage.setShowTopTime(true);
					}
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------------------------- 高亮定位消息的处理方法
	/**
	 * 强制取消唯一进的高亮显示（如果有必要）。
	 */
	protected void undoHighlightOnceMessage()
	{
		// Any exception is logged and swallowed, because this runs from onDestroy.
		try
		{
			// 只有设置了要高亮的消息指纹并且对方id不为空时才继续
			if(highlightOnceMsgFingerprint != null && this.toId != null)
			{
				Message msg = null;

				// 定位消息：单聊消息
				if(this.chatType == 0 || this.chatType == 1)
				{
					// 从本地消息数据中读出相关消息
					msg = MyApplication.getInstance2().getIMClientManager().getMessagesProvider().findMessageByFingerPrint(this.toId, highlightOnceMsgFingerprint);
				}
				// 定位消息：群组消息
				else if(this.chatType == 2)
				{
					msg = MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider().findMessageByFingerPrint(this.toId, highlightOnceMsgFingerprint);
				}
				else
				{
					Log.w(TAG, "无效的chatType="+this.chatType+"，undoHighlightOnceMessage无法继续！");
					return;
				}

				// A message that is no longer in the provider is skipped without error.
				if(msg != null)
					msg.setHighlightOnce(false);
			}
			else
				Log.w(TAG, "undoHighlightOnceMessage()时无法继续，无效的参数：chatType="+this.chatType+"，fpForMessage="+this.highlightOnceMsgFingerprint+"，forId="+this.toId);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}

	/**
	 * 高亮显示这条消息的实现处理（仅支持列表的消息）。
	 */
	protected boolean doHighlightOnceMessage(ListView lv)
	{
		// Returns true only when the message was found, flagged and scrolled to. Bad parameters,
		// an unknown type or an exception all give false.
		boolean result = false;

		try
		{
			// 只有设置了要高亮的消息指纹并且对方id不为空时才继续
			if(highlightOnceMsgFingerprint != null && this.toId != null)
			{
				MessagesProvider.FindResult rr = null;

				// 定位消息：单聊消息
				if(this.chatType == 0 || this.chatType == 1)
				{
					// 从本地消息数据中读出相关消息的数据信息（其中将包含该对象在list里的位置index）
					rr = MyApplication.getInstance2().getIMClientManager().getMessagesProvider().findMessageByFingerPrintX(this.toId, highlightOnceMsgFingerprint);
				}
				// 定位消息：群组消息
				else if(this.chatType == 2)
				{
					rr = MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider().findMessageByFingerPrintX(this.toId, highlightOnceMsgFingerprint);
				}
				else
				{
					Log.w(TAG, "无效的chatType="+this.chatType+"，doHighlightOnceMessage无法继续！");
					return result;
				}

				// 找到了要高亮的消息
				if(rr != null && rr.getMessage() != null)
				{
					Message msg = rr.getMessage();
					if(msg != null)
						msg.setHighlightOnce(true);

					// 通知进行界面更新
					notifyListDataSetChanged();

					// 列表滚动到指定位置 (after the update, so that the list holds the history loaded to find it)
					if(lv != null)
						lv.setSelection(rr.getIndex());

					result = true;
				}
			}
			else
				Log.w(TAG, "doHighlightOnceMessage()时无法继续，无效的参数：chatType="+this.chatType+"，fpForMessage="+this.highlightOnceMsgFingerprint+"，forId="+this.toId);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}

		return result;
	}

	//--------------------------------------------------------------------------------------------------------- 图片消息处理方法
	/**
	 * 发图。
	 *
	 * @param tempImagePath
	 *            被选中要发出的图片的路径
	 */
	protected String sendImage(final String tempImagePath) {
		// The progress dialog is dismissed on upload success, on upload failure, or when an
		// exception occurs before the upload starts.
		final AProgressDialog pd = new AProgressDialog(
				this,
				getString(R.string.main_more_profile_photo_previewandupload_uploading));
		pd.show();

		// Returned as it stands when the method ends, so it is null if preparing the file throws.
		// It is returned right away, before the upload finishes.
		String uploadImageName = null;
		try {
			//尝试decrease路径图片的大小尽量不丢失画质的情况下
			//减少不必要的大小（譬如分辨率、尺寸很大，但格式是.PNG这种无压缩且颜色
			//丰富的情况下，如果直接上传的话就很耗流量）
			if(tempImagePath.toUpperCase(Locale.ROOT).contains(".GIF")){
				// 改名前先算出MD5，改名后原路径的文件已不存在
				String md5 = FileHelper.getFileMD5(tempImagePath);
				File f = new File(tempImagePath);
				f.renameTo(new File(tempImagePath.substring(0, tempImagePath.lastIndexOf("/")+1)
						+md5+".gif"));
				uploadImageName = md5+".gif";
			}else {
				// Other images are loaded with a computed sample size and passed to the helper,
				// which returns the name to upload under.
				uploadImageName = SendImageHelper.decreaseAndRenameSize(this, ImageViewActivity.IMAGE_DATA_TYPE_FILE
						, tempImagePath, BitmapHelper.loadLocalBitmap(tempImagePath, BitmapHelper.computeSampleSize2(tempImagePath)), null);
			}
			//上传图片到服务端
			final String finalName = uploadImageName;
			// The upload runs through callbacks. Messages are only created and sent after
			// processOk.
			SendImageHelper.processImageUpload(this,
					uploadImageName, new Message.SendStatusSecondaryResult() {
						@Override
						public void processing() {
						}
						@Override
						public void processOk() {
							pd.dismiss();
							// Each of the comma-separated ids gets its own record (already uploaded)
							// and its own message under the record's fingerprint.
							for (String toId : toId.split(",")) {
								String fp = Protocal.genFingerPrint();
								Message m = MessageExt.createChatMsgEntity_OUTGO_IMAGE(finalName, fp);
								m.setSendStatusSecondary(3);
								// The outgoing message is added to the local data before the send,
								// so it is already in the list when the send runs.
								ChatDataHelper.addChatMessageData_outgoing(AbstractChattingActivity.this, toId, m);
								// Uses MessageHelper for every target, whatever chatType is.
								MessageHelper.sendImageMessageAsync(AbstractChattingActivity.this, toId, finalName, fp, null);
							}
						}
						@Override
						public void processFaild() {
							pd.dismiss();
						}
					}, false);
		} catch (Exception e) {
			pd.dismiss();
			e.printStackTrace();
		}

		return uploadImageName;
	}

	protected void sendVideo(Uri uri) {
		// The chat type is passed as a string. The file path and duration are both derived from
		// the uri, and reachedMaxRecordTime is always false for gallery videos.
		SendShortVideoProcessor shortVideoProcessor = new SendShortVideoProcessor(
				this,
				String.valueOf(chatType),
				toId,
				toName,
				UriToFileHelper.getPath(this, uri),
				LanUtil.getVideoDuring(this, uri),
				false);
		shortVideoProcessor.doSendFromGallery(uri);
	}

	protected void onActivityResult_shortVideoRecordComplete(Intent data) {
		//** 短视频录制完成后回调
		if(data != null) {
			String recordFile = data.getStringExtra("path");
			// A missing duration defaults to 0 and a missing max-time flag to false.
			long duration = data.getLongExtra("duration", 0);
			boolean reachedMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);
			Log.i(TAG, "【短视频录制完成回调】录制完成(时长："+duration+"ms)，存放路径为："+recordFile);

			SendShortVideoProcessor shortVideoProcessor = new SendShortVideoProcessor(
					this,
					String.valueOf(chatType),
					toId,
					toName,
					recordFile,
					duration,
					reachedMaxRecordTime);
			shortVideoProcessor.doSend();
		} else {
			Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
		}
	}

	//--------------------------------------------------------------------------------------------------------- 名片消息的相关方法实现
	protected void onActivityResult_contactSelectedComplete(final Activity activity, final AbstractChattingListAdapter adapter, Intent data) {
		if (data != null) {
			// Local copies let the friend branch below replace the name and id without changing
			// the fields.
			String toName = this.toName;
			String toId = this.toId;
			ContactMeta cm = (ContactMeta) data.getSerializableExtra("selected_user");
			// For comma-separated targets, the card is added to the MultiChattingActivity list
			// when the activity is one, and sent to each id through MessageHelper. The method then
			// goes on to the confirmation dialog as well.
			if (toId.contains(",")) {
				if (activity instanceof MultiChattingActivity) {
					((MultiChattingActivity) activity).addData(new Gson().toJson(cm), MsgType.TYPE_CONTACT);
				}
				String[] ids = toId.split(",");
				for (String id : ids) {
					MessageHelper.sendContactMessageAsync(activity, id, cm, null);
				}
			}
			String userAvatarFileName = null;
			RosterElementEntity rei = null;
			// For type 0 the target must be in the friend list. If it is not, the method returns
			// without showing the dialog.
			if (chatType == 0) {
				rei = MyApplication.getInstance(this).getIMClientManager()
						.getFriendsListProvider().getFriendInfoByUid(toId);
				if (rei == null) {
					return;
				}

				toName = rei.getNickNameWithRemark();
				toId = rei.getUser_uid();
				userAvatarFileName = rei.getUserAvatarFileName();
			} else if (chatType == 1) {
				// For type 1 the avatar file name comes from the conversation entry of alarm type
				// 8, the same type deletion uses for chat type 1.
				userAvatarFileName = MyApplication.getInstance2().getIMClientManager()
						.getAlarmsProvider().getExtra1String(8, toId);
			}

			showUserChooseResultConfirm(activity, adapter, toName, toId, userAvatarFileName, cm, rei);
		}
	}

	/**
	 * 名片选择界面，创建名片消息时弹出的名片信息预览界面。
	 *
	 * @param parentActivity
	 */
	private void showUserChooseResultConfirm(final Activity parentActivity
											 , final AbstractChattingListAdapter listAdapter, final String finalToName, final String finalToId
											 , final String userAvatarFileName
											 , final ContactMeta su
											 , RosterElementEntity ei_forFriend){
		// The confirmation dialog calls these overrides: one for the avatar,
		// doClickOK/afterClickOK on confirm, and doClickCancel on cancel.
		new UserChooseResultConfirm(parentActivity, finalToName, finalToId, su)
		{
			@Override
			protected void loadHeadIcon(final ImageView iv_avatar_preview){
				// 名片发送给的对象：群
				if(chatType == 2)
					ImageCacheLoader.loadGroupImgWithGlide(Glide.with(parentActivity), finalToId, iv_avatar_preview, 0, true, -1);
				// 名片发送给的对象：恒友好友
				else
					ImageCacheLoader.loadAvatarImgWithGlide(parentActivity
							, finalToId
							, userAvatarFileName
							, iv_avatar_preview
							, 25
							, R.drawable.default_avatar_yuan_50_3x
							, true, false);
			}

			@Override
			protected void doClickOK(final String content) {
				// 本条名片消息的发送状态观察者
				Observer sendStatusObserver = (o, arg) -> {
                    // 附加文本（通常是留言或备注）不为空则将此内容直接构造聊天消息的方式去发送出去
                    if(!(CommonUtils.isStringEmpty(content, true)))
                        if (chatType == 0)
                            MessageHelper.sendPlainTextMessageAsync(parentActivity, finalToId, content, null);
                        else if(chatType == 1)
                            TMessageHelper.sendPlainTextMessageAsync(parentActivity, finalToId, finalToName, content, null);
                        else if(chatType == 2)
                            GMessageHelper.sendPlainTextMessageAsync(parentActivity, finalToId, content, null);
                };

				// The card goes out with the observer attached. An unknown chat type sends
				// nothing.
				if (chatType == 0)
					MessageHelper.sendContactMessageAsync(parentActivity, finalToId, su, sendStatusObserver);
				else if(chatType == 1)
					TMessageHelper.sendContactMessageAsync(parentActivity, finalToId, finalToName, su, sendStatusObserver);
				else if(chatType == 2)
					GMessageHelper.sendContactMessageAsync(parentActivity, finalToId, su, sendStatusObserver);
			}
			@Override
			protected void afterClickOK(EditText et_userinput) {
				//** 隐藏输入法
				ToolKits.hideInputMethod(parentActivity, et_userinput);

				// Scrolls to the newest row so the card just sent is visible.
				listAdapter.showLastItem();
			}
			@Override
			protected void doClickCancel(EditText et_userinput) {
				//** 隐藏输入法
				ToolKits.hideInputMethod(parentActivity, et_userinput);
			}
		};
	}

	//--------------------------------------------------------------------------------------------------------- 位置消息的处理方法
	protected void onActivityResult_locationSelectedComplete(Activity activity, Intent data) {
		if(data != null) {
			// For type 0 a target missing from the friend list ends the method silently.
			if(chatType == 0) {
				RosterElementEntity rei = MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(this.toId);
				if(rei == null)
					return;
			}

			// A null location shows a prompt instead of sending.
			LocationMeta lm = (LocationMeta) data.getSerializableExtra("selected_location");
			if(lm != null) {
				Log.d(TAG, "【好友聊天】马上发出位置消息指令：-> "+lm.getLocationTitle()+" ,"+lm.getLocationContent()+" ,经度："+lm.getLongitude()+"，纬度："+lm.getLatitude()+", 图片："+lm.getPrewviewImgFileName());

				if(chatType == 0)
					MessageHelper.sendLocationMessageAsync(activity, this.toId, lm, null);
				else if(chatType == 1)
					TMessageHelper.sendLocationMessageAsync(activity, this.toId, toName, lm, null);
				else if(chatType == 2)
					GMessageHelper.sendLocationMessageAsync(activity, this.toId, lm, null);
			} else {
				WidgetUtils.showWithDialog(this, $$(R.string.general_prompt)
						, $$(R.string.get_location_is_null));
			}
		}
	}

	/**
	 * The raw screen position of each ACTION_DOWN is stored before dispatch, so the long-press
	 * menu can open where the finger went down.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// 手指按下时
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            //** 记录悬浮菜单出现的位置
        	floatMenuShowPoint.x = (int)event.getRawX();
        	floatMenuShowPoint.y = (int)event.getRawY();
        }

		// Exceptions thrown while dispatching are logged instead of crashing, and the method then
		// reports the event as not handled.
		try {
			return super.dispatchTouchEvent(event);
		}
		// 为不导致崩溃，加此捕获
		catch (Exception e)
		{
			Log.w(TAG, e);
		}

		return false;
	}

	/**
	 * 返回当前消息是否可“消息撤回”。
	 * <p>
	 * “消息是否可“消息撤回””的判定条件是：消息不为控制消息、不是撤回类消息、
	 * 消息有指纹码、是自已发出的消息，并且发送的时间在允许的时长内。
	 *
	 * @param m 要撤回的消息
	 * @return true表示消息是可以进行撤回的
	 */
	protected boolean messageCanBeRevoke(Message m)
	{
		// 控制消息不可以撤回
		if(m != null && !m.isControl()
				&& m.getMsgType() != MsgType.TYPE_REDPACKET
				// 只有指纹码不为空的消息才能进行撤回
				&& m.getFingerPrintOfProtocal() != null
				&& m.isOutgoing()) {
			// 发送时间在设定撤回时间以内
			return messageIsNotTimeoutForRevoke(m);
		}

		// Null, control, red-packet, unfingerprinted or incoming messages are never revocable.
		return false;
	}

	protected boolean isWorldChat() {
		return GroupEntity.isWorldChat(toId);
	}

	/**
	 * The window is Const.CHATTING_MESSAGE_CAN_BE_REVOKE_TIME minutes in milliseconds. With a
	 * value of 2 that is 120000 ms, so a message sent 90 s ago passes (90000 < 120000). A date of
	 * 0 always fails, and a date later than now passes because the difference is negative.
	 */
	public static boolean messageIsNotTimeoutForRevoke(Message message) {
		// 当前时间
		long currentTimeMillis = System.currentTimeMillis();

		// 消息发送时间为0时不可撤回；否则须在发送后2分钟内
		return message.getDate() > 0 && currentTimeMillis - message.getDate() < (1000 * 60 * Const.CHATTING_MESSAGE_CAN_BE_REVOKE_TIME); // 2分钟
	}
}
