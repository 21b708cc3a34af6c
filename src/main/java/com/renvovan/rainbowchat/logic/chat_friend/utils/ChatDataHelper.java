/*
 * Routes received one-to-one chat payloads into local storage and the conversation list, and
 * handles message revokes for both one-to-one and group chats. The first incoming overload parses
 * the raw sender body into text and type, then hands off to the second overload. That overload
 * splits on the type into three paths: revoke commands, read-sync commands and ordinary messages.
 * All methods reach the shared message, group-message and alarm providers through the
 * application-wide IMClientManager. The revoke handler updates SQLite first and then the in-memory
 * Message model.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.impl.MessageRevokingManager;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.im.MsgType;
import com.renvovan.rainbowchat.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.PromtHelper;

/**
 * 将【发生在指定单聊会话界面】的【消息类】<strong>UI</strong>数据逻辑单独封装在此。
 * 即【该静态类内的方法，大部分只考虑与<strong>UI层</strong>相关的数据逻辑】。
 */
public class ChatDataHelper {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "ChatDataHelper";


    /**
     * 【单聊】在会话界面有好友发送过来的消息时的处理逻辑。
     *
     * @param context           Application上下文
     * @param pFingerPrint      消息的唯一ID
     * @param friendRosterEle   发送消息者的【好友】对象，即被处理的消息对象的发送者
     * @param messageContentStr 发送方传来的完整消息体（将从中解析出消息正文和消息类型）
     * @param timestamp         消息时间戳
     */
    public static void addChatMessageData_incoming(Context context, String pFingerPrint, RosterElementEntity friendRosterEle, String messageContentStr, long timestamp, boolean updateMsgList, boolean autoShowInNotificationBar) {

        // The raw body carries both the text (getM) and the message type (getTy), which the second
        // overload needs as separate arguments.
        MsgBodyRoot messageContentObj = MsgBodyRoot.parseFromSender(messageContentStr);

        // The sender uid is taken from the roster entry, or null if there is none; the second
        // overload returns at once on a null entry, so that null uid is never used.
        addChatMessageData_incoming(context, pFingerPrint, friendRosterEle

                // 消息正文
                , messageContentObj.getM()


                // 消息时间戳
                , timestamp,
                // 是否响提示音
                updateMsgList, autoShowInNotificationBar

                // 消息类型
                , messageContentObj.getTy()
                // 消息发送者的uid
                , friendRosterEle != null ? friendRosterEle.getUser_uid() : null
        );
    }


    /**
     * 【单聊】聊天消息接收（收信）时，应被调用的方法。
     *
     * @param context           Application上下文
     * @param pFingerPrint      消息的唯一ID
     * @param friendRosterEle   发送消息者的【好友】对象，为null时不做任何处理
     * @param messageContentStr 消息正文
     * @param timestamp         消息时间戳
     */
    public static void addChatMessageData_incoming(Context context, String pFingerPrint, RosterElementEntity friendRosterEle, String messageContentStr, long timestamp, boolean updateMsgList, boolean autoShowInNotificationBar

            // 消息类型
            , int notifyTy

            // 消息来源者uid
            , String srcUid) {
        // Fetched before the null check so that every branch below can reach the providers and the
        // front-chat state.
        IMClientManager imCM = MyApplication.getInstance2().getIMClientManager();

        // Without a roster entry there is no conversation uid or display name, so nothing is
        // stored, prompted or counted.
        if (friendRosterEle == null) {
            return;
        }

        // 91：消息撤回指令
        if (notifyTy == MsgType.TYPE_REVOKE) {
            // A revoke command is not stored as a new message; it changes an existing one and only
            // refreshes the list preview.
            Log.i(TAG, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType=" + notifyTy + "，fingerPrint = " + pFingerPrint + "，messageContent=" + messageContentStr);

            // 处理撤回逻辑（单聊）
            processRevokeMessage_incoming(0, pFingerPrint, friendRosterEle.getUser_uid(), messageContentStr);

            // 更新消息列表上的提示信息，未读数不增加
            {
                // The preview text is computed from the command body and type, and the unread
                // count added is 0, so a revoke never raises the badge.
                String msgTip = MessageExt.parseMessageContentPreview(context, messageContentStr, notifyTy);
                imCM.getAlarmsProvider().addChatMessageAlarm(context, friendRosterEle.getUser_uid(), friendRosterEle.getNickNameWithRemark(), msgTip, 0);
            }
        } else {
            // 92：已读同步指令，正文即已读时间
            if (notifyTy == MsgType.TYPE_READ) {
                // A read-sync body is a bare number; only the roster entry's last-read value
                // changes, and neither the message store nor the conversation list is touched. A
                // body such as "abc" is logged and ignored.
                try {
                    friendRosterEle.setLastRead(Long.parseLong(messageContentStr));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "已读同步指令的正文无法解析为时间，messageContent=" + messageContentStr, e);
                }
            } else {
                // ## 1 包装收到的数据到消息对象内
                Message m = MessageExt.prepareChatMessageData_incoming(srcUid, friendRosterEle.getNickNameWithRemark(), messageContentStr, context,

                        // 消息时间戳
                        timestamp,
                        // 消息类型
                        notifyTy
                );

                // 设定此message在服务端时的id
                m.setFingerPrintOfProtocal(pFingerPrint);

                // 设定发送状态
                m.setSendStatus(1);

                // ## 2 保存消息，未成功时不再继续
                boolean flagInsertOK = imCM.getMessagesProvider().putMessage(context, friendRosterEle.getUser_uid(), m);
                // If the insert fails, no tone, notification or list update happens, so the UI
                // never shows a message that was not stored.
                if (flagInsertOK == false) {
                    return;
                }
                // ## 3 提示音
                if (updateMsgList) {
                    // The tone needs both the caller's updateMsgList flag and this friend's own
                    // tone setting.
                    if (PreferencesToolkits.isChatMsgToneOpen(context, friendRosterEle.getUser_uid())) {
                        PromtHelper.messagePromt(context);
                    }
                }

                // ## 4 判断消息的发送者是否是本地用户（是则不需要通知栏提示，未读数也不增加）
                boolean isForwardMessageFromLocalUser = MyApplication.getInstance2().getIMClientManager().isLocalUser(srcUid);

                // ## 计算消息列表中本条消息的显示标题
                String msgTip = MessageExt.parseMessageContentPreview(context, messageContentStr, notifyTy);

                // 新增的未读数
                int unreadCount = 0;

                // Unread is counted only when the sender is not the local user and this friend's
                // chat is not the one open in front. For example, with the chat open the list
                // preview still updates, but with unreadCount 0 and no status-bar notification.
                if (isForwardMessageFromLocalUser == false
                        // UI上没有打开该好友的聊天界面
                        && (imCM.getCurrentFrontChattingUserUID() == null || (!imCM.getCurrentFrontChattingUserUID().equals(friendRosterEle.getUser_uid())))
                ) {
                    // ## 5 在状态栏显示有消息来的通知（仅在打开了声音提示时）
                    if (autoShowInNotificationBar && PreferencesToolkits.isChatMsgToneOpen(context, friendRosterEle.getUser_uid())) {
                        NotificationPromptHelper.showRecievedFriendMessageNotivication(context, friendRosterEle.getUser_uid(), friendRosterEle.getNickNameWithRemark(), msgTip);
                    }
                    // Each stored incoming message adds exactly 1 to the friend's unread total in
                    // the conversation list.
                    unreadCount = 1;
                }

                // 存入消息列表上显示的最新消息
                imCM.getAlarmsProvider().addChatMessageAlarm(context, friendRosterEle.getUser_uid(), friendRosterEle.getNickNameWithRemark(), msgTip, unreadCount);
            }
        }
    }

    /**
     * Stores an outgoing message under the recipient's uid and returns the same instance it was
     * given; the insert result is not checked here.
     */
    public static Message addChatMessageData_outgoing(Context context, String toUserUid, Message result) {
        // 保存发出的消息到指定用户的消息列表
        MyApplication.getInstance2().getIMClientManager().getMessagesProvider().putMessage(context, toUserUid, result);

        return result;
    }


    /**
     * 消息撤回功能：【单聊/群聊】收到撤回指令时的处理逻辑方法。
     * <p>
     * 本处理逻辑是：
     * 1、对本地SQLite数据库中被撤回的消息进行update；
     * 2、更新内存中被撤回消息的Model对象；
     *
     * @param chatType          0、1为单聊，2为群聊
     * @param fpForRevokeCmd    撤回指令消息的指纹
     * @param forceUpdateUid    被撤回消息所在会话的uid（单聊为好友uid，群聊为群id）
     * @param messageContentStr 撤回指令的消息正文，格式是 {@link RevokedMeta}
     */
    public static void processRevokeMessage_incoming(int chatType, String fpForRevokeCmd, String forceUpdateUid, String messageContentStr) {
        // chatType picks the provider: 0 or 1 looks in the one-to-one store by fingerprint, and 2
        // looks in the group store by parent fingerprint.
        IMClientManager imCM = MyApplication.getInstance2().getIMClientManager();

        // json形式的数据，记得多考虑健壮性哦
        RevokedMeta messageContentObj = RevokedMeta.fromJSON(messageContentStr);
        // 要被撤回的消息指纹
        String fingerPrintOfBeRevokedMessage = messageContentObj != null ? messageContentObj.getFpForMessage() : null;

        // 被撤回的消息指纹不为null时，才需要更新SQLite和Model对象
        if (fingerPrintOfBeRevokedMessage != null) {

            // ├ 1、用“消息指纹”作为条件更新数据库中的原消息
            long affectedRow = MessageRevokingManager.updateSQLiteForMessage(chatType, MsgType.TYPE_REVOKE, fingerPrintOfBeRevokedMessage, messageContentStr);
            // The SQLite update runs before the chatType check, so for an unknown chatType the
            // database row is still changed even though the method returns below.
            Log.i(TAG, "【消息撤回】被撤回消息时，updateSQLiteForMessage完成，影响row=" + affectedRow + "。" + "(messageContentObj=" + messageContentObj + "，fpForRevokeCmd=" + fpForRevokeCmd + ")");

            // ├ 2、找到被撤回消息的Model对象
            Message originalMessage = null;
            // 单聊消息时
            if (chatType == 0
                    || chatType == 1) {
                // forceUpdateUid is the friend uid for one-to-one chats, so the lookup stays
                // inside that conversation's list.
                originalMessage = imCM.getMessagesProvider().findMessageByFingerPrint(forceUpdateUid, fingerPrintOfBeRevokedMessage);
            }
            // 群聊消息时
            else if (chatType == 2) {
                // For groups, forceUpdateUid is the group id, and the match is made on the parent
                // fingerprint, not the message's own.
                originalMessage = imCM.getGroupsMessagesProvider().findMessageByParentFingerPrint(forceUpdateUid, fingerPrintOfBeRevokedMessage);
            } else {
                // Any chatType other than 0, 1 or 2 stops here, before any in-memory model is
                // looked up.
                Log.w(TAG, "【消息撤回】未知的chatType=" + chatType + ", processRevokeMessage_incoming无法继续！");
                return;
            }

            // The message may be absent from memory, for example when that conversation was never
            // loaded; the database change above still stands.
            if (originalMessage != null) {
                // ├ 3、更新该Model对象
                boolean updateChattingUISuccess = MessageRevokingManager.updateModelForMessage(messageContentObj, originalMessage, fpForRevokeCmd, fingerPrintOfBeRevokedMessage);

                // The result is only logged, so a failed model update does not roll back the
                // SQLite change.
                if (updateChattingUISuccess) {
                    Log.i(TAG, "【消息撤回】被撤回消息时，updateModelForMessage成功了。" + "(messageContentObj=" + messageContentObj + "，fpForRevokeCmd=" + fpForRevokeCmd + ")");
                } else {
                    Log.w(TAG, "【消息撤回】被撤回消息时，updateModelForMessage失败了！" + "(messageContentObj=" + messageContentObj
                            + "，originalMessage=" + originalMessage
                            + "，fpForRevokeCmd=" + fpForRevokeCmd + ")");
                }
            } else {
                Log.w(TAG, "【消息撤回】被撤回消息时，正准备updateModelForMessage，但数据为空，originalMessage=null");
            }

        } else {
            Log.w(TAG, "【消息撤回】被撤回消息时，正准备updateSQLiteForMessage等，但数据为空，messageContentObj=" + messageContentObj);
        }
    }

}
