package com.renvovan.rainbowchat.logic.chat_group.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.selsatec.android.widget.AProgressDialog;
import com.selsatec.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.normerex.LanUtil;
import com.normerex.ToastMessage;
import com.normerex.network.bean.GroupEntity;
import com.normerex.network.bean.ServiceSetting;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_group.impl.CMDBody4MyselfBeInvitedGroupResponse;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.im.MsgType;
import com.renvovan.rainbowchat.network.im.Protocal;
import com.renvovan.rainbowchat.network.im.SendDataHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 本类提供了群聊天界面下全部类型的消息发送相关方法.
 *
 */
public class GMessageHelper {
	private final static String TAG = GMessageHelper.class.getSimpleName();
	public static String[] shield = null;//屏蔽词汇

	/**
	 * 把收到的服务端发过来的json格式的群聊天消息解析为群聊天{@link MsgBody4Group}对象.
	 *
	 * @param json 群聊天消息json
	 * @return 解析后的{@link MsgBody4Group}对象
	 */
	public static MsgBody4Group parseGroupChatMsg_SERVER$TO$B_Message(String json)
	{
		// The whole received JSON is written to standard output before it is parsed.
		System.out.println("!!!!!!收到服务端发过来的群聊聊天信息："+ json);
		return (new Gson()).fromJson(json,MsgBody4Group.class);
	}

	/**
	 * 将服务端发过来的群聊指令"be_invited"，解析为
	 * {@link CMDBody4MyselfBeInvitedGroupResponse}对象.
	 *
	 * @param cmdMsgJsonFromServer 服务端发过来的群聊指令"be_invited"
	 * @return 解析后的{@link CMDBody4MyselfBeInvitedGroupResponse}类对象
	 */
	public static CMDBody4MyselfBeInvitedGroupResponse parseResponse4GroupSysCMD4MyselfBeInvited(String cmdMsgJsonFromServer) {
		System.out.println("!!!!!!收到服务端发过来的群聊指令be_invited："+ cmdMsgJsonFromServer);
		return (new Gson()).fromJson(cmdMsgJsonFromServer, CMDBody4MyselfBeInvitedGroupResponse.class);
	}

    /**
     * 将服务端发过来的群聊指令"gname_changed"，解析为
     * {@link CMDBody4GroupNameChangedNotification}对象.
     *
     * @param cmdMsgJsonFromServer 服务端发过来的群聊指令"gname_changed"
     * @return 解析后的{@link CMDBody4GroupNameChangedNotification}类对象
     */
    public static CMDBody4GroupNameChangedNotification parseResponse4GroupSysCMD4GroupNameChanged(String cmdMsgJsonFromServer) {
        System.out.println("!!!!!!收到服务端发过来的群聊指令gname_changed："+ cmdMsgJsonFromServer);
        return (new Gson()).fromJson(cmdMsgJsonFromServer, CMDBody4GroupNameChangedNotification.class);
    }

	/**
	 * 异步发送普通文本消息到群（屏蔽词会被替换为"*"）.
	 *
	 * @param activity 当前activity上下文
	 * @param toGid 群id
	 * @param message 文本消息内容
	 * @param sucessObsExtra 发送成功后的事件回调
	 */
	public static void sendPlainTextMessageAsync(final Activity activity, final String toGid
			, String message, final Observer sucessObsExtra)
	{
		// The shielded word list is loaded once per process on the first text send and then
		// reused. "\\|" splits on a literal "|".
		if (shield == null) {
			shield = LanUtil.getStringData(MyApplication.getInstance2(), "shield").split("\\|");
		}
		// Each listed word is replaced everywhere it appears by the same number of "*". A
		// three-letter word becomes "***".
		for (String word : shield) {
			if (message.contains(word)) {
				StringBuilder replacement = new StringBuilder();
				for (int i = 0;i < word.length();i ++) {
					replacement.append("*");
				}
				message = message.replace(word, replacement);
			}
		}
		final String uuid = Protocal.genFingerPrint();

		// message was reassigned above, so a final copy is needed for the anonymous observer to
		// capture it.
		final String finalMessage = message;
		sendMessageAsync(activity, toGid, MsgType.TYPE_TEXT, finalMessage, uuid, new Observer() {
			@Override
			public void update(Observable o, Object arg)
			{
				// The outgoing text entry is added to the local chat data only after a successful
				// send, and it uses the filtered text and the same uuid.
				GChatDataHelper.addChatMessageData_outgoing(activity, toGid, MessageExt.createChatMsgEntity_OUTGO_TEXT(finalMessage, uuid));

				if(sucessObsExtra!= null)
					sucessObsExtra.update(null, null);
			}
		});
	}

    /**
     * 异步发送(图片)消息到群.
     *
     * @param activity 当前activity上下文
     * @param toGid 群id
     * @param jsonFileMeta 消息内容
     * @param uuid 消息uuid
     * @param sucessObsExtra 发送成功后的事件回调
     */
    public static void sendImageMessageAsync(final Activity activity, final String toGid, String jsonFileMeta, String uuid, final Observer sucessObsExtra)
    {
        // Image, voice, file, short video and revoke sends add no local chat entry here; they only
        // forward the success callback.
        sendMessageAsync(activity, toGid, MsgType.TYPE_IMAGE, jsonFileMeta, uuid, new Observer() {
            @Override
            public void update(Observable o, Object arg)
            {
                if(sucessObsExtra!= null)
                    sucessObsExtra.update(null, null);
            }
        });
    }

    /**
     * 异步发送(语音)消息到群.
     *
     * @param activity 当前activity上下文
     * @param toGid 群id
     * @param jsonFileMeta 消息内容
     * @param uuid 消息uuid
     * @param sucessObsExtra 发送成功后的事件回调
     */
    public static void sendVoiceMessageAsync(final Activity activity, final String toGid, String jsonFileMeta, String uuid, final Observer sucessObsExtra)
    {
        sendMessageAsync(activity, toGid, MsgType.TYPE_VOICE, jsonFileMeta, uuid, new Observer() {
            @Override
            public void update(Observable o, Object arg)
            {
                if(sucessObsExtra!= null)
                    sucessObsExtra.update(null, null);
            }
        });
    }


    /**
     * 异步发送(文件)消息到群.
     *
     * @param activity 当前activity上下文
     * @param toGid 群id
     * @param fileMeta 发送文件时的{@link FileMeta}对象
     * @param uuid 消息uuid
     * @param sucessObsExtra 发送成功后的事件回调
     */
    public static void sendFileMessageAsync(final Activity activity, final String toGid, FileMeta fileMeta, String uuid, final Observer sucessObsExtra)
    {
        Observer sendObserver = new Observer()
        {
            @Override
            public void update(Observable o, Object arg)
            {
                if(sucessObsExtra!= null)
                    sucessObsExtra.update(null, null);
            }
        };
        sendMessageAsync(activity, toGid, MsgType.TYPE_FILE, new Gson().toJson(fileMeta), uuid, sendObserver);
    }


    /**
     * 异步发送(短视频)消息到群.
     *
     * @param activity 当前activity上下文
     * @param toGid 群id
     * @param fileMeta 发送文件时的{@link FileMeta}对象
     * @param uuid 消息uuid
     * @param sucessObsExtra 发送成功后的事件回调
     */
    public static void sendShortVideoMessageAsync(final Activity activity, final String toGid, FileMeta fileMeta, String uuid, final Observer sucessObsExtra)
    {
        Observer sendObserver = new Observer()
        {
            @Override
            public void update(Observable o, Object arg)
            {
                if(sucessObsExtra!= null)
                    sucessObsExtra.update(null, null);
            }
        };
        sendMessageAsync(activity, toGid, MsgType.TYPE_SHORTVIDEO, new Gson().toJson(fileMeta), uuid, sendObserver);
    }


    /**
     * 异步发送(名片)消息到群.
     *
     * @param activity 当前activity上下文
     * @param toGid 群id
     * @param cMeta 发送名片时的{@link ContactMeta}对象
     * @param observer 发送成功后的事件回调
     */
    public static void sendContactMessageAsync(final Activity activity, final String toGid, final ContactMeta cMeta, Observer observer)
    {
        // A new fingerprint is made for every call, so each send or resend is a separate message.
        final String uuid = Protocal.genFingerPrint();

        Observer sendObserver = (o, arg) -> {
            GChatDataHelper.addChatMessageData_outgoing(activity, toGid, MessageExt.createChatMsgEntity_OUTGO_CONTACT(cMeta, uuid));

            if(observer!= null)
                observer.update(null, null);
        };
        sendMessageAsync(activity, toGid, MsgType.TYPE_CONTACT, new Gson().toJson(cMeta), uuid, sendObserver);
    }

    /**
     * 异步发送(位置)消息到群.
     *
     * @param activity 当前activity上下文
     * @param toGid 群id
     * @param lm 发送位置信息时的{@link LocationMeta}对象
     * @param sucessObsExtra 发送成功后的事件回调
     */
    public static void sendLocationMessageAsync(final Activity activity, final String toGid, final LocationMeta lm, final Observer sucessObsExtra)
    {
        final String uuid = Protocal.genFingerPrint();

        Observer sendObserver = new Observer()
        {
            @Override
            public void update(Observable o, Object arg)
            {
                GChatDataHelper.addChatMessageData_outgoing(activity, toGid, MessageExt.createChatMsgEntity_OUTGO_LOCATION(lm, uuid));

                if(sucessObsExtra!= null)
                    sucessObsExtra.update(null, null);
            }
        };
        sendMessageAsync(activity, toGid, MsgType.TYPE_LOCATION, new Gson().toJson(lm), uuid, sendObserver);
    }

    /**
     * 异步发送(撤回)消息到群.
     *
     * @param activity 当前activity上下文
     * @param uuid 消息uuid
     * @param toGid 群id
     * @param revokedMeta 撤回信息的{@link RevokedMeta}对象
     * @param sucessObsExtra 发送成功后的事件回调
     */
    public static void sendRevokeMessageAsync(final Activity activity,String uuid,  final String toGid, final RevokedMeta revokedMeta, final Observer sucessObsExtra)
    {

        Observer sendObserver = new Observer()
        {
            @Override
            public void update(Observable o, Object arg)
            {
                if(sucessObsExtra!= null)
                    sucessObsExtra.update(null, null);
            }
        };
        // A revoke is sent as type 91 under the uuid the caller passes in, with the RevokedMeta as
        // JSON content.
        sendMessageAsync(activity, toGid, MsgType.TYPE_REVOKE, new Gson().toJson(revokedMeta), uuid, sendObserver);
    }

    /**
     * 异步发送消息到群（进行消息频率检查）.
     *
     * @param activity 当前activity上下文
     * @param toGid 群id
     * @param messageType 消息内容类型
     * @param message 消息内容
     * @param fp 消息的指纹
     * @param sucessObsExtra 发送成功后的事件回调
     * @see #sendMessageAsync(Activity, String, int, String, String, Observer, boolean)
     */
    public static void sendMessageAsync(final Activity activity, final String toGid, int messageType, String message, String fp, final Observer sucessObsExtra)
    {
    	sendMessageAsync(activity, toGid, messageType, message, fp, sucessObsExtra, true);
    }

	/**
	 * 异步发送消息到群.
	 * <p>
	 * 提示：本方法单独指定发送后的回调sucessObsExtra是为了提供一个独立于Activity的本地数据缓存操作接口
	 *
	 * @param activity 当前activity上下文
	 * @param toGid 群id
	 * @param messageType 消息的内容类型
	 * @param message 消息内容
	 * @param fp 消息的指纹
	 * @param sucessObsExtra 发送成功后回调事件
	 * @param isFrequency 是否检查消息频率
	 */
	public static void sendMessageAsync(final Activity activity, final String toGid, int messageType, String message, String fp, final Observer sucessObsExtra, boolean isFrequency)
	{
		// A null or empty message returns quietly: nothing is sent and no callback is invoked.
		if(message != null && message.length() > 0)
		{
			// 取得当前群信息
			GroupsProvider groupsProvider = MyApplication.getInstance(activity).getIMClientManager().getGroupsProvider();
			final GroupEntity currentChattingGe = groupsProvider.getGroupInfoByGid(toGid);
			Log.i(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$toGid="+toGid +", GroupEntity.isWorldChat(toGid)="+ GroupEntity.isWorldChat(toGid));
			// World chat skips the membership check, so currentChattingGe can be null for it. That
			// is why the alarm step below is also skipped for world chat.
			if(!GroupEntity.isWorldChat(toGid)) {
				if (currentChattingGe == null) {
					WidgetUtils.showToastLong(activity, "您已不在该群组中，无法发送消息哦！", WidgetUtils.ToastType.WARN);
					return;
				}
			}

			// 异步发送消息
			new AsyncTask<Object, Integer, Integer>()
			{
				private Observer sucessObs = null;

				@Override
				protected Integer doInBackground(Object... paramz)
				{
					// The success observer reaches the task through execute(), and paramz[0] may
					// be null.
					if(paramz != null)
						sucessObs = (Observer)paramz[0];

					// The rate check and the network send run on the background thread. The result
					// is handled on the main thread in onPostExecute.
					return sendChatMessage(activity, messageType, toGid, message, fp, isFrequency);
				}

				@Override
				protected void onPostExecute(Integer code)
				{
					// 0 means the send succeeded. -2 means the rate limit refused it. Any other
					// code is a network failure.
					if(code == 0)
					{
						// 发送成功
						if(this.sucessObs != null)
							this.sucessObs.update(null, null);

						if (!GroupEntity.isWorldChat(toGid)) {
							//====添加闹钟提醒
							AlarmsProvider.addAGroupChatMsgAlarmForLocal(activity, messageType, toGid, currentChattingGe.getG_name(), message);
						}
					}
					else if (code == -2)
					{
					    WidgetUtils.showToast(activity, activity.getString(R.string.messageRecord), WidgetUtils.ToastType.ERROR);
					}
					else
					{
						Log.e(TAG, "网络发送数据失败，错误码：code="+code);
						WidgetUtils.showToast(activity, activity.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
					}
				}

			}.execute(sucessObsExtra);
		}
	}

	/**
	 * 发送群聊消息，需要时先检查消息发送频率.
	 *
	 * @param context 上下文对象
	 * @param messageType 消息内容类型
	 * @param toGid 群id
	 * @param message 消息内容
	 * @param fp 消息的指纹
	 * @param isFrequency 是否检查消息频率
	 * @return 0表示成功，-2表示发送过于频繁，其它表示失败
	 */
	private static int sendChatMessage(Context context, int messageType, String toGid, String message, String fp, boolean isFrequency) {
		ServiceSetting serviceSetting = MyApplication.serviceSetting;
		// The rate limit applies only when the caller asks for it, the user's is_frequency() is 1,
		// a ServiceSetting is loaded and getGroup_sms() is non-zero. messageRecord keeps at most
		// getGroup_sms_total() send times, oldest first, as a sliding window.
		if (isFrequency && 1 == (MyApplication.user.is_frequency())&& null != serviceSetting && serviceSetting.getGroup_sms() != 0)  {
			if (messageRecord.size() < serviceSetting.getGroup_sms_total()) {
				messageRecord.add(System.currentTimeMillis());
			}else if(System.currentTimeMillis() - messageRecord.get(0) < serviceSetting.getGroup_sms()*60*1000){
				ToastMessage.show(context.getString(R.string.messageRecord));
				return -2;
			}else {
				// Append the newest time and drop the oldest, so the list size stays at the
				// configured total.
				messageRecord.add(System.currentTimeMillis());
				messageRecord.remove(0);
			}
		}
		return sendBBSChatMsg_A$TO$SERVER_Message(context, messageType, toGid, message, true, fp);
	}

	/**
	 * 提示：本方法实现为异步发送；可用于发送无需界面立即刷新列表的聊天消息类型。
	 *
	 * @param context 当前activity上下文
	 * @param type 消息类型
	 * @param accounts 以","分隔的群id
	 * @param content 消息内容
	 */
	public static void multiSend(Activity context, int type, String accounts, String content) {
		// The ids are split on ",". For example, "g1,g2" sends one message to each of the two
		// groups.
		multiSend(context, type, accounts.split(","), content);
	}

	/**
	 * 提示：本方法实现为异步发送；可用于发送无需界面立即刷新列表的聊天消息类型。
	 *
	 * @param activity 当前activity上下文
	 * @param type 消息类型
	 * @param accounts 群id列表
	 * @param content 消息内容
	 */
	public static void multiSend(Activity activity, int type, String[] accounts, String content) {
		AProgressDialog aProgressDialog = new AProgressDialog(activity);
	    aProgressDialog.show();
	    // The count field lives in this Runnable, so each re-post moves on to the next group id.
	    // Sends are spaced 50 ms apart, skip the rate check and have no success observer, so no
	    // local chat record or alarm hook runs through an observer.
	    Runnable runnable = new Runnable() {

	        int count = 0;

	        @Override
	        public void run() {
				sendMessageAsync(activity, accounts[count++], type, content, Protocal.genFingerPrint(), null, false);
	            if (count < accounts.length) {
	                handler.postDelayed(this, 50);
	            } else {
					// The dialog is dismissed once the last send has been started, not when the
					// sends finish.
					activity.runOnUiThread(aProgressDialog::dismiss);
	            }
	        }

	    };
	    handler.postDelayed(runnable, 50);
	}

	/**
	 * 队列保护的群聊消息发送.
	 *
	 * @param context 上下文对象
	 * @param messageType 消息类型
	 * @param toGid 群id
	 * @param message 消息内容
	 * @param addIntoCache 是否加入发送队列保护
	 * @param fingerPrint 消息指纹
	 * @return 0表示成功
	 */
	private static int sendBBSChatMsg_A$TO$SERVER_Message(Context context, int messageType, String toGid
			, String message, boolean addIntoCache, String fingerPrint)
	{
		MsgBody4Group msgBody = constructGroupChatMsgBodyForSend(context, fingerPrint, messageType, toGid, message);
		return sendBBSChatMsg_A$TO$SERVER_Message(context, msgBody, addIntoCache, fingerPrint);
	}

	/**
	 * 队列保护的群聊消息发送.
	 *
	 * @param context 上下文对象
	 * @param msgBody 完整的聊天消息内容描述对象
	 * @param addIntoCache 是否加入发送队列保护
	 * @param fingerPrint 消息指纹
	 * @return 0表示成功
	 */
	private static int sendBBSChatMsg_A$TO$SERVER_Message(Context context, MsgBody4Group msgBody
			, boolean addIntoCache, String fingerPrint)
	{
		// 44为群聊消息的协议类型
		return sendMessage(context, (new Gson()).toJson(msgBody), addIntoCache, fingerPrint, 44);
	}

	/**
	  * 本方法是网络层实际的发送方法.
	  *
	  * @param context 上下文对象
	  * @param msg 数据内容（本框架下我们约定为文本数据）
	  * @param addIntoCache 是否加入发送队列保护
	  * @param fingerPrint 消息指纹
	  * @param type 消息类型
	  * @return 0表示成功，否则表示失败
	  */
	private static int sendMessage(Context context, String msg,
										   boolean addIntoCache, String fingerPrint, int type)
	{
		// The receiver argument is fixed at "0". The target group travels inside the JSON body
		// built by constructGroupChatMsgBodyForSend.
		return SendDataHelper.sendMessageImpl(context, "0", msg, addIntoCache, fingerPrint, type);
	}

	/**
	 * 构造一个群聊聊天消息数据，用于通过网络发送.
	 *
	 * @param context 上下文对象
	 * @param fingerPrint 消息指纹
	 * @param messageType 消息类型
	 * @param toGid 群id
	 * @param message 消息内容
	 * @return 一个完整的通用群聊聊天内容描述对象
	 */
	private static MsgBody4Group constructGroupChatMsgBodyForSend(Context context, String fingerPrint
			, int messageType, String toGid, String message)
	{
		// The sender uid and this user's nickname in the group are read at send time, so a later
		// rename does not affect messages already sent.
		return MsgBody4Group.constructGroupChatMsgBody(
				messageType,
				MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid(),
				GroupsProvider.getMyNickNameInGroupEx(context, toGid),
				toGid,
				message,
				fingerPrint);
	}
	/**
	 * One list is shared by all groups and all callers, so the limit counts every group message
	 * sent by this process together.
	 */
	private static final ArrayList<Long> messageRecord = new ArrayList<>();
	/**
	 * A Handler built with no Looper argument uses the Looper of the thread that first initializes
	 * this class. multiSend posts onto that thread.
	 */
	private static final Handler handler = new Handler();
}
