/*
 * Turns a finished recording into an outgoing voice message. doSend calls beforeSend, which checks
 * that the temp file exists and that the recording is long enough. beforeSend then renames the
 * file to duration_md5.amr and reports the new name through an Observer. Only after that succeeds
 * does doSendLogic play the send prompt and store the outgoing message locally for a friend, guest
 * or group chat. For a comma-separated recipient list it instead uploads the file first and, after
 * a successful upload, stores and sends a separate message for each friend.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.file.FileHelper;
import com.normerex.activity.MultiChattingActivity;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.im.MsgType;
import com.renvovan.rainbowchat.network.im.Protocal;
import com.renvovan.rainbowchat.utils.PromtHelper;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * 发送录音文件处理工具类（含聊天数据本地处理、聊天消息发送功能）。
 *
 */
public class SendVoiceProcessor
{
	private static final String TAG = SendVoiceProcessor.class.getSimpleName();

	/** 上下文 */
	private Context context = null;
	/** 此次录音要进行使用的环境,即要发送到哪个聊天的标识 */
	private String usedFor = null;
	/** 此次录音要发送到哪个聊天标识:是用户ID、讨论组ID及临时聊天的用户ID */
	private String friendUid = null;
	/** 要发送的录音临时文件path */
	private String tempVoicePath = null;
	/** 要发送的录音的时长 */
	private long duration = 0;

	/** 被 {@link #beforeSend(Context, String, long, long, java.util.Observer)}处理后的新文件name */
	private String processedFileName = null;

	/**
	 * 构造方法。
	 *
	 * @param context 上下文
	 * @param usedFor 此次录音要进行使用的环境,即要发送到哪个聊天的标识。
	 * @param friendUid 此次录音要发送到哪个聊天标识:是用户ID、讨论组ID及临时聊天的用户ID
	 * @param tempVoicePath 要发送的录音临时文件path
	 * @param duration 要发送的录音的时长
	 */
	public SendVoiceProcessor(Context context , String usedFor, String friendUid, String tempVoicePath, long duration)
	{
		this.context = context;
		this.usedFor = usedFor;
		this.friendUid = friendUid;
		this.tempVoicePath = tempVoicePath;
		this.duration = duration;
	}

	/**
	 * 执行录音发送动作。
	 */
	public void doSend()
	{
		// The observer is called synchronously inside renameUseMD5, before beforeSend returns
		// true, so processedFileName is already set when doSendLogic reads it.
		if(beforeSend(context, tempVoicePath, duration, SendVoiceHelper.MIN_DURATION_FOR_SEND, new Observer(){
			@Override
			public void update(Observable observable, Object data)
			{
				processedFileName = (String)data;
			}
		}))
		{
			// After the local store, a MultiChattingActivity context also receives the renamed
			// file name, tagged as a voice message type.
			doSendLogic(context, friendUid, usedFor, processedFileName);

			// 2：语音消息类型
			if(context instanceof MultiChattingActivity)
				((MultiChattingActivity)context).addData(processedFileName, MsgType.TYPE_VOICE);
		}
	}

	/**
	 * 语音留言发送逻辑。
	 *
	 * @param context
	 * @param touid
	 * @param usedFor
	 * @param fileName
	 */
	public static void doSendLogic(Context context, final String touid, String usedFor, String fileName)
	{
		// 发送语音动作的提示音推送
		PromtHelper.voiceSendPromt(context);
		// This fingerprint is used only by the single-recipient branch. The multi-recipient branch
		// makes a fresh one for each friend after the upload.
		String fingerPrint = Protocal.genFingerPrint();

		// touid must not be null. A comma-separated touid means several friends: once the voice is
		// uploaded, each gets its own local record and its own message under the record's fingerprint.
		if(touid.contains(","))
		{
			// The upload uses the chat voice folder and URL (profile flag false). processing and
			// processFaild do nothing here, so a failed upload stores and sends nothing.
			SendVoiceHelper.processVoiceUpload(context, fileName, new Message.SendStatusSecondaryResult() {
				@Override
				public void processing() {
				}

				@Override
				public void processOk() {
					// In this branch records always go through ChatDataHelper, whatever usedFor
					// names, and the cast in sendVoiceMessageAsync needs an Activity context.
					for (String friendUid : touid.split(",")) {
						String fp = Protocal.genFingerPrint();
						Message message = MessageExt.createChatMsgEntity_OUTGO_VOICE(fileName, fp);
						message.setSendStatusSecondary(3);
						ChatDataHelper.addChatMessageData_outgoing(context, friendUid, message);
						MessageHelper.sendVoiceMessageAsync((Activity) context, friendUid, fileName, fp, null);
					}
				}

				@Override
				public void processFaild() {
				}
			}, false);
		}
		else
		{
			// usedFor picks the store. A null or unmatched value stores nothing, though the prompt
			// sound has already played.
			if(Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor))
				ChatDataHelper.addChatMessageData_outgoing(context, touid, MessageExt.createChatMsgEntity_OUTGO_VOICE(fileName, fingerPrint));
			else if(Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor))
				TChatDataHelper.addChatMessageData_outgoing(context, touid, MessageExt.createChatMsgEntity_OUTGO_VOICE(fileName, fingerPrint));
			else if(Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor))
				GChatDataHelper.addChatMessageData_outgoing(context, touid, MessageExt.createChatMsgEntity_OUTGO_VOICE(fileName, fingerPrint));
		}
	}

	/**
	 * 发送语音前的处理动作。
	 *
	 * @param context
	 * @param filePath
	 * @param duration 时长（单位：毫秒）
	 * @param minDurationInSeconds 最小时长（单位：秒）
	 * @param observer 回调方法（将会从其处理结果代表的Observer参数中返回处理后的文件name）
	 * @return
	 */
	public static boolean beforeSend(Context context, String filePath, long duration, long minDurationInSeconds, Observer observer)
	{
		boolean ret = false;

		try
		{
			// Checks run in order: existence, then minimum length, then rename. The first one to
			// fail shows its own toast, and false is returned.
			if(filePath == null || !new File(filePath).exists())
			{
				Log.w(TAG, "【SendVoice】要发送的声音文件"+filePath+"不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_file_not_exists), WidgetUtils.ToastType.INFO);
			}
			// 本地语音文件存在时继续处理
			else
			{
				// duration is in milliseconds but the minimum is in seconds, so integer division
				// truncates. With minimum 1, 999 ms gives 0 and is rejected, while 1999 ms gives 1
				// and passes.
				if(duration/1000 < minDurationInSeconds)
				{
					Log.w(TAG, "【SendVoice】要发送的声音文件"+filePath+"时长太短duration="+duration+"毫秒(MIN=1秒)，本地发送没有继续！");
					WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_is_small), WidgetUtils.ToastType.INFO);
				}
				else
				{
					if(renameUseMD5(new File(filePath), duration, observer))
					{
						Log.d(TAG, "【SendVoice】要发送的声音文件重命名完成.");
						ret = true;
					}
					else
					{
						Log.e(TAG, "【SendVoice】要发送的声音文件重命名失败！");
						WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_rename_faild), WidgetUtils.ToastType.INFO);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any unexpected exception shows a generic failure toast and returns false.
			Log.e(TAG, "【SendVoice】声音文件发送前处理的过程中出错了！", e);
			WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_send_faild), WidgetUtils.ToastType.INFO);
		}

		return ret;
	}

	/**
	 * 语音文件名规则为：时长_MD5名.amr，因此MD5名等临时文件创建出来后立刻重命名为它。
	 *
	 * @param observer 回调方法（将会从其处理结果代表的Observer参数中返回处理后的文件name）
	 * @return true表示重命名成功，否则为false
	 */
	public static boolean renameUseMD5(File srcFile, long duration, Observer observer)
	{
		boolean ret = false;

		try
		{
			// The whole file is read into memory to hash it, and an OutOfMemoryError is caught
			// below and returns false.
			byte[] bytes = FileHelper.readFileWithBytes(srcFile);
			if(bytes != null)
			{
				String md5 = getTempFileMD5(bytes);
				if(md5 != null)
				{
					// Duration 3500 and MD5 abc give 3500_abc.amr, so equal content with equal
					// duration maps to the same name.
					String voiceFileName = SendVoiceHelper.constructVoiceFileName(duration, md5);
					File desFile = null;
					try
					{
						// The renamed file stays in the source file's directory.
						desFile = new File(srcFile.getParent() + "/"+voiceFileName);
						// When renameTo fails the observer is never called, so the caller receives
						// no new name.
						if(!srcFile.renameTo(desFile))
							return false;

						// The observer gets only the bare file name, not the path, and a null
						// Observable.
						if(observer != null)
							observer.update(null, desFile.getName());

						ret = true;
					}
					catch(Exception ee)
					{
						Log.e(TAG, "【SendVoice】将临时文件"+srcFile+"重命名失败了，上传将不能继续！", ee);

						// 重命名失败时删除目标文件
						try
						{
							desFile.delete();
						}
						catch(Exception eee)
						{}
					}
				}
			}
		}
		catch(OutOfMemoryError e)
		{
			Log.e(TAG, "【SendVoice】将声音文件数据读取到内存时内存溢出了，上传没有继续！", e);
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendVoice】尝试将声音临时文件数据读取出来时出错了，"+e.getMessage()+"，上传将不能继续！", e);
		}

		return ret;
	}

	private static String getTempFileMD5(byte[] fileBytes)
	{
		String ret = null;

		try
		{
			// A failure here returns null, which makes renameUseMD5 skip the rename and return
			// false.
			ret = FileHelper.getFileMD5(fileBytes);
		}
		catch (Exception e)
		{
			Log.w(TAG, "【SendVoice】计算MD5码时出错了，"+e.getMessage(), e);
		}

		return ret;
	}
}
