/*
 * Builds Message entities for chat messages the local user sends and receives, and turns stored
 * message content into short preview strings for display. Outgoing builders stamp the logged-in
 * user's id and nickname, the current time and the caller's protocol fingerprint. Incoming
 * builders take the sender's fields and keep the server time unless it is zero or negative. File,
 * short video, contact and location payloads are stored as Gson JSON, and incoming file and short
 * video metadata is first pointed at a local save path. prepareChatMessageData_incoming picks the
 * incoming builder by type code, and parseMessageContentPreview maps type codes to bracketed
 * labels, passing revoke notices to getMessageContentPreviewForRevoked.
 */
package com.renvovan.rainbowchat.logic.chat_root.model;

import android.content.Context;

import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.ReceivedFileHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.network.im.MsgType;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.io.File;
import java.text.MessageFormat;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

/**
 * 消息助手类：提供各种消息实体生成、解析等功能。
 * <p>
 * 消息类型取值：0 文本，1 图片，2 语音，3 赠送礼物，4 收到礼物，5 文件，6 小视频，7 名片，8 位置，
 * 9 红包，90 系统提示，91 撤回，95 红包通知。
 */
public class MessageExt
{
	/**
	 * Sender id comes from the IM SDK's current login and nickname from MyApplication.user, both
	 * read at call time. The time is always the local timestamp, never a server one.
	 */
	public static Message createChatMsgEntity_OUTGO_TEXT(String pContent, String pFp)
	{
		Message cme = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), MyApplication.user.getNickname(), ToolKits.getTimeStamp(), pContent, MsgType.TYPE_TEXT);
		// Only outgoing builders store a fingerprint; incoming entities are built without one.
		cme.setFingerPrintOfProtocal(pFp);
		return cme;
	}
	
	/**
	 * Unlike the text, gift, contact and location builders, this passes an extra constructor
	 * argument of 1, as the voice, file and short video builders also do.
	 */
	public static Message createChatMsgEntity_OUTGO_IMAGE(String pCaption, String pFp)
	{
		Message cme = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), MyApplication.user.getNickname(), ToolKits.getTimeStamp(), pCaption
				, MsgType.TYPE_IMAGE, 1);
		cme.setFingerPrintOfProtocal(pFp);
		return cme;
	}
	
	public static Message createChatMsgEntity_OUTGO_VOICE(String pContent, String pFp)
	{
		Message cme = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), MyApplication.user.getNickname(), ToolKits.getTimeStamp(), pContent
				, MsgType.TYPE_VOICE, 1);
		cme.setFingerPrintOfProtocal(pFp);
		return cme;
	}
	
	public static Message createChatMsgEntity_OUTGO_GIFT$FOR$SEND(String pContent, String pFp)
	{
		Message cme = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), MyApplication.user.getNickname(), ToolKits.getTimeStamp(), pContent
				, MsgType.TYPE_GIFT$SEND);
		cme.setFingerPrintOfProtocal(pFp);
		return cme;
	}
	
	public static Message createChatMsgEntity_OUTGO_GIFT$FOR$GET(String pContent, String pFp)
	{
		Message cme = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), MyApplication.user.getNickname(), ToolKits.getTimeStamp(), pContent
				, MsgType.TYPE_GIFT$GET);
		cme.setFingerPrintOfProtocal(pFp);
		return cme;
	}
	
	public static Message createChatMsgEntity_OUTGO_FILE(FileMeta pFileMeta, String pFp)
	{
		// The FileMeta is serialized whole with Gson, so the content is JSON; a null meta becomes
		// the literal text null.
		Message cme = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), MyApplication.user.getNickname(), ToolKits.getTimeStamp(), new Gson().toJson(pFileMeta)
				, MsgType.TYPE_FILE, 1);
		cme.setFingerPrintOfProtocal(pFp);
		return cme;
	}
	
	public static Message createChatMsgEntity_OUTGO_SHORTVIDEO(FileMeta pFileMeta, String pFp)
	{
		Message cme = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), MyApplication.user.getNickname(), ToolKits.getTimeStamp(), new Gson().toJson(pFileMeta)
				, MsgType.TYPE_SHORTVIDEO, 1);
		cme.setFingerPrintOfProtocal(pFp);
		return cme;
	}
	
	/**
	 * Contact and location payloads are serialized like files but built without the extra argument
	 * of 1.
	 */
	public static Message createChatMsgEntity_OUTGO_CONTACT(ContactMeta pContactMeta, String pFp)
	{
		Message cme = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), MyApplication.user.getNickname(), ToolKits.getTimeStamp(), new Gson().toJson(pContactMeta)
				, MsgType.TYPE_CONTACT);
		cme.setFingerPrintOfProtocal(pFp);
		return cme;
	}
	
	public static Message createChatMsgEntity_OUTGO_LOCATION(LocationMeta pLocationMeta, String pFp)
	{
		Message cme = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), MyApplication.user.getNickname(), ToolKits.getTimeStamp(), new Gson().toJson(pLocationMeta)
				, MsgType.TYPE_LOCATION);
		cme.setFingerPrintOfProtocal(pFp);
		return cme;
	}
	
	public static Message createChatMsgEntity_INCOME_TEXT(String pFromUid, String pFromNickName, String pContent, long pMesage_time)
	{
		// A time of 0 or less means none was given and the local timestamp is used; a positive
		// value such as 1234 is kept as is.
		return new Message(pFromUid, pFromNickName, (pMesage_time<=0?ToolKits.getTimeStamp():pMesage_time), pContent
				, MsgType.TYPE_TEXT);
	}
	
	public static Message createChatMsgEntity_INCOME_IMAGE(String pFromUid, String pFromNickName, String pContent, long pMesage_time)
	{
		return new Message(pFromUid, pFromNickName, (pMesage_time<=0?ToolKits.getTimeStamp():pMesage_time), pContent
				, MsgType.TYPE_IMAGE);
	}
	
	public static Message createChatMsgEntity_INCOME_VOICE(String pFromUid, String pFromNickName, String pContent, long pMesage_time)
	{
		return new Message(pFromUid, pFromNickName, (pMesage_time<=0?ToolKits.getTimeStamp():pMesage_time), pContent
				, MsgType.TYPE_VOICE);
	}
	
	public static Message createChatMsgEntity_INCOME_GIFT$FOR$SEND(String pFromUid, String pFromNickName, String pContent, long pMesage_time)
	{
		return new Message(pFromUid, pFromNickName, (pMesage_time<=0?ToolKits.getTimeStamp():pMesage_time), pContent
				, MsgType.TYPE_GIFT$SEND);
	}
	
	public static Message createChatMsgEntity_INCOME_GIFT$FOR$GET(String pFromUid, String pFromNickName, String pContent, long pMesage_time)
	{
		return new Message(pFromUid, pFromNickName, (pMesage_time<=0?ToolKits.getTimeStamp():pMesage_time), pContent
				, MsgType.TYPE_GIFT$GET);
	}
	
	/**
	 * Builds the target path as the received-files directory plus only the last name segment, and
	 * stores that path in the FileMeta before serializing. So the saved JSON carries the local
	 * path, not the sender's, and a null meta is stored as null.
	 */
	public static Message createChatMsgEntity_INCOME_FILE(String pFromUid, String pFromNickName, FileMeta pFileMeta, long pMesage_time)
	{
		// 设置好收到的文件的保存完整路径（文件存上就可以使用这个绝对路径直接访问了）
		String fileFullPathAfterDown = pFileMeta == null ? null : ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + getFileNameWithoutDir(pFileMeta.getFileName()); 
		// setFilePath's result is what gets serialized, so the stored JSON carries the local save
		// path, not the sender's. Content that did not parse (null) is kept as "null", as for
		// contacts and locations.
		return new Message(pFromUid, pFromNickName, (pMesage_time<=0?ToolKits.getTimeStamp():pMesage_time), new Gson().toJson(pFileMeta == null ? null : pFileMeta.setFilePath(fileFullPathAfterDown))
				, MsgType.TYPE_FILE);
	}
	
	public static Message createChatMsgEntity_INCOME_SYSTEAMINFO(String pFromUid, String pCotent, long pMesage_time)
	{
		// System info and revoke entities take no nickname and store an empty string in its place.
		return new Message(pFromUid, "", (pMesage_time<=0?ToolKits.getTimeStamp():pMesage_time), pCotent
				, MsgType.TYPE_SYSTEAM$INFO);
	}
	
	public static Message createChatMsgEntity_INCOME_REVOKE(String pFromUid, String pCotent, long pMesage_time)
	{
		return new Message(pFromUid, "", (pMesage_time<=0?ToolKits.getTimeStamp():pMesage_time), pCotent
				, MsgType.TYPE_REVOKE);
	}
	
	/**
	 * Same flow as the incoming file builder, but the path is joined onto the short video save
	 * directory.
	 */
	public static Message createChatMsgEntity_INCOME_SHORTVIDEO(String pFromUid, String pFromNickName, FileMeta pFileMeta, long pMesage_time)
	{
		// 设置好收到的文件的保存完整路径（文件存上就可以使用这个绝对路径直接访问了）
		String fileFullPathAfterDown = pFileMeta == null ? null : ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + getFileNameWithoutDir(pFileMeta.getFileName()); 
		return new Message(pFromUid, pFromNickName, (pMesage_time<=0?ToolKits.getTimeStamp():pMesage_time), new Gson().toJson(pFileMeta == null ? null : pFileMeta.setFilePath(fileFullPathAfterDown))
				, MsgType.TYPE_SHORTVIDEO);
	}
	
	/**
	 * Drops any directory part so a received name cannot point outside the save directory:
	 * "a/b/c.mp4" gives "c.mp4" and "../x.txt" gives "x.txt".
	 */
	private static String getFileNameWithoutDir(String fileName)
	{
		if(fileName == null)
			return null;
		String name = new File(fileName).getName();
		// A bare "." or ".." is turned into an empty name, so the joined path is just the save
		// directory itself.
		if(".".equals(name) || "..".equals(name))
			return "";
		return name;
	}
	
	/**
	 * The incoming contact and location builders re-serialize the parsed meta, so the stored
	 * content is Gson's form of it, not the raw text received.
	 */
	public static Message createChatMsgEntity_INCOME_CONTACT(String pFromUid, String pFromNickName, ContactMeta pContactMeta, long pMesage_time)
	{
		return new Message(pFromUid, pFromNickName, (pMesage_time<=0?ToolKits.getTimeStamp():pMesage_time), new Gson().toJson(pContactMeta)
				, MsgType.TYPE_CONTACT);
	}
	
	public static Message createChatMsgEntity_INCOME_LOCATION(String pFromUid, String pFromNickName, LocationMeta pLocationMeta, long pMesage_time)
	{
		return new Message(pFromUid, pFromNickName, (pMesage_time<=0?ToolKits.getTimeStamp():pMesage_time), new Gson().toJson(pLocationMeta)
				, MsgType.TYPE_LOCATION);
	}
	
	/**
	 * 为（最近）聊天消息构建要显示的预览内容，图片、红包、文件等类型的消息会被格式化显示。
	 * 
	 * @return 要显示的内容，未格式化的类型原样返回
	 */
	public static String parseMessageContentPreview(Context context, String pMsg_content, int pMsg_type)
	{
		// Null content gives an empty preview, and no type branch runs.
		if(pMsg_content == null)
			return "";
		
		String content_show = pMsg_content;
		
		// Types with no branch here, such as text and system info, keep their raw content as the
		// preview.
		if(pMsg_type == MsgType.TYPE_IMAGE)// 图片
		{
			content_show = "[" + context.getString(R.string.general_image_desc) + "]";
		}
		else if(pMsg_type == MsgType.TYPE_VOICE)// 语音
		{
			content_show = "[" + context.getString(R.string.general_voice_desc) + "]";
		}
		else if(pMsg_type == MsgType.TYPE_GIFT$SEND)// 赠送礼物
		{
			content_show = "[" + context.getString(R.string.general_gift_send_desc) + "]";
		}
		else if(pMsg_type == MsgType.TYPE_GIFT$GET)// 收到礼物
		{
			content_show = "[" + context.getString(R.string.general_gift_get_desc) + "]";
		}
		else if(pMsg_type == MsgType.TYPE_REDPACKET$NOTIFY)// 红包通知
		{
			
			// Parses the stored JSON into a RedPacket so the two names can go into the notify
			// template.
			RedPacket packet = new Gson().fromJson(pMsg_content, RedPacket.class);
			
			// Names are compared with the local nickname, not a uid, and a match is replaced with
			// the localized "you" string.
			if(packet.getSrc_user().equals(MyApplication.user.getNickname()))
				packet.setSrc_user(context.getString(R.string.you));
			
			if(packet.getDest_user().equals(MyApplication.user.getNickname()))
				packet.setDest_user(context.getString(R.string.you));
			
			// The sender name fills the template's first argument and the receiver name its
			// second.
			content_show = context.getString(R.string.packet_notify, packet.getSrc_user(), packet.getDest_user());
		}
		else if(pMsg_type == MsgType.TYPE_FILE)// 文件
		{
			// When fromJSON gives null only the label is shown; otherwise a space and the file
			// name follow, e.g. "[label] report.pdf".
			FileMeta fileMeta = FileMeta.fromJSON(pMsg_content);
			content_show = "[" + context.getString(R.string.general_bigfile_desc) + "]" + (fileMeta!=null?(" "+fileMeta.getFileName()):"");
		}
		else if(pMsg_type == MsgType.TYPE_SHORTVIDEO)// 小视频
		{
			content_show = "[" + context.getString(R.string.general_shortvideo_desc) + "]";
		}
		else if(pMsg_type == MsgType.TYPE_CONTACT)// 名片
		{
			content_show = "[" + context.getString(R.string.general_contact_desc) + "]";
		}
		else if(pMsg_type == MsgType.TYPE_LOCATION)// 位置
		{
			LocationMeta locationMeta = LocationMeta.fromJSON(pMsg_content);
			// A location title is appended right after the label with no space, and only when
			// CommonUtils.isStringEmpty with its flag set says it is not empty.
			content_show = "[" + context.getString(R.string.general_location_desc) + "]" + ((locationMeta!=null && !CommonUtils.isStringEmpty(locationMeta.getLocationTitle(), true))?(locationMeta.getLocationTitle()):"");
		}
		else if(pMsg_type == MsgType.TYPE_REDPACKET)// 红包
		{
			content_show = "[" + context.getString(R.string.packet) + "]";
		}
		else if(pMsg_type == MsgType.TYPE_REVOKE)// 撤回
		{
			// A null RevokedMeta is passed through and gets the default revoked text.
			RevokedMeta rem = RevokedMeta.fromJSON(pMsg_content);
			content_show = MessageExt.getMessageContentPreviewForRevoked(context, rem);
		}
		
		return content_show;
	}

	/**
	 * 显示给用户的消息撤回提示内容。
	 * <br>
	 * 撤回者或被撤回者是本地用户时占位显示为"你"，否则显示其昵称。
	 * 
	 * @return 撤回提示内容，context为null时返回空字符串
	 */
	public static String getMessageContentPreviewForRevoked(Context context, RevokedMeta pRevokedMeta)
	{
		// With no Context no resources can be read, so an empty string is returned.
		if(context == null)
			return "";
		
		// The default text stays the result when no RevokedMeta is given.
		String reval = context.getString(R.string.chat_message_revoked_by_default);
	    // 注意：使用MessageFormat.format()的时候，如果{}中包含单独的单引号'等它所认定的特殊字符会被它过滤掉
		if(pRevokedMeta != null)
		{
			String fromUid = pRevokedMeta.getUid();
			String fromNickName = pRevokedMeta.getNickName();
			String beRevokeForUid = pRevokedMeta.getBeUid();
			String beRevokeForNickName = pRevokedMeta.getBeNickName();
			
			// 判断是否是自己撤回的消息
			RosterElementEntity localUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
			// The revoker is the fixed escaped literal only when a local user is known and its uid
			// equals the revoker's uid; otherwise it is the quoted nickname with a trailing space,
			// e.g. "Tom" followed by a space.
			String who = (localUserInfo != null && (fromUid != null && fromUid.equals(localUserInfo.getUser_uid())))? "\u4f60":
						"\"" + fromNickName + "\" ";
			// 表达为撤回的是自己的还是别人的消息
			String whom = "";
			// The target is left blank when either uid is missing or the revoker revoked their own
			// message.
			if(beRevokeForUid == null || fromUid == null || beRevokeForUid.equals(fromUid))
			{
				whom = "";
			}
			else if(localUserInfo != null && beRevokeForUid.equals(localUserInfo.getUser_uid()))
			{
				// When the target is the local user a fixed escaped literal is used; any other
				// target gets a leading space, its quoted nickname and a fixed suffix.
				whom = "\u4f60\u7684";
			}
			else
				whom = " \"" + beRevokeForNickName + "\" \u7684";
			
			// who fills {0} and whom fills {1}. Example: revoker uid 7 is the local user and
			// target uid 9 is named Ann, so {0} is the local-user literal and {1} is the space,
			// "Ann" and the suffix.
			reval = MessageFormat.format(context.getString(R.string.chat_message_revoked_by_other_for_someone), who, whom);
		}
		
	    return reval;
	}
	
	/**
	 * 为要被显示的聊天消息构建聊天消息内容实体（注意：这是一个入口方法，专用于【收到】的离线和在线聊天消息转换）.
	 * 
	 * @param pFromUid 消息的发出者uid
	 * @param pFromNickName 消息发出者的昵称
	 * @param pMsgType 消息类型，取值：
	 *			<br>0：普通文本；
	 *			<br>1：图片；2：语音消息；
	 *			<br>3：【赠送】礼物动画；
	 *			<br>4：【收到】礼物动画（"收到"的意思是，即别人给你了一个礼物）；
	 *			<br>5：文件消息；6：小视频；7：名片；8：位置；
	 *			<br>90：系统提示信息；91：消息撤回提示；
	 * @param pContent 要构造的消息实体对象中的内容.
	 * @param pMesage_time 服务器上的消息发送时间，为long型的时间戳，<=0时代表本地创建这条消息的即时时间 
	 * @return 构造好的消息内容对象
	 */
	public static Message prepareChatMessageData_incoming(String pFromUid, String pFromNickName, String pContent, Context context, long pMesage_time, int pMsgType)
	{
		// The entry point for both offline and online received messages: each known type goes to
		// its own builder. JSON-bearing types are parsed here first so the builders get typed
		// metadata.
		switch(pMsgType)
		{
			case MsgType.TYPE_TEXT:// 收到文本消息
				return createChatMsgEntity_INCOME_TEXT(pFromUid, pFromNickName, pContent, pMesage_time);
			case MsgType.TYPE_IMAGE:// 收到图片消息
				return createChatMsgEntity_INCOME_IMAGE(pFromUid, pFromNickName, pContent, pMesage_time);
			case MsgType.TYPE_VOICE:// 收到语音消息
				return createChatMsgEntity_INCOME_VOICE(pFromUid, pFromNickName, pContent, pMesage_time);
			case MsgType.TYPE_GIFT$SEND:// 收到赠送礼物动画
				return createChatMsgEntity_INCOME_GIFT$FOR$SEND(pFromUid, pFromNickName, pContent, pMesage_time);
			case MsgType.TYPE_GIFT$GET:// 收到收到礼物动画（收到的意思是别人给我）
				return createChatMsgEntity_INCOME_GIFT$FOR$GET(pFromUid, pFromNickName, pContent, pMesage_time);
			case MsgType.TYPE_FILE:// 收到文件
				// If FileMeta.fromJSON yields null, the builder stores the JSON literal null as
				// the content.
				return createChatMsgEntity_INCOME_FILE(pFromUid, pFromNickName, FileMeta.fromJSON(pContent), pMesage_time);
			case MsgType.TYPE_SYSTEAM$INFO:// 收到系统提示信息
				return createChatMsgEntity_INCOME_SYSTEAMINFO(pFromUid, pContent, pMesage_time);
			case MsgType.TYPE_REVOKE:// 收到消息撤回提示
				return createChatMsgEntity_INCOME_REVOKE(pFromUid, pContent, pMesage_time);
			case MsgType.TYPE_SHORTVIDEO:// 收到小视频
				return createChatMsgEntity_INCOME_SHORTVIDEO(pFromUid, pFromNickName, FileMeta.fromJSON(pContent), pMesage_time);
			case MsgType.TYPE_CONTACT:// 收到名片
				// Contact and location content is parsed and then serialized again by the builder,
				// so a null parse result is stored as null.
				return createChatMsgEntity_INCOME_CONTACT(pFromUid, pFromNickName, ContactMeta.fromJSON(pContent), pMesage_time);
			case MsgType.TYPE_LOCATION:// 收到位置
				return createChatMsgEntity_INCOME_LOCATION(pFromUid, pFromNickName, LocationMeta.fromJSON(pContent), pMesage_time);
			default:
				// Any other code, including red packet types, keeps its raw content and the given
				// type code, with the same time fallback as the builders.
				return new Message(pFromUid, pFromNickName, (pMesage_time<=0?ToolKits.getTimeStamp():pMesage_time), pContent, pMsgType);
		}
	}
}
