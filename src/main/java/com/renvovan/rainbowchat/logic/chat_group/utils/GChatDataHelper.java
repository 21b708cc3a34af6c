package com.renvovan.rainbowchat.logic.chat_group.utils;

import android.content.Context;

import com.normerex.network.bean.GroupEntity;
import com.normerex.network.bean.GroupMemberEntity;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.im.MsgType;
import com.renvovan.rainbowchat.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.PromtHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊消息的持久化辅助类。
 */
public class GChatDataHelper
{
	private final static String TAG=GChatDataHelper.class.getSimpleName();

	/**
	 * 设置一条本地用户成功通过扫一扫加入了群聊的系统提示消息。
	 * 
	 * @param context
	 * @param nickName 本地操作用户的昵称
	 * @param groupId 本地操作所属的群聊id
	 * @param groupName 群聊名称
	 */
	public static void addSystemInfo_scanQrcodeJoinGroupSucess(Context context, String nickName, final String groupId, final String groupName, int sendStatus)
	{
		String content = nickName+context.getString(R.string.join_group_activity_btn_text2);
		// Time 0 means the current time is used. Because both flags are false, no notification or
		// tone is produced, and for ordinary groups the alarm list is not updated.
		addSystemInfoData(context, groupId, groupName, content, 0, false, false);
	}

	/**
	 * 添加一条“本地用户”对某个群进行转让操作成功后的本地聊天记录。
	 *
	 * @param context 上下文对象
	 * @param nickName 新群主的昵称
	 * @param groupId 本地操作所属的群聊id
	 * @param groupName 群聊名称
	 */
	public static void addSystenInfo_transferSucessForLocalUser(Context context, String nickName, final String groupId, final String groupName)
	{
		// A null nickname adds no record at all.
		if(nickName != null)
		{
			String content = context.getString(R.string.group_transfer, nickName);
			addSystemInfoData(context, groupId, groupName, content, 0, false, false);
		}
	}

	/**
	 * 添加一条“本地用户”从群聊中移除成员操作成功后的本地聊天记录。
	 *
	 * @param context 上下文对象
	 * @param infoArray 被移除的成员列表
	 * @param groupId 本地操作所属的群聊id
	 */
	public static void addSystenInfo_removeMembersSucessForLocalUser(Context context, final ArrayList<GroupMemberEntity> infoArray, final String groupId, final String groupName)
	{
		int len = infoArray != null ? infoArray.size() : 0;
		// A null or empty list adds nothing.
		if(infoArray != null && len > 0)
		{
			// With several members, only the first quoted nickname is shown, followed directly by
			// the count. For example, first member A out of 3 gives "A"3.
			String nickName = len>1?("\""+infoArray.get(0).getNickname()+"\""+len):("\""+infoArray.get(0).getNickname()+"\"");
			String content = "你将"+nickName+"移出了本群";
			addSystemInfoData(context, groupId, groupName, content, 0, false, false);
		}
	}

	/**
	 * 添加一条“本地用户”为群聊添加新成员操作成功后的本地聊天记录。
	 *
	 * @param context 上下文对象
	 * @param infoArray 被邀请的成员列表
	 * @param groupId 本地操作所属的群聊id
	 */
	public static void addSystenInfo_inviteMembersSucessForLocalUser(Context context, final ArrayList<GroupMemberEntity> infoArray, final String groupId, final String groupName)
	{
		int len = infoArray != null ? infoArray.size() : 0;
		if(infoArray != null && len > 0)
		{
			// The plural form differs from the removal text: it has a space inside the closing
			// quote and another before the count. For example, A out of 3 gives "A " 3.
			String nickName = len>1?("\""+infoArray.get(0).getNickname()+" \" "+len):("\""+infoArray.get(0).getNickname()+"\"");
			String content = "你邀请"+nickName+"加入了群聊";
			addSystemInfoData(context, groupId, groupName, content, 0, false, false);
		}
	}

	/**
	 * 设置一条当本地用户成功修改群名称后的系统提示消息。
	 * 
	 * @param context
	 * @param groupId 本地操作所属的群聊id
	 * @param groupName 修改后的新群名称
	 */
	public static void addSystemInfo_groupNameChangedForLocalUser(Context context, final String groupId, final String groupName)
	{
		String myHoldModifyName = "\""+ groupName+"\"";
		String content = "你已将群名修改为"+myHoldModifyName;
		// This is the only local system message that asks for the tone and an alarm update.
		addSystemInfoData(context, groupId, groupName, content, 0, false, true);
	}

	/**
	 * 生成一条新的系统提示消息。
	 * 此方法主要用于用户本地操作而引起的系统提示消息的场景。
	 *
	 * @param context
	 * @param groupId
	 * @param groupName 群组名称
	 * @param content
	 * @param time    消息产生的时间。值应该是毫秒，如果传入0或负数，则本方法会自动生成当前时间的
	 *                毫秒值代表新生成的消息的时间
	 * @param showNotification
	 * @param playMsgTone
	 */
	public static void addSystemInfoData(Context context, String groupId, String groupName, String content, long time, boolean showNotification, final boolean playMsgTone)
	{
		addChatMessageData_incoming(context, null
				, groupId, groupName
				, MsgBody4Group.constructGroupSystenMsgBody(groupId, content)
				, time, showNotification, playMsgTone);
	}

	/**
	 * messages must not be empty, because the last element is read after the loop. An empty list
	 * throws IndexOutOfBoundsException.
	 */
	public static void addGroupMessages(Context context, String gid, String groupName, List<Message> messages, boolean tips) {
		int count = 0;
		List<Message> prepared = new ArrayList<>();
		for (Message msg : messages) {
			// Type 91 is a revoke. It is applied to the stored original before the batch is saved.
			if (msg.getMsgType() == MsgType.TYPE_REVOKE)
				ChatDataHelper.processRevokeMessage_incoming(2, msg.getFingerPrintOfProtocal(), gid, msg.getText());
			Message message2 = MessageExt.prepareChatMessageData_incoming(msg.getSenderId(), msg.getSenderDisplayName(), msg.getText(), context, msg.getDate(), msg.getMsgType());
			message2.setSendStatus(1);
			message2.setFingerPrintOfParent(msg.getFingerPrintOfParent());
			message2.setFingerPrintOfProtocal(msg.getFingerPrintOfProtocal());
			prepared.add(message2);
			// The unread increment is capped at 99. Only types below 90 that the local user did
			// not send are counted.
			if (count < 99 && message2.getMsgType() < MsgType.TYPE_SYSTEAM$INFO && !MyApplication.getInstance2().getIMClientManager().isLocalUser(message2.getSenderId())) {
				//如果当前正在该群的聊天界面，则不增加alarm的未读数量
				if (MyApplication.getInstance(context).getIMClientManager().getCurrentFrontGroupChattingGroupID()==null
						|| !MyApplication.getInstance(context).getIMClientManager().getCurrentFrontGroupChattingGroupID().equals(gid)){
					count++;
				}
			}
		}

		//先存储到消息记录里
		MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().putMessages(context, gid, prepared);
		// The tone plays once per batch, not once per message. It needs both the tips flag and
		// this group's tone setting.
		if (tips && PreferencesToolkits.isChatMsgToneOpen(context, gid)){
			// 播放消息到达提示声音
			PromtHelper.messagePromt(context);
		}
		// The alarm preview and its time come from the last message in the list.
		Message lastMessage = messages.get(messages.size() - 1);
		MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
				.addAGroupChatMsgAlarm(lastMessage.getMsgType(), gid, groupName, lastMessage.getSenderDisplayName(), lastMessage.getText(), lastMessage.getDate(), count);
	}

	/**
	 * 生成一条新的群聊天消息。
	 * 此方法主要用于新消息到达客户端且这该消息需要在本地存储的场景。
	 *
	 * @param context
	 * @param serverFingerPrint 消息指纹
	 * @param groupId 群id
	 * @param groupName 群名称
	 * @param msgBody 聊天消息内容
	 * @param time    消息产生的时间。值应该是毫秒，如果传入0或负数，则本方法会自动生成当前时间的
	 *                毫秒值代表新生成的消息的时间
	 * @param showNotification 是否需要显示状态栏通知
	 * @param showPrompt 是否需要播放消息提示音
	 */
	public static void addChatMessageData_incoming(Context context, final String serverFingerPrint, final String groupId, String groupName, MsgBody4Group msgBody, long time, boolean showNotification, final boolean showPrompt)
	{
		// 91为撤回消息
		if(msgBody.getTy() == MsgType.TYPE_REVOKE) {
			// A revoke stores no new message. It only updates the alarm, with 0 added to the
			// unread count.
			ChatDataHelper.processRevokeMessage_incoming(2, serverFingerPrint, groupId, msgBody.getM());
			//消息撤回提醒
			if (GroupEntity.isWorldChat(groupId)){
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().setBBSMsgAlarm(msgBody, 0);
			} else {
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAGroupChatMsgAlarm(msgBody.getTy(), groupId, groupName, msgBody.getNickName(), msgBody.getM(), time, 0);
			}
			return;
		}
		
		// A time of 0 or less is replaced by the current timestamp before the message is built.
		Message message = MessageExt.prepareChatMessageData_incoming(msgBody.getF(), msgBody.getNickName(), msgBody.getM(), context, (time <= 0 ? ToolKits.getTimeStamp() : time), msgBody.getTy());
		
		// 先存储消息，存储不成功则不再做后续提示
		boolean saved = false;
		if (message != null) {
			message.setFingerPrintOfProtocal(serverFingerPrint);
			message.setFingerPrintOfParent(msgBody.getParentFp());
			message.setSendStatus(1);
			saved = MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().putMessage(context, groupId, message);
		}

		// Prompts and alarms happen only after the message has been stored successfully.
		if(saved) {
			if(showPrompt)
				// 播放消息到达提示声音
				// 是否需要播放消息到达提示音由设置项来决定
				if(PreferencesToolkits.isChatMsgToneOpen(context, groupId)) {			
					PromtHelper.messagePromt(context);
				}
			
			// 不是自己发出的消息，且需要提示时，才算作新消息
			boolean needNoticfyNewMsg = !MyApplication.getInstance2().getIMClientManager().isLocalUser(message.getSenderId())
					&& (showPrompt || showNotification);
			
			//如果当前已经打开的就是该群的聊天界面，则视为已读
			if(MyApplication.getInstance(context).getIMClientManager().getCurrentFrontGroupChattingGroupID()!=null 
					&& MyApplication.getInstance(context).getIMClientManager().getCurrentFrontGroupChattingGroupID().equals(groupId)) {
				needNoticfyNewMsg = false;
			}
			
			if(needNoticfyNewMsg) {
				// The status bar notification also depends on the per-group tone setting, not only
				// on showNotification.
				if(showNotification && PreferencesToolkits.isChatMsgToneOpen(context, groupId)) {
					// 显示状态栏通知
					NotificationPromptHelper.showAGroupChatMsgNotivication(context, GroupEntity.isWorldChat(groupId), msgBody.getTy(), msgBody.getM(), msgBody.getNickName(), groupId, groupName);					
				}
			}
			
			// 新增的未读数量
			int unreadCount = needNoticfyNewMsg ? 1 : 0;
			// The world chat alarm is always refreshed. Other groups update their alarm only when
			// showPrompt or showNotification is set.
			if (GroupEntity.isWorldChat(groupId)){
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().setBBSMsgAlarm(msgBody, unreadCount);
			} else if(showPrompt || showNotification) {
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAGroupChatMsgAlarm(msgBody.getTy(), groupId, groupName, msgBody.getNickName(), msgBody.getM(), time, unreadCount);
			}
		}
	}

	public static Message addChatMessageData_outgoing(Context context, String groupId, Message message) {
		//消息第一次发出去的时候，将自己的指纹信息回写到父指纹上
		//这样，后续的消息引用自己，及引用他人才方便处理
		message.setFingerPrintOfParent(message.getFingerPrintOfProtocal());
		MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().putMessage(context, groupId, message);
		return message;
	}
}
