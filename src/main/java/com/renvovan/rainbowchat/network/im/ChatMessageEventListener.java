/*
 * Routes every message from the IM channel to a handler chosen by its integer type, and relays
 * real-time audio and video events through a Handler. onRecieveMessage mostly forwards content,
 * sender and fingerprint to the matching ChatMessageEventProcessor method, passing whichever
 * observers the UI has registered through the setters. Types 6, 19, 53 and 54 are handled inline.
 * Any exception in a branch is logged and not rethrown to the caller. onReceiveEvent packs the
 * sender id and body into a Message for vvEventHandler, which turns events 1 and 2 into an
 * update(null, 1) on the video or voice call-out observer.
 */
package com.renvovan.rainbowchat.network.im;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.renvovan.rainbowchat.utils.NotificationPromptHelper;

import java.util.Observer;

import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

/**
 * MobileIMSDK的Message事件<br>
 * <br>
 * 具体可参考 {@link Observer} 系方法。
 */
public class ChatMessageEventListener implements ChatMessageEvent, IReceiveEventListener

{
    private static final String TAG = ChatMessageEventListener.class.getSimpleName();
    /**
     * Passed to every processor call and used for notifications and provider lookups.
     */
    private Context context;

    public ChatMessageEventListener(Context context) {
        this.context = context;
    }

    /**
     * 消息及事件回调方法，每当收到服务器发过来的消息时，该回调将被调用.
     *
     * @param fingerPrint    消息指纹
     * @param from_user_id   消息的发送者
     * @param messageContent 消息内容
     * @param typeu          消息的类型
     */
    @Override

    public void onRecieveMessage(String fingerPrint, String from_user_id, String messageContent, int typeu) {
        // The whole dispatch sits inside one try, so a parse failure or null dereference in any
        // branch ends up in the catch below.
        try {
            Log.d(TAG, "[typeu=" + typeu + "] IM通道收到来自对象" + from_user_id + "的数据dataContent=" + messageContent
                    + "，fingerPrintOfProtocal=" + fingerPrint);

            // The if-else chain picks exactly one branch per typeu. For example, typeu 3 calls
            // processMT03 with both gift observers, and a typeu matching no branch reaches the
            // final else, where it is only logged.
            if (typeu == 1) {
                ChatMessageEventProcessor.processMT01(this.context, messageContent);
            } else if (typeu == 2) {
                ChatMessageEventProcessor.processMT02(messageContent);
            } else if (typeu == 3)

            {
                // Both gift observers are passed as currently set, which is null until their
                // setters are called.
                ChatMessageEventProcessor.processMT03(this.context, from_user_id, fingerPrint, messageContent, this.receivedGiftObserverForGiftToolsUI, this.receivedGiftObserverForCommonUI);
            }
            else if (typeu == 43)

            {
                ChatMessageEventProcessor.processMT43(this.context, fingerPrint, messageContent);
            }
            else if (typeu == 45)

            {
                ChatMessageEventProcessor.processMT45(this.context, fingerPrint, messageContent);
            }
            else if (typeu == 46)

            {
                ChatMessageEventProcessor.processMT46(this.context, messageContent);
            }
            else if (typeu == 47)

            {
                ChatMessageEventProcessor.processMT47(this.context, from_user_id, messageContent);
            }
            else if (typeu == 48)

            {
                ChatMessageEventProcessor.processMT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER(this.context, from_user_id, messageContent);
            }
            else if (typeu == 49)

            {
                ChatMessageEventProcessor.processMT49(this.context, from_user_id, messageContent);
            }
            else if (typeu == 50)

            {
                ChatMessageEventProcessor.processMT50(this.context, from_user_id, messageContent);
            }
            else if (typeu == 51)

            {
                ChatMessageEventProcessor.processMT51(this.context, messageContent);
            }

            else if (typeu == 6) {
                // The content is parsed twice, once for the log line and once for the notification
                // text.
                Log.e(TAG, MessageHelper.parseAddFriendRequestResponse_for$error_server$to$a(messageContent));
                // 本地通知（显示添加好友请求出错的回应消息）
                NotificationPromptHelper.showAddFriendRequest_RESPONSE$FOR$ERROR_SERVER$TO$ANotivication(this.context, MessageHelper.parseAddFriendRequestResponse_for$error_server$to$a(messageContent));
            }
            else if (typeu == 7)

            {
                ChatMessageEventProcessor.processMT07(this.context, messageContent);
            } else if (typeu == 10)

            {
                ChatMessageEventProcessor.processMT10(this.context, messageContent);
            } else if (typeu == 12)

            {
                ChatMessageEventProcessor.processMT12(this.context, messageContent);
            } else if (typeu == 14)

            {
                ChatMessageEventProcessor.processMT14(this.context, messageContent);
            } else if (typeu == 15)

            {
                ChatMessageEventProcessor.processMT15(this.context, messageContent);
            } else if (typeu == 16)

            {
                ChatMessageEventProcessor.processMT16(this.context, messageContent);
            } else if (typeu == 19)

            {
                // If the parse yields null, processVideoChatRequest_forAccept returns without
                // notifying anyone.
                String fromXxid = MessageHelper.pareseVideoAndVoiceRequest$Accept_to$a(messageContent);
                processVideoChatRequest_forAccept(fromXxid);
            } else if (typeu == 20)

            {
                ChatMessageEventProcessor.processMT20(this.context, messageContent, this.videoCallOutObserver);
            } else if (typeu == 17)

            {
                // Each call-related type passes in its own observer: 17 video request, 18 video
                // come, 20 video call-out, 31 both voice request observers, 32 voice come, 34
                // voice call-out.
                ChatMessageEventProcessor.processMT17(this.context, messageContent, this.viodeoChatRequestObserver);
            } else if (typeu == 18)

            {
                ChatMessageEventProcessor.processMT18(this.context, messageContent, this.videoCallComeObserver);
            } else if (typeu == 35)

            {
                ChatMessageEventProcessor.processMT35(this.context, messageContent);
            } else if (typeu == 34)

            {
                ChatMessageEventProcessor.processMT34(this.context, messageContent, this.realTimeVoiceCallOutObserver);
            } else if (typeu == 31)

            {
                ChatMessageEventProcessor.processMT31(this.context, messageContent, this.realTimeVoiceChatRequestObserver, this.realTimeVoiceChatRequestForNotIntChatUIObserver);
            } else if (typeu == 32)

            {
                ChatMessageEventProcessor.processMT32(this.context, messageContent, this.realTimeVoiceCallComeObserver);
            } else if (typeu == 53)

            {
                // If parsing yields null, the getFromId call below throws and the outer catch logs
                // it.
                Event event = new Gson().fromJson(messageContent, Event.class);
                String friendId = "";

                // The friend is whichever side is not the local user. With local id "100", f="100"
                // and t="200", friendId becomes "200"; if f="200", friendId is "200" as well.
                if (MyApplication.getInstance2().getIMClientManager().isLocalUser(event.getFromId()))
                    friendId = event.getToId();
                else
                    friendId = event.getFromId();

                // 同步删除消息界面处的消息
                int alarmIndex = MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().getAlarmIndex(4, friendId);
                // The conversation entry is removed first, then the friend is dropped from the
                // roster.
                MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().removeAlarm(context, alarmIndex, true, true, true);

                // 同步删除好友列表中的好友
                MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().remove(friendId);
            } else if (typeu == 54)

            {
                // A null parse result ends handling with no changes.
                JSONObject infoJson = JSONObject.parseObject(messageContent);
                if (infoJson == null) return;

                // An unknown user_uid returns quietly, so nothing is updated and no broadcast is
                // sent.
                RosterElementEntity rosterElementEntity = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(infoJson.getString("user_uid"));
                if (rosterElementEntity == null) return;

                // getString returns null for a missing key, so any absent field clears the stored
                // value instead of keeping it.
                rosterElementEntity.setFriendRemark(infoJson.getString("remark"));
                rosterElementEntity.setFriendMobileNum(infoJson.getString("mobile_num"));
                rosterElementEntity.setFriendMoreDesc(infoJson.getString("more_desc"));

                // 更新会话界面中的好友备注
                AlarmsProvider alarmsProvider = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
                // The title is rebuilt from the nickname plus the new remark. The broadcast below
                // is sent even when no alarms provider exists.
                if (alarmsProvider != null)
                    alarmsProvider.updateAlarmTitle(4, infoJson.getString("user_uid"), rosterElementEntity.getNickNameWithRemark(), true);

                BroadcastToolKits.friendRemarkChanged_SEND(MyApplication.getInstance2(), infoJson.getString("user_uid"), rosterElementEntity.getNickNameWithRemark());
            } else {
                // 走到这里，说明typeu是未定义的消息类型
                Log.e(TAG, "【非法】来自" + from_user_id + "的未定义typeu=" + typeu + "数据包，无法继续处理，请核实协议定义！！！");
            }
        } catch (Exception e) {
            // Logged at warning level only; the SDK callback returns normally.
            Log.w(TAG, e);
        }
    }

    /**
     * 来自服务器的错误回应.
     */
    @Override
    public void onErrorResponse(int errorCode, String errorMsg) {
        // Only logged; no observer or UI is told about server errors.
        Log.e(TAG, "收到了服务端返回的错误信息：" + "errorCode=" + errorCode
                + ", errorMsg=" + errorMsg);
    }

    /**
     * 收到视频聊天请求时的 {@link Observer} 观察者.
     */
    private Observer viodeoChatRequestObserver = null;

    public void setViodeoChatRequestObserver(Observer viodeoChatRequestObserver) {
        this.viodeoChatRequestObserver = viodeoChatRequestObserver;
    }

    public Observer getViodeoChatRequestObserver() {
        return viodeoChatRequestObserver;
    }

    /**
     * 收到实时语音聊天请求时（不在聊天界面中）的 {@link Observer} 观察者.
     */
    private Observer realTimeVoiceChatRequestForNotIntChatUIObserver = null;

    public void setRealTimeVoiceChatRequestForNotIntChatUIObserver(Observer realTimeVoiceChatRequestForNotIntChatUIObserver) {
        this.realTimeVoiceChatRequestForNotIntChatUIObserver = realTimeVoiceChatRequestForNotIntChatUIObserver;
    }

    public Observer getRealTimeVoiceChatRequestForNotIntChatUIObserver() {
        return realTimeVoiceChatRequestForNotIntChatUIObserver;
    }

    /**
     * 收到实时语音聊天请求时的 {@link Observer} 观察者.
     */
    private Observer realTimeVoiceChatRequestObserver = null;

    public void setRealTimeVoiceChatRequestObserver(Observer realTimeVoiceChatRequestObserver) {
        this.realTimeVoiceChatRequestObserver = realTimeVoiceChatRequestObserver;
    }

    // 发起方的视频呼叫观察者，对方同意视频聊天时以1通知
    private Observer videoCallOutObserver = null;

    public void setVideoCallOutObserver(Observer videoCallOutObserver) {
        this.videoCallOutObserver = videoCallOutObserver;
    }

    /**
     * Handed to processMT18 for typeu 18.
     */
    private Observer videoCallComeObserver = null;

    public void setVideoCallComeObserver(Observer videoCallComeObserver) {
        this.videoCallComeObserver = videoCallComeObserver;
    }

    /**
     * Handed to processMT34 for typeu 34, and updated with 1 when a voice accept event arrives
     * through vvEventHandler.
     */
    private Observer realTimeVoiceCallOutObserver = null;

    public void setRealTimeVoiceCallOutObserver(Observer realTimeVoiceCallOutObserver) {
        this.realTimeVoiceCallOutObserver = realTimeVoiceCallOutObserver;
    }

    /**
     * Handed to processMT32 for typeu 32.
     */
    private Observer realTimeVoiceCallComeObserver = null;

    public void setRealTimeVoiceCallComeObserver(Observer realTimeVoiceCallComeObserver) {
        this.realTimeVoiceCallComeObserver = realTimeVoiceCallComeObserver;
    }

    /**
     * Both gift observers go to processMT03 for typeu 3.
     */
    private Observer receivedGiftObserverForGiftToolsUI = null;

    public void setReceivedGiftObserverForGiftToolsUI(Observer receivedGiftObserverForGiftToolsUI) {
        this.receivedGiftObserverForGiftToolsUI = receivedGiftObserverForGiftToolsUI;
    }

    private Observer receivedGiftObserverForCommonUI = null;

    public void setReceivedGiftObserverForCommonUI(Observer receivedGiftObserverForCommonUI) {
        this.receivedGiftObserverForCommonUI = receivedGiftObserverForCommonUI;
    }

    /**
     * 实时语音聊天"同意"指令的处理
     */
    private void processRealTimeVoiceInteractProtocal_forAccept(String from) {
        // A null sender is a no-op. With no observer registered, the accept is only logged and no
        // voice session starts.
        if (from == null)
            return;

        if (this.realTimeVoiceCallOutObserver != null)
            this.realTimeVoiceCallOutObserver.update(null, 1);
        else
            Log.d(TAG, "收到了来自" + from + "的同意"
                    + "实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!"
            );
    }

    /**
     * 实时视频聊天"同意"指令的处理
     */
    private void processVideoChatRequest_forAccept(String from) {
        // Reached from typeu 19 and from handler event 1. The null checks match the voice variant
        // above.
        if (from == null)
            return;

        if (this.videoCallOutObserver != null)
            this.videoCallOutObserver.update(null, 1);
        else
            Log.d(TAG,
                    "收到了来自" + from + "的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
    }

    // 字段名与JSON键名一致，供Gson反序列化使用
    class Event {
        int cy;
        String f;
        String m;
        String t;
        int ty;

        public String getToId() {
            return t;
        }

        public String getFromId() {
            return f;
        }

        public int getType() {
            return ty;
        }

        public int getChatType() {
            return cy;
        }

        public String getMessage() {
            return m;
        }
    }

    /**
     * Looper.myLooper() is read when the listener is constructed, so construction must happen on a
     * thread with a Looper, or the Handler constructor throws. handleMessage then runs on that
     * thread.
     */
    private Handler vvEventHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();
            // A missing key yields 0, which both cases below treat as an invalid sender.
            long fromAccount = data.getLong("fromAccount", 0);

            // msg.what holds the raw eventType from onReceiveEvent; only 1 (video accept) and 2
            // (voice accept) act, and every other value is ignored.
            switch (msg.what) {
                case 1:
                    System.out.println("NTMD:2\u540c\u610f\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                    Log.d(TAG, "《VV》《VEDEO》收到来自" + fromAccount + "的实时视频聊天\"同意\"指令。。。");

                    // For example, fromAccount 12345 becomes "12345", and the video call-out
                    // observer receives update(null, 1).
                    if (fromAccount != 0) {
                        String from = String.valueOf(fromAccount);
                        processVideoChatRequest_forAccept(from);
                    } else {
                        Log.e(TAG, "《VV》《VEDEO》收到来自" + fromAccount
                                + "的实时视频聊天\"同意\"指令，可是fromAccount=0！");
                    }

                    break;
                case 2:
                    Log.d(TAG, "《VV》《VOICE》收到来自" + fromAccount + "的实时语音聊天\"同意\"指令。。。");

                    if (fromAccount != 0) {
                        String from = String.valueOf(fromAccount);
                        processRealTimeVoiceInteractProtocal_forAccept(from);
                    } else {
                        Log.e(TAG, "《VV》《VOICE》收到来自" + fromAccount
                                + "的实时语音聊天\"同意\"指令，可是fromAccount=0！");
                    }

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onReceiveEvent(int eventType, long fromFcUserId, byte[] eventBody) {
        // Posting moves handling from the caller's thread onto the Handler's thread; the byte body
        // is stored under "detail" next to the sender id.
        Message msgm = new Message();
        msgm.what = eventType;

        // 将接口收到的数据封装到Message，交由handler异步处理
        Bundle data = new Bundle();
        data.putLong("fromAccount", fromFcUserId);
        data.putByteArray("detail", eventBody);
        msgm.setData(data);

        // 发送异步消息
        this.vvEventHandler.sendMessage(msgm);
    }

}
