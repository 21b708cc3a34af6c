/*
 * Builds and parses the names of voice-message files, finds the local folder they are saved in,
 * forms their download URL and uploads them over HTTP. Names follow the pattern duration_name.amr.
 * constructVoiceFileName puts the duration in milliseconds in front, and
 * getDurationFromVoiceFileName reads it back as whole seconds. processVoiceUpload finds the file
 * in the chat or profile voice folder and refuses files over the size limit. It then hands the
 * name, local user uid, absolute path and upload URL to a background task, whose boolean outcome
 * becomes the caller's processOk or processFaild callback.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.profile.voice.UploadPVoiceHelper;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 发送语音留言辅助类。
 */
public class SendVoiceHelper
{
	public static final long MAX_TIME_FOR_OLD_VOICE_FILE = 1000 * 60 * 60;//最大设定老的语音文件保留时长：60分钟

	//--------------------------------------------------
	public static final long MAX_DURATION_FOR_SEND = 1000 * 60;				//录音最大值：60秒，单位：毫秒
	public static final long MIN_DURATION_FOR_SEND = 1;						//录音最小值：1秒，单位：秒
	public static final String TEMP_VOICE_FILE_NAME_PREFIX = "temp_";		// 临时录音文件名前缀
	//--------------------------------------------------

	/**
	 * 构造带扩展名的语音文件名。
	 *
	 * @param fileNameNoExt 语音文件名（没有扩展名）。
	 * @return
	 */
	public static String constructVoiceFileName(String fileNameNoExt)
	{
		// A null name returns null rather than a name like "null.amr", so callers must check the
		// result.
		if(fileNameNoExt == null)
		{
			Log.w(SendVoiceHelper.class.getSimpleName(), "无效的参数：fileNameNoExt == null!");
			return null;
		}
		return fileNameNoExt + ".amr";
	}

	/**
	 * 语音文件名由时长前缀和MD5名两节组成，这里构造出完整的文件名。
	 *
	 * @param duration 语音时长。
	 * @param fileNameNoExt 语音文件名（没有扩展名）。
	 * @return
	 */
	public static String constructVoiceFileName(long duration, String fileNameNoExt)
	{
		// Same null rule as the one-argument form. Otherwise the duration is put in front:
		// duration 3500 and name abc give 3500_abc.amr, which getDurationFromVoiceFileName later
		// reads as 3 seconds.
		if(fileNameNoExt == null)
		{
			Log.w(SendVoiceHelper.class.getSimpleName(), "无效的参数：fileNameNoExt == null!");
			return null;
		}
		return String.valueOf(duration)+"_"+fileNameNoExt + ".amr";
	}

	/**
	 * 从语音文件名称获得其语音长度（单位：秒）。
	 * 语音文件名规则是：xxx_yyy.amr，其中开端的xxx值表示语音长度（单位：毫秒）。
	 *
	 * @param voiceFileName 语音文件名
	 * @return
	 */
	public static int getDurationFromVoiceFileName(String voiceFileName)
	{
		int ret = 0;

		// Only the text before the first underscore is taken as the duration, so a null name or
		// one without an underscore returns 0.
		if(voiceFileName!=null && voiceFileName.contains("_"))
		{
			String durationStr = voiceFileName.substring(0, voiceFileName.indexOf("_"));
			try
			{
				// Integer division truncates milliseconds to whole seconds: 3500_abc.amr gives 3,
				// and 999_abc.amr gives 0. A non-numeric prefix throws NumberFormatException,
				// which is swallowed and leaves 0.
				ret = (int)(Long.parseLong(durationStr)/1000);
			}catch(Exception e){}
		}

		return ret;
	}

	/**
	 * 获得保存要发送的语音留言文件的目录。
	 *
	 * @param context
	 * @return null表示获取时出错（比如应用没有sdcard访问权限）
	 * @see #getSendVoiceSavedDir(Context)
	 */
	public static String getSendVoiceSavedDirHasSlash(Context context)
	{
		String dir = getSendVoiceSavedDir(context);
		// The trailing slash lets callers append a bare file name directly. A null from the lookup
		// is passed through instead of becoming "null/".
		return dir ==null ? null : (dir + "/");
	}

	/**
	 * 获得保存要发送的语音留言文件的目录。
	 *
	 * @param context
	 * @return null表示获取时出错（比如应用没有sdcard访问权限）
	 */
	public static String getSendVoiceSavedDir(Context context)
	{
		String path = null;
		File file = ToolKits.getDefaultCacheDir();
		// The path is only composed, not created. Null comes back when the cache directory is
		// missing, and the voice subfolder itself may not exist yet.
		if(file!=null && file.exists())
		{
			path = file.getAbsolutePath() + "/rainbowchatx_pro/voice";
		}

		return path;
	}

	/**
	 * 组装语音留言文件的下载URL。
	 *
	 * @param context
	 * @param fileName 要下载的语音文件名称
	 * @param needDump 为true时参数need_dump传1，否则传0
	 * @return 组装后的完整下载URL
	 */
	public static String getVoiceDownloadURL(Context context, String fileName, boolean needDump)
	{
		String ret = null;

		// Without a logged-in local user there is no uid for the query, so null is returned.
		if(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() != null)
		{
			ret = Const.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=voice_d&user_uid="
					+MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid()
					+"&file_name=" + fileName
					+"&need_dump=" + (needDump ? "1" : "0");
		}

		return ret;
	}

	// 需要异步执行的语音上传任务
	private static abstract class VoiceUploadAsync extends DataLoadingAsyncTask<Object, Integer, Boolean>
	{
		public VoiceUploadAsync(Activity context)
		{
			super(context, false);
		}

		/**
		 * Runs off the UI thread. It expects exactly four String arguments in this order: file
		 * name, local user uid, absolute file path, upload URL. A wrong count or any null argument
		 * logs an error and returns false without contacting the server.
		 */
		protected Boolean doInBackground(Object... params)
		{
			Boolean ret = false;

			if(params == null || params.length != 4)
				Log.e(VoiceUploadAsync.class.getSimpleName(), "无效的参数个数："+(params==null?0:params.length));
			else
			{
				String fileName = (String)params[0];
				String localUserUid = (String)params[1];
				String filePath = (String)params[2];
				String serverURL = (String)params[3];

				if(fileName == null || localUserUid == null || filePath == null || serverURL == null)
					Log.e(VoiceUploadAsync.class.getSimpleName(), "无效的参数：fileName="+fileName+", localUserUid="+localUserUid+", filePath="+filePath+", serverURL="+serverURL);
				else
				{
					// The uid and file name go to the server as extra form fields next to the
					// file.
					Map<String, String> params2 = new HashMap<String, String>();
					params2.put("user_uid", localUserUid);
					params2.put("file_name", fileName);

					ret = HttpFileUploadHelper.uploadFile(filePath, fileName, serverURL, params2);
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// A null result runs neither callback, so the caller's status stays as it was before
			// the upload.
			if(result != null)
			{
				if((Boolean)result)
					afterSucess();
				else
					afterFaild();
			}
		}

		/**
		 * Called from onPostExecuteImpl when the upload returned true; afterFaild is called when
		 * it returned false.
		 */
		protected abstract void afterSucess();

		protected abstract void afterFaild();
	}

	/**
	 * 将语音留言文件上传到服务端。
	 *
	 * @param context
	 * @param fileName 要上传的语音文件名
	 * @param result 语音上传结果处理回调
	 * @param voiceIsForUserProfile true表示上传的是个人资料中的语音
	 * @see #getSendVoiceSavedDirHasSlash(Context)
	 */
	public static void processVoiceUpload(final Context context, final String fileName, final Message.SendStatusSecondaryResult result
			, boolean voiceIsForUserProfile)
	{
		// 消息正在处理(如文件上传等逻辑)
		if(result != null)
			result.processing();

		// processing() has already been reported, so each early exit below must still report
		// processFaild to close the status.
		if(fileName == null)
		{
			Log.d(SendVoiceHelper.class.getSimpleName(), "【SendVoice】要上传的语音留言文件名居然是null!");
			// 数据发送失败时的处理（因为没有上传完成，所以消息也不会发送到对方，因此直接处理为发送失败即可）
			if(result != null)
				result.processFaild();
			return;
		}

		try
		{
			// The profile flag picks the folder the file is looked up in, and the same flag later
			// picks the upload URL, so the two always match.
			File file = new File((voiceIsForUserProfile?UploadPVoiceHelper.getSendVoiceSavedDirHasSlash(context):getSendVoiceSavedDirHasSlash(context)) + fileName);
			try
			{
				// 1048576 bytes is 1024 × 1024, so a file of 1048577 bytes gets a warning toast
				// and processFaild.
				long maxSize = 1048576;

				if(file.length() > maxSize)
				{
					WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_is_so_big), WidgetUtils.ToastType.WARN);
					Log.e(SendVoiceHelper.class.getSimpleName(), "【SendVoice】要发送的语音留言大小大于"+maxSize+"字节，上传（到服务端）没有继续！");

					// 数据发送失败时的处理（因为没有上传完成，所以消息也不会发送到对方，因此直接处理为发送失败即可）
					if(result != null)
						result.processFaild();
					return;
				}
			}
			catch(Exception e)
			{
				Log.e(SendVoiceHelper.class.getSimpleName(), "【SendVoice】尝试将音留言临时文件数据读取出来时出错了，"+e.getMessage()+"，上传将不能继续！", e);
			}

			RosterElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
			Log.d(SendVoiceHelper.class.getSimpleName(), "【SendVoice】========================filePath="+file.getAbsolutePath());

			// The context is cast to Activity for the task, so callers must pass an Activity.
			// Otherwise the ClassCastException reaches the outer catch and the send is failed.
			if(localUserInfo != null)
				new VoiceUploadAsync((Activity)context)
				{
					@Override
					protected void afterSucess()
					{
						// 数据发送成功时的处理（因为要上传的语音留言文件已成功被服务器端保存了，所以消息也会被发送到对方了）
						if(result != null)
							result.processOk();
					}
					@Override
					protected void afterFaild()
					{
						// 数据发送失败时的处理（因为没有上传完成，所以消息也不会发送到对方，因此直接处理为发送失败即可）
						if(result != null)
							result.processFaild();
					}
				}.execute(fileName, localUserInfo.getUser_uid(), file.getAbsolutePath(),
						voiceIsForUserProfile?Const.MY$VOICE_UPLOAD_CONTROLLER_URL_ROOT:Const.VOICE$MSG_UPLOAD_CONTROLLER_URL_ROOT);
			// Without the local user nothing is uploaded, which fails the send.
			else if(result != null)
				result.processFaild();
		}
		catch (Exception e)
		{
			// 数据发送失败时的处理（因为没有上传完成，所以消息也不会发送到对方，因此直接处理为发送失败即可）
			if(result != null)
				result.processFaild();

			Log.e(SendVoiceHelper.class.getSimpleName(), "【SendVoice】出错了。", e);
		}
	}
}
