/*
 * Applies server-pushed IM messages, each identified by a type code such as MT01 or MT45, to the
 * app's local state: friend presence, the group list, chat history, alarms, notifications and open
 * call screens. Each handler is static: it parses its payload string through a helper, looks up
 * the friend or group through the IMClientManager held by MyApplication, and usually acts only
 * when that lookup succeeds, otherwise logging and dropping the message. Group handlers share one
 * resolution step: the world-chat ID maps to a default entity, and any other ID must already be in
 * the local group list. Call handlers pass results to Observers supplied by the caller, and fall
 * back to a system notification or a log line when no observer is given. Gift chat messages also
 * start an asynchronous load of gift metadata before the observers are told.
 */
package com.renvovan.rainbowchat.network.im;

import android.content.Context;
import android.util.Log;

import com.selsatec.epc.common.util.CommonUtils;
import com.normerex.network.bean.GroupEntity;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsProvider;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftsMeta;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.IVideoActivity;
import com.renvovan.rainbowchat.logic.chat_group.impl.CMDBody4MyselfBeInvitedGroupResponse;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineChatMsgAsync;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineGroupMsgAsync;
import com.renvovan.rainbowchat.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.utils.PromtHelper;

import java.util.Observable;
import java.util.Observer;

/**
 * Holds only static handlers and no instance state, so the caller picks the handler for each
 * message type and handlers don't depend on each other's call order.
 */
public class ChatMessageEventProcessor {

	/**
	 * Log tag built from the class name and shared by every handler.
	 */
	private final static String TAG = ChatMessageEventProcessor.class.getSimpleName();

	/** 
	 * 处理MT01：用户上线通知指令/消息（服务器发过来的）.
	 * 
	 */
	public static void processMT01(Context context, String dataContent)
	{
		//### 如果走到这里，说明收到的是上线通知指令/消息
		String userId = MessageHelper.pareseRecieveOnlineNotivication(dataContent);	
		
		// 把好友状态置为"在线"
		RosterElementEntity coreEntity = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(userId);
		// A presence notice for a user who is not in the friends list changes nothing locally, but
		// the offline-message query below still runs either way.
		if(coreEntity != null) {
			coreEntity.online();
		}

		// 拉取与该用户之间的离线聊天消息
		new QueryOfflineChatMsgAsync(context).execute(new String[] {userId});
	}

	/** 
	 * 处理MT02：用户下线通知指令/消息.
	 * 
	 */
	public static void processMT02(String dataContent)
	{
		//### 如果走到这里，说明收到的是服务器发过来的好友下线通知
		String userId = MessageHelper.pareseRecieveOfflineNotivication(dataContent);

		// Same lookup as MT01, but no offline messages are fetched; an unknown uid is silently
		// ignored.
		RosterElementEntity coreEntity = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(userId);
		if(coreEntity != null) {
			coreEntity.offline();
		}
	}
	
	
	
	/** 
	 * 处理MT43：临时会话消息（服务器发过来的）.
	 * 
	 */
	public static void processMT43(Context context, String fingerPrint, String dataContent)
	{
		// The `if(true)` guard means this debug log always runs, and the payload is parsed once
		// for the log and again for the call below.
		if(true)Log.d(TAG, TMessageHelper.parseTempChatMsg_SERVER$TO$B_Message(dataContent).toString());
		
		// fingerPrint is forwarded as received, like MT45 but unlike the group system commands
		// below, which pass null.
		TChatDataHelper.addChatMessageData_incoming(context, fingerPrint
				, TMessageHelper.parseTempChatMsg_SERVER$TO$B_Message(dataContent)
				, 0, true, true);
	}

	/** 
	 * 处理MT45：群聊消息通知（服务器发过来的）.
	 * 
	 */
	public static void processMT45(Context context, String fingerPrint, String dataContent)
	{
		// MT45 stores the message with its fingerprint and both trailing flags true; the
		// system-command handlers that follow reuse the same group-resolution steps with different
		// flags.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		
		// Parses dataContent only to log it; the next line parses it again for use.
		if(true)Log.d(TAG, GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(dataContent).toString());
				
		MsgBody4Group body = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(dataContent);
		
		GroupEntity ge = null;
		// The message's T field is the target group ID; it decides between the world-chat entity
		// and a lookup in the user's own group list.
		String gid = body.getT();
		// The world-chat ID resolves to GroupsProvider's default entity instead of going through
		// the group-list lookup.
		if(GroupEntity.isWorldChat(gid))
		{
			ge = GroupsProvider.getDefaultWordChatEntity();
		}
		else
		{
			// 从自己的群列表中查找该群
			ge = imClientManager.getGroupsProvider().getGroupInfoByGid(gid);
		}
		
		// 确保群列表中有此ID的群，否则忽略
		if(ge != null)
		{
			// 写入消息到聊天记录数据库
			GChatDataHelper.addChatMessageData_incoming(context, fingerPrint
					, ge.getG_id(), ge.getG_name(), body
					, 0, true, true);
		}
		else
		{
			// The sender shown here comes from body.getF().
			if(true)Log.w(TAG, "来自userid="+body.getF()+"的群聊消息虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}
	
	/** 
	 * 处理MT46：自己被邀请加入群的通知.
	 * 
	 */
	public static void processMT46(Context context, String dataContent)
	{
		// Handles the notice that the user was added to a group: registers the group, notifies,
		// writes a system line into that group's history, and may fetch its offline messages.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		
		// The parser can return null; the branch below handles that case by logging only.
		CMDBody4MyselfBeInvitedGroupResponse resp = GMessageHelper.parseResponse4GroupSysCMD4MyselfBeInvited(dataContent);
		// The ternary avoids calling toString on a null response when logging.
		if(true)Log.d(TAG, resp != null?resp.toString():null);
				
		// The group is put into the provider before the history entry and the offline fetch, so
		// later getGroupInfoByGid lookups for this gid, as in processMT45, can find it.
		if(resp != null)
		{
			// 把群信息添加到群数据列表中
			imClientManager.getGroupsProvider().putGroup(resp);
			// 弹出入群成功提示
			NotificationPromptHelper.showMyselfBeInvitedGroupNotivication(context
					, resp.getG_name(), resp.getG_id());	
			
			// 构建本地聊天记录虚拟消息
			String systemInfo = "\"" + resp.getInitveBeNickName() 
				+ "\""+context.getString(R.string.be_invaite);
			
			// 把邀请人信息作为系统消息写入该群聊天记录
			GChatDataHelper.addSystemInfoData(context, resp.getG_id()
					, resp.getG_name(), systemInfo
					, 0, true, true);
			
			// 若开启了群消息异步状态，则拉取该群的离线消息
			if(MyApplication.serviceSetting.is_group_async_state() == 1) {
				// Runs only when the async-state setting equals exactly 1; the task gets the gid
				// and the string "true" as its two arguments.
				new QueryOfflineGroupMsgAsync(context)
					.execute(new String[] {resp.getG_id(), Boolean.valueOf(true).toString()});
			}
		}
		else
		{
			// Reached when the parser returned null; nothing is stored, added or notified.
			if(true)Log.w(TAG, "收到的加群成功后通知，但ge==null，本条通知将被忽略！！");
		}			
	}
	
	
	/** 
	 * 处理MT47：群聊系统指令/消息（服务器发过来的）.
	 * 
	 */
	public static void processMT47(Context context, String senderId, String dataContent)
	{
		// MT47 stores the command as a group message with no fingerprint and both trailing flags
		// false, unlike MT45, which passes the fingerprint and true, true.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		
		MsgBody4Group body = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(dataContent);
		if(true)Log.d(TAG, body != null?body.toString():null);
				
		// Same group resolution as processMT45: world chat maps to the default entity, and any
		// other gid must be in the local group list.
		GroupEntity ge = null;
		String gid = body.getT();
		if(GroupEntity.isWorldChat(gid))
		{
			ge = GroupsProvider.getDefaultWordChatEntity();
		}
		else
		{
			// 从自己的群列表中查找该群
			ge = imClientManager.getGroupsProvider().getGroupInfoByGid(gid);
		}
		
		// 确保群列表中有此ID的群，否则忽略
		if(ge != null)
		{
			// 写入消息到聊天记录数据库
			GChatDataHelper.addChatMessageData_incoming(context, null
					, ge.getG_id(), ge.getG_name(), body
					, 0, false, false);	
		}
		else
		{
			// senderId comes from the caller here, whereas processMT45 logs the sender from the
			// message body.
			if(true)Log.w(TAG, "来自userid="+senderId+"的群聊系统MT47指令/通知虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！");
		}		
	}
	
	/** 
	 * 处理MT48：群系统通知，处理后会把该群从本地群列表中移除.
	 * 
	 */
	public static void processMT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER(Context context, String senderId, String dataContent)
	{
		// Inside the found branch the order is fixed: history entry (null fingerprint, flags true,
		// true), then removal from the group list, then clearing that group's chat alarms.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
			
		MsgBody4Group body = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(dataContent);
		if(true)Log.d(TAG, body != null?body.toString():null);
				
		// If gid is the world-chat ID, the default entity is used and the same removal and
		// alarm-clearing steps run with its ID.
		GroupEntity ge = null;
		String gid = body.getT();
		if(GroupEntity.isWorldChat(gid))
		{
			ge = GroupsProvider.getDefaultWordChatEntity();
		}
		else
		{
			// 从自己的群列表中查找该群
			ge = imClientManager.getGroupsProvider().getGroupInfoByGid(gid);
		}
				
		// 确保群列表中有此ID的群，否则忽略
		if(ge != null)
		{
			// 写入消息到聊天记录数据库
			GChatDataHelper.addChatMessageData_incoming(context, null
					, ge.getG_id(), ge.getG_name(), body
					, 0, true, true);	
				
			// 把该群从自己的群列表里移除
			imClientManager.getGroupsProvider().remove(ge.getG_id());
			
			// 移除与该群有关的消息“提醒”，如果有的话
			imClientManager.getAlarmsProvider().removeGroupChatMessageAlarm(ge.getG_id());
		}
		else
		{
			// Nothing is stored or removed when the group is unknown locally.
			if(true)Log.w(TAG, "来自userid="+senderId+"的群聊系统MT48指令/通知虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！");
		}			
	}

	/** 
	 * 处理MT49：群系统通知，处理后会把该群从本地群列表中移除.
	 * 
	 */
	public static void processMT49(Context context, String senderId, String dataContent)
	{
		// Same steps as MT48; the removal and alarm cleanup reach the IMClientManager again
		// through MyApplication.getInstance(context) and getInstance2() instead of the local
		// imClientManager.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		
		MsgBody4Group body = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(dataContent);
		if(true)Log.d(TAG, body != null?body.toString():null);
				
		// Same world-chat or group-list resolution as the handlers above.
		GroupEntity ge = null;
		String gid = body.getT();
		if(GroupEntity.isWorldChat(gid))
		{
			ge = GroupsProvider.getDefaultWordChatEntity();
		}
		else
		{
			// 从自己的群列表中查找该群
			ge = imClientManager.getGroupsProvider().getGroupInfoByGid(gid);
		}
		
		// 确保群列表中有此ID的群，否则忽略
		if(ge != null)
		{
			// 写入消息到聊天记录数据库
			GChatDataHelper.addChatMessageData_incoming(context, null
					, ge.getG_id(), ge.getG_name(), body
					, 0, true, true);			
			
			// 移除群列表数据缓存
			MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().remove(ge.getG_id());
			
			// 移除与该群有关的消息“提醒”，如果有的话
			MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().removeGroupChatMessageAlarm(ge.getG_id());
		}
		else
		{
			// Unknown groups are only logged, so a notice for a group already removed locally has
			// no further effect.
			if(true)Log.w(TAG, "来自userid="+senderId+"的群聊系统MT49指令/通知虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！");
		}		
	}
	
	/** 
	 * 处理MT50：群系统通知，处理后会刷新群头像的更新时间戳.
	 * 
	 */
	public static void processMT50(Context context, String senderId, String dataContent)
	{
		// Stores the notice with a null fingerprint and flags false, false, then asks the group
		// provider to refresh the group's image timestamp using the resolved entity.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		
		MsgBody4Group body = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(dataContent);
		if(true)Log.d(TAG, body != null?body.toString():null);
				
		// Same world-chat or group-list resolution as the handlers above.
		GroupEntity ge = null;
		String gid = body.getT();
		if(GroupEntity.isWorldChat(gid))
		{
			ge = GroupsProvider.getDefaultWordChatEntity();
		}
		else
		{
			// 从自己的群列表中查找该群
			ge = imClientManager.getGroupsProvider().getGroupInfoByGid(gid);
		}
		
		// 确保群列表中有此ID的群，否则忽略
		if(ge != null)
		{
			// 写入消息到聊天记录数据库
			GChatDataHelper.addChatMessageData_incoming(context, null
					, ge.getG_id(), ge.getG_name(), body
					, 0, false, false);			
			
			// 更新群图像更新时间戳
			MyApplication.getInstance2().getIMClientManager().getGroupsProvider().refreshGroupImageUpdateTimestamp(ge);
		}
		else
		{
			// Without a local entry the image timestamp is not touched.
			if(true)Log.w(TAG, "来自userid="+senderId+"的群聊系统MT50指令/通知虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！");
		}		
	}	
	
	/** 
	 * 处理MT51：群名被改消息通知.
	 * 
	 */
	public static void processMT51(Context context, String dataContent)
	{
		// Unlike the other group handlers there is no world-chat branch: the gid must be in the
		// local group list.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
			
		CMDBody4GroupNameChangedNotification resp = GMessageHelper.parseResponse4GroupSysCMD4GroupNameChanged(dataContent);
		if(true)Log.d(TAG, resp != null?resp.toString():null);

		// The gid comes from the name-change notification body, not from a message T field.
		String gid = resp.getGid();
		
		GroupEntity ge = imClientManager.getGroupsProvider().getGroupInfoByGid(gid);
		// When the new name counts as empty for CommonUtils.isStringEmpty, the old name is kept
		// and the system message is written under it; otherwise the history entry already uses the
		// new name.
		if(ge != null)
		{
			// 新群名非空时才更新
			if(!CommonUtils.isStringEmpty(resp.getNnewGroupName(), true))
				ge.setG_name(resp.getNnewGroupName());
			
			// 构建本地聊天记录虚拟消息
			String systemInfo = resp.getNotificationContent();
			
			// 把通知内容作为系统消息写入该群聊天记录
			GChatDataHelper.addSystemInfoData(context, ge.getG_id()
					, ge.getG_name(), systemInfo, 0, true, true);
		}
		else
		{
			// The notice is dropped when the group is not in the local list.
			if(true)Log.w(TAG, "来自gid="+gid+"的群名被改通知，但ge==null，本条通知将被忽略！！");
		}			
	}
	
	/** 
	 * 处理MT07：处理好友添加请求服务器至B端消息（服务器发过来的添加好友的请求内容）.
	 * 
	 */
	public static void processMT07(Context context, String dataContent)
	{
		// Order: log and notify, then add a merged friend-request alarm with count 1, then raise
		// the new-friend-request unread count by one.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		
		RosterElementEntity coreEntity = MessageHelper.parseAddFriendRequestInfo_server$to$b(dataContent);	
		Log.d(TAG, "收到了来自"+coreEntity.getNickname()+"("+coreEntity.getUser_uid()+")的加好友请求！！！");		
		NotificationPromptHelper.showAddFriendRequestNotivication(context, coreEntity);

		// The value used as the alarm's fingerprint is carried in the entity's ex10 field and
		// converted to a long by CommonUtils.getLongValue.
		long _fingerPrint = CommonUtils.getLongValue(coreEntity.getEx10());
		
		// 添加加好友请求的提醒
		imClientManager.getAlarmsProvider()
				.addAddFriendReqMergeAlarm(coreEntity.getUser_uid()
						, coreEntity.getNickname()
						, _fingerPrint
						, 1
						, true, true);
		
		// 新朋友请求未读数+1
		imClientManager.getFriendsReqProvider().incrementUnreadCount(true);
	}
	
	/** 
	 * 处理MT10：加好友请求结果服务器至B消息（同意），服务器发过来的新好友信息.
	 * 
	 */
	public static void processMT10(Context context, String dataContent)
	{
		// Runs when a friend request was accepted: the new friend is stored, then sound, a system
		// notification and an alarm follow, in that order.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		
		RosterElementEntity coreEntity = MessageHelper.parseProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(dataContent);	        			
		
		// uid and nickname are read once and reused for the notification and the success alarm.
		String uid = coreEntity.getUser_uid();
		String nickName = coreEntity.getNickname();
		Log.d(TAG, "新好友"+coreEntity.getNickname()+"("+coreEntity.getUser_uid()+")已成功添加在好友列表中，可以聊天了！");
		
		// 把它加入到好友列表中
		imClientManager.getFriendsListProvider().putFriend(coreEntity);	        						

		// 声音也震动下
		PromtHelper.newFriendAddSucessPromt(context);
	        						
		// 弹出通知
		NotificationPromptHelper.showNewFriendAddSucessNotivication(context, nickName, uid);
		
		// 添加一条加好友成功的提醒
		imClientManager.getAlarmsProvider().addChatMsgAlarmForAddSuccess(context, uid, nickName);
	}	

	/** 
	 * 处理MT12：加好友请求（拒绝）.服务器发过来的添加好友的拒绝.
	 * 
	 */
	public static void processMT12(Context context, String dataContent)
	{
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		
		// The parsed entity describes the user who rejected the request; only its uid and nickname
		// are used.
		RosterElementEntity coreEntity = MessageHelper.parseProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(dataContent);	
		
		String uid = coreEntity.getUser_uid();
		String nickName = coreEntity.getNickname();
		// After this log come a prompt sound, a notification built from the whole entity, and a
		// rejection alarm keyed by uid and nickname.
		Log.d(TAG, nickName+"("+uid+")"+"拒绝了你的加好友请求哦！");

		// 提示音提醒
		PromtHelper.tixintPromt(context);
		// 通知下被拒绝的请求
		NotificationPromptHelper.showAddFriendBeRejectNotivication(context, coreEntity);
		// 添加加好友被拒绝的提醒
		imClientManager.getAlarmsProvider().addAddFriendBeRejectAlarm(uid, nickName);
	}	
	
	/** 
	 * 处理MT14：视频聊天：结束聊天.
	 * 
	 */
	public static void processMT14(Context context, String dataContent)
	{
		// Acts only when a call screen is registered with IMClientManager: it shows the
		// partner-left hint, then finishes the screen; otherwise it only logs.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		
		// The sender uid is used only in the fallback log line.
		String fromUID = MessageHelper.pareseVideoAndVoice$EndChatting_from$a(dataContent);	
		IVideoActivity videoActivity = imClientManager.getCurrentVideoChattingActivity();
		if (videoActivity != null) {
			videoActivity.showHint(context.getString(R.string.partnet_exit_talk), true);
			videoActivity.finish();
		} else {
			Log.d(TAG, "收到了来自"+fromUID+"的视频聊天：结束本次音视频聊天指令.");
		}
	}	
	
	/** 
	 * 处理MT15：视频聊天：切换为纯音频模式.
	 * 
	 */
	public static void processMT15(Context context, String dataContent)
	{
		// Switches the open call screen to voice-only; with no screen registered the command is
		// only logged.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		
		String fromUID = MessageHelper.pareseVideoAndVoice$SwitchToVoiceOnly_from$a(dataContent);	
		IVideoActivity videoActivity = imClientManager.getCurrentVideoChattingActivity();
		if (videoActivity != null) {
			videoActivity.switchToVoiceOnly(true);
		} else {
			Log.d(TAG, "收到了来自"+fromUID+"的视频聊天：切换到纯音频聊天模式.");
		}
	}	

	/** 
	 * 处理MT16：视频聊天：切换回音视频模式.
	 * 
	 */
	public static void processMT16(Context context, String dataContent)
	{
		// Mirror of MT15: switches the open call screen back to voice and video, or only logs.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		
		String fromUID = MessageHelper.pareseVideoAndVoice$SwitchToVoiceAndVideo_from$a(dataContent);	
		IVideoActivity videoActivity = imClientManager.getCurrentVideoChattingActivity();
		if (videoActivity != null) {
			videoActivity.switchToVoiceAndVideo(true);
		} else {
			Log.d(TAG, "收到了来自"+fromUID+"的视频聊天：切换回音视频聊天模式.");
		}
	}
	
	/** 
	 * 处理MT20：视频聊天请求：拒绝
	 * 
	 */
	public static void processMT20(Context context, String dataContent, Observer videoCallOutObserver)
	{
		System.out.println("NTMD:收到拒绝了！！！！！！！！！！！！！！");

		// The parsed uid appears only in the fallback log.
		String fromUID = MessageHelper.pareseVideoAndVoiceRequest$Reject_to$a(dataContent);
		// The outgoing-call observer receives Integer 0 as its argument; MT34 passes the same 0
		// for a voice-call rejection.
		if (videoCallOutObserver != null) {
			videoCallOutObserver.update(null, 0);
		} else {
			Log.d(TAG, "收到了来自"+fromUID+"的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
		}
	}	

	/** 
	 * 处理MT17：视频聊天请求：请求之
	 * 
	 */
	public static void processMT17(Context context, String dataContent, Observer videoCallComeObserver)
	{
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();

		// A null uid means no sender could be read; then nothing is shown, only a warning.
		String fromUID = MessageHelper.pareseVideoAndVoiceRequest$Requestting_from$a(dataContent);
		if (fromUID != null) {
			// A UI observer registered for incoming calls takes priority; only without one is a
			// system notification raised.
			if (videoCallComeObserver != null) {
				videoCallComeObserver.update(null, fromUID);
			} else {
				// When the sender is not a friend the display name falls back to "null(" + uid +
				// ")", e.g. uid 400070 shows as null(400070).
				RosterElementEntity friend = imClientManager.getFriendsListProvider().getFriendInfoByUid2(fromUID);

				NotificationPromptHelper.showVoiceAndVideoRequestNotivication(context, fromUID
						, friend != null ? friend.getNickNameWithRemark() : ("null("+fromUID+")"));
			}
		} else {
			Log.w(TAG, "收到了好友的视频聊天请求，但传过来的UID="+fromUID+",这中间肯定出错了！");
		}
	}	
	
	/** 
	 * 处理MT18：视频聊天请求：取消视频聊天请求
	 * 
	 */
	public static void processMT18(Context context, String dataContent, Observer videoCallComeObserver)
	{
		// Cancellation goes to the same incoming-call observer as MT17 and with the same kind of
		// argument, the sender uid.
		String fromUID = MessageHelper.pareseVideoAndVoiceRequest$Abort_from$a(dataContent);

		if (videoCallComeObserver != null) {
			videoCallComeObserver.update(null, fromUID);
		} else {
			Log.d(TAG, "收到了来自"+fromUID+"的取消视频聊天请求，但videoCallOutObserver==null，无法通知上层界面!");
		}	
	}	

	
	
	/** 
	 * 处理MT35：实时语音聊天：结束聊天.
	 * 
	 */
	public static void processMT35(Context context, String dataContent)
	{
		// Real-time voice uses its own parser but ends the same call screen tracked by
		// IMClientManager as MT14 does.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		
		String fromUID = RealTimeVoiceMessageHelper.pareseRealTimeVoice$EndChatting_from$a(dataContent);	
		IVideoActivity videoActivity = imClientManager.getCurrentVideoChattingActivity();
		if (videoActivity != null) {
			// 关闭当前的聊天界面
			videoActivity.showHint(context.getString(R.string.partnet_exit_talk), true);// 提示已结束聊天
			videoActivity.finish();
		} else {
			Log.d(TAG, "收到了来自"+fromUID+"的实时语音聊天：结束本次实时语音聊天指令.");
		}
	}
	
	
	/** 
	 * 处理MT34：实时语音聊天请求：拒绝
	 * 
	 */
	public static void processMT34(Context context, String dataContent, Observer realTimeVoiceCallOutObserver)
	{
		// The uid is used only in the fallback log; the observer receives 0.
		String fromUID = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Reject_to$a(dataContent);
		if (realTimeVoiceCallOutObserver != null) {
			realTimeVoiceCallOutObserver.update(null, 0);//收到拒绝
		} else {
			Log.d(TAG, "收到了来自"+fromUID+"的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
		}
	}	
	
	/** 
	 * 处理MT31：实时语音聊天-请求
	 * 
	 */
	public static void processMT31(Context context, String dataContent, Observer realTimeVoiceCallComeObserver, Observer realTimeVoiceCallComingObserver)
	{
		// Three-level fallback: the come observer first, then the coming observer, then a system
		// notification; the else-if chain uses only one of them per message.
		IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();

		String fromUID = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Requestting_from$a(dataContent);
		// A null uid skips all three targets and only logs a warning.
		if (fromUID != null) {
			if (realTimeVoiceCallComeObserver != null) {
				realTimeVoiceCallComeObserver.update(null, fromUID);
			} else if (realTimeVoiceCallComingObserver != null){
				realTimeVoiceCallComingObserver.update(null, fromUID);
			} else {
				RosterElementEntity friend = imClientManager.getFriendsListProvider().getFriendInfoByUid2(fromUID);

				NotificationPromptHelper.showRealTimeVoiceRequestNotivication(context, fromUID
						, friend != null ? friend.getNickNameWithRemark() : ("null("+fromUID+")"));
			}
		} else {
			Log.w(TAG, "收到了好友的实时语音聊天请求，但传过来的UID="+fromUID+",这中间肯定出错了！");
		}
	}	
	
	/** 
	 * 处理MT32：实时语音聊天：取消实时语音聊天请求
	 * 
	 */
	public static void processMT32(Context context, String dataContent, Observer realTimeVoiceCallComeObserver)
	{
		// Like MT18, the cancel is forwarded as the sender uid to the incoming-call observer, or
		// only logged.
		String fromUID = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Abort_from$a(dataContent);

		if (realTimeVoiceCallComeObserver != null) {
			realTimeVoiceCallComeObserver.update(null, fromUID);
		} else {
			Log.d(TAG, "收到了来自"+fromUID+"的取消实时语音聊天请求，但realTimeVoiceCallComeObserver==null，无法通知上层界面!");
		}	
	}
	
	
	/** 
	 * 处理MT03：聊天消息通知（服务器发过来的）.
	 * 若sendername是自己，则消息对方是消息体中的接收人T.
	 * 
	 */
	public static void processMT03(Context context, String sendername, String fingerPrint, String dataContent, Observer receivedGiftObserverForGiftToolsUI, Observer receivedGiftObserverForCommonUI)
	{
		//先转化为bean
		MsgBodyRoot body = MsgBodyRoot.parseFromSender(dataContent);
		// name ends up as the conversation partner: the sender for messages from others, or the
		// message's T field when the server echoes back the user's own message.
		String name = sendername;

		// 发送人是自己时（服务器回传的自己发出的消息），对方为接收人
		if(MyApplication.getInstance2().getIMClientManager().isLocalUser(sendername))
			name = body.getT();

		// The lookup uses name, so an echoed message sent to someone outside the friends list is
		// dropped just like one from a stranger.
		RosterElementEntity friend =  MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(name);
		// For type 3 (gift) the whole raw dataContent is stored and body.getM() is treated as the
		// gift ID; other types store only body.getM() together with its type and F field.
		if(friend != null)
		{
			// 是礼物消息，做特殊处理，否则正常流程添加到聊天记录数据库
			if (body != null && body.getTy() == 3) {
				// 记录原始消息内容到聊天记录
				ChatDataHelper.addChatMessageData_incoming(context, fingerPrint, friend, dataContent, 0, true, true);
				// 处理礼物并通知界面
				processMT03_OF_CHATTING_MESSAGE_ofGiftExtra(context, body.getM(), receivedGiftObserverForGiftToolsUI, receivedGiftObserverForCommonUI);
			}
			// 不是礼物消息走正常流程
			else {
				// 写入消息到聊天记录数据库
				ChatDataHelper.addChatMessageData_incoming(context, fingerPrint, friend, body.getM(), 0, true, true,
						body.getTy(), body.getF());
			}
		}
		else
		{
			// 本地无此好友时，本条消息将被忽略
			Log.w(TAG, "来自userid="+name+"的一对一聊天消息虽收到，但此此人不在好友列表中，本条消息处将被忽略！");
		}
	}
	
	// 对聊天通道发过来的礼物消息进行特殊处理
	private static void processMT03_OF_CHATTING_MESSAGE_ofGiftExtra(Context context, final String giftId, Observer receivedGiftObserverForGiftToolsUI, Observer receivedGiftObserverForCommonUI) {

		// 拿到礼物的背包信息
		final GiftInPackageMeta mPackageGiftMeta = GiftsProvider.getIntance().getGiftInPackageMeta(false, context);
		// 如果没有加载过
		if (!mPackageGiftMeta.isHasLoaded()) {
			// 加载礼物背包后的回调
			Observer observerPackage = new Observer() {
				@Override
				public void update(Observable observable, Object o) {
					// The callback captures the two observer parameters, so each may be null and
					// is checked on every call; both receive the same two-element array of gift ID
					// and package meta.
					if (receivedGiftObserverForGiftToolsUI != null) {
						receivedGiftObserverForGiftToolsUI.update(observable, new Object[]{giftId, mPackageGiftMeta});
					}
					if (receivedGiftObserverForCommonUI != null) {
						receivedGiftObserverForCommonUI.update(observable, new Object[]{giftId, mPackageGiftMeta});
					}
				}
			};
			// In this branch the received gift is not added with receivedNewGift; the observers
			// are told only once the package-load task calls this observer back.
			new GiftsProvider.LoadGiftInPackageMetaAsyncTask(context)
					.setShowProgress(false)
					.execute(mPackageGiftMeta, observerPackage);
		}
		// 已加载过背包，则加载礼物列表后把收到的礼物放进背包
		else {
			Observer observer = new Observer() {
				@Override
				public void update(Observable observable, Object o) {
					// The callback argument must be the GiftsMeta loaded by the task; the gift is
					// found by ID and added to the already loaded package before any observer
					// runs.
					Gift tempGift = ((GiftsMeta) o).getGift(giftId);
					mPackageGiftMeta.receivedNewGift(tempGift);
					if (receivedGiftObserverForGiftToolsUI != null) {
						receivedGiftObserverForGiftToolsUI.update(observable, new Object[]{giftId, mPackageGiftMeta});
					}
					if (receivedGiftObserverForCommonUI != null) {
						receivedGiftObserverForCommonUI.update(observable, new Object[]{giftId, mPackageGiftMeta});
					}
				}
			};
			// The task gets the shared GiftsMeta from getGiftsMeta(false) together with the
			// callback; the observers hear about the gift only after this asynchronous load
			// finishes.
			new GiftsProvider.LoadGiftsMetaAsyncTask(context)
					.setShowProgress(false)
					.execute(GiftsProvider.getIntance().getGiftsMeta(false), observer);
		}
	}
}
