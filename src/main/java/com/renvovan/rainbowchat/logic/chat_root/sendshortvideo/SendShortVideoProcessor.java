/*
 * Sends a recorded or gallery-picked short video into a chat. The file is checked, the user
 * confirms, the file's MD5 is computed in the background, and the file is renamed from that MD5
 * and the duration. A first-frame preview is then saved and the file goes to the upload helper,
 * with the chat message sent from the upload observer. Constructor state (path, duration, target
 * id and chat type) is read by doSend, doSendImpl and beforeSend, while the static methods take
 * everything as parameters. doSendFromGallery replaces originalPath with a local copy before
 * calling doSend.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendshortvideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.selsatec.android.BitmapHelper;
import com.selsatec.android.ObserverMain;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.file.FileHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.normerex.activity.MultiChattingActivity;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rainbowchat.network.im.MsgType;
import com.renvovan.rainbowchat.network.im.Protocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * 短视频发送处理类。
 *
 */
public class SendShortVideoProcessor
{
	private static final String TAG = SendShortVideoProcessor.class.getSimpleName();
	
	/** 要上传的原始短视频文件的时长 */
    private long originalDuration;
    /** 当前会话的id */
    private String toId;
    /** 当前会话UI界面的title，仅UI显示用 */
    private String toName;
    /** 调用本框架的环境Context上下文对象 */
    private Context context;
    /** 当前是用于什么类型的聊天真正调用着本框架，目前支持3种类型的聊天 */
    private String usedFor;
    /** 要发送的原始短视频存放的本地临时文件路径 */
    private String originalPath;
    
    /** 是因为已达到最大录制时长（本次录制的视频已被完整录制）而停止（否则用户可能是误操作而停止的），则此变量的值为true，否则为false */
	private boolean reachedMaxRecordTime;


	/**
	 * 短视频录制完成后的发送处理类的构造函数。
	 * 
	 * @param context 调用本框架的环境Context上下文对象
     * @param usedFor 当前是用于什么类型的聊天真正调用着本框架
	 * @param toId 当前会话的id
	 * @param toName 当前会话UI界面的title，仅UI显示用
	 * @param originalPath 要发送的原始短视频存放的本地临时文件路径
	 * @param originalDuration 要上传的原始短视频文件的时长
	 * @param reachedMaxRecordTime 是因为已达到最大录制时长（本次录制的视频已被完整录制）
     *
	 * @see {@link Const#CHAT_TYPE_FREIDN$CHAT}
     * @see {@link Const#CHAT_TYPE_GUEST$CHAT}
	 * @see {@link Const#CHAT_TYPE_GROUP$CHAT}
	 */
	public SendShortVideoProcessor(Context context, String usedFor, String toId, String toName
			, String originalPath, long originalDuration, boolean reachedMaxRecordTime)
	{
		// Only stores the arguments; the file itself is not looked at until doSend or beforeSend
		// runs.
		this.context = context;
		this.usedFor = usedFor;
		this.toId = toId;
		this.toName = toName;
		this.originalPath = originalPath;
		this.originalDuration = originalDuration;
		this.reachedMaxRecordTime = reachedMaxRecordTime;
	}

    /**
     * 发送从系统相册中选定的一个视频文件。
     *
     * @param data 从相册中选中返回的本地视频文件的Uri地址
     */
    public void doSendFromGallery(Uri data) {
        // Copies the picked content into the app's movies directory. On failure it returns null,
        // and originalPath then keeps whatever path the constructor received.
        File selectVideoGalleryFile = getVideoGalleryFile(context, data);
        if (selectVideoGalleryFile != null && selectVideoGalleryFile.exists()) {
            originalPath = selectVideoGalleryFile.getPath();
        }
        // Runs even when the copy failed, so the existence check in doSend decides whether
        // anything is sent.
        doSend();
    }

    /**
     * 发送当前录制的视频文件（视频可能刚录制完成或从相册中选定）。
     */
    public void doSend() {
        // A null path gets a generic dialog; a path that is missing or is a directory gets another
        // dialog, and no confirmation is shown.
        if (originalPath != null) {
            File shortVideoFile = new File(originalPath);
            if(!shortVideoFile.exists() || shortVideoFile.isDirectory()) {
                WidgetUtils.showWithDialog(context, "友情提示", "要发送的短视频不存在，请稍后再试！");
                return;
            }
            // The size is formatted with two decimal places and put into the confirmation text
            // through a string resource.
            String fileSize = CommonUtils.getConvenientFileSize(shortVideoFile.length(), 2);
            String msg = context.getString(R.string.videoSize, fileSize);

            // 显示上传提示框
            new AlertDialog.Builder(context)
                    .setTitle(
                            context.getResources().getString(
                                    R.string.short_video_recording_complete_alert_title))
                    .setMessage(msg)
                    .setPositiveButton(context.getResources().getString(R.string.general_ok),
                            (dialog, which) -> {
                                // Confirming starts the real send; beforeSend then checks the file
                                // again, this time including the size limit that doSend does not
                                // check.
                                doSendImpl();
                            }
                    )
                    .setNeutralButton(context.getResources().getString(R.string.general_cancel),
                            (dialog, which) -> {
                                // 用户点击了“取消”，就把录制好的短视频删除
                                FileHelper.deleteFile(originalPath);
                            }
                    )
                    .setCancelable(false).show();
        }
        else {
            WidgetUtils.showWithDialog(context, "友情提示", "无效的参数，短视频发送没有继续！");
        }
    }
	
	
	/**
	 * 校验文件后，在异步任务中计算MD5、重命名文件、生成首帧预览图并发送。
	 */
	private void doSendImpl() {
		// When validation fails nothing more happens here, because beforeSend has already shown
		// its own toast or dialog.
		if(this.beforeSend()) {
			// 耗时的视频发送操作放在异步线程中执行
			new DataLoadingAsyncTask<String, Integer, String>(context, "视频准备中，请稍候..") {
				@Override
				protected String doInBackground(String... params) {
					String md5 = null;
					try {
						// The MD5 is read from the whole file in the background; any exception is
						// only logged, and the null result is treated as failure after execution.
						md5 = ToolKits.getFileMD5(originalPath);
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					return md5;
				}

				@Override
				protected void onPostExecuteImpl(Object result) {
					// 录制的视频文件数据生成MD5码
					String doc_md5 = null;
					// Only a String result is used, so null or any other type leads to the
					// MD5-failure toast below.
					if (result != null && result instanceof String) {
						doc_md5 = (String) result;
					}
					// md5生成有效就意味着原始视频文件完整无误
					if (doc_md5 != null) {
						// 文件真实MD5码真实生成成功后，要对原始视频文件重命名（md5作为文件名）
						File originalFile = renameUseMD5(new File(originalPath), doc_md5, originalDuration);
						// 重命名失败，本次上传不能继续
						if (originalFile == null) {
							Log.e(TAG, "【SendShortVideo】要发送的短视频重命名失败！");
							WidgetUtils.showToast(
									context, "短视频文件重命名失败，请检查SD卡，发送已被取消！", WidgetUtils.ToastType.INFO);
						} else {
							// 原始视频文件重命名完成后，获得的当前生成的视频最新文件路径
							Log.d(TAG, "【SendShortVideo】要发送的短视频文件重命名完成.");

							// Name, size and path are read from the renamed file, so everything
							// after this uses the MD5-based name rather than originalPath.
							String videoName = originalFile.getName();
							long videoSize = originalFile.length();
							String realVideoPath = originalFile.getAbsolutePath();

							// 同一文件已在上传中时，不重复发送
							BigFileUploadManager manager = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
							// Uploads are looked up by MD5, so a file with the same content that
							// is already uploading is not sent again, even under another path.
							if (manager != null && manager.isUploading(
									doc_md5)) {
								Log.d(TAG, "【短视频上传】要上传的短视频："
										+ realVideoPath + "， 已存在相同的上传任务，本次任务没有继续！");
								WidgetUtils.showToast(
										context, "文件" + videoName + "已经在发送中，无需重复发送！",
										WidgetUtils.ToastType.INFO);
							} else {
								// 【短视频文件发送第1步】准备好视频首帧缩略图并存放到已接收短视频的预览图目录中
								try {
									// 取视频首帧作为预览图
									Bitmap originalBitmap = ToolKits.getFirstFrameForVideo(realVideoPath);
									if (originalBitmap != null) {
										// 压缩为原来的60%
										Bitmap zoomBitmap = BitmapHelper.decreaseBitmapSize(originalBitmap, 0.6f, true);
										if (zoomBitmap != null) {
											// Both the preview name and its directory come from
											// ReceivedShortVideoHelper, so the preview is stored
											// with previews of received short videos, keyed by the
											// video file name.
											String videoThumbPreviewName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(videoName);
											File videoThumbPreviewFile = new File(ReceivedShortVideoHelper.getReceivedShortVideoPreviewSavedDirHasSlash() + videoThumbPreviewName);
											// Creates the preview directory first, so saving does
											// not fail just because the directory is missing.
											if (!videoThumbPreviewFile.getParentFile().exists())
												videoThumbPreviewFile.getParentFile().mkdirs();
											// Saved with quality 75; a false return is not logged
											// and does not stop sending.
											if (BitmapHelper.saveBitmapToFile(zoomBitmap, 75
													, videoThumbPreviewFile)) {
												Log.i(TAG, "【短视频上传-首帧预览图生成】首帧保存文件成功【OK】（位置：" + videoThumbPreviewFile.getAbsolutePath() + "）");
											}
										} else {
											Log.w(TAG, "【短视频上传-首帧预览图生成】视频" + realVideoPath + "的首帧图片尺寸压缩失败了，结果为null，本次首帧处理提前结束！");
										}
									} else {
										Log.w(TAG, "【短视频上传-首帧预览图生成】视频" + realVideoPath + "的首帧预览图保存失败！");
									}
								} catch (OutOfMemoryError e) {
									// Preview errors, including out-of-memory, are only logged,
									// and the code then falls through to doSendLogic, so the video
									// is still sent without a preview.
									Log.w(TAG, "【短视频上传-首帧预览图生成】视频" + realVideoPath + "的首帧图片尺寸压缩时OOM了", e);
								} catch (Exception e) {
									Log.w(TAG, "【短视频上传-首帧预览图生成】视频" + realVideoPath + "的首帧生成过程中出错了，原因：" + e.getMessage(), e);
								}
								// ###########################【短视频文件发送第1步结束】
								// 发送逻辑实现
								doSendLogic(context, toId, toName, usedFor, realVideoPath, doc_md5);
							}
						}
					} else {
						// Reached when the MD5 is null; the file is neither renamed nor deleted.
						WidgetUtils.showToast(
								context, "短视频的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
					}
				}
			}.execute();
		}
	}

	/**
	 * 发送短视频文件的逻辑实现（调用本方法时请保证视频缩略图已经准备好了）。
	 *
	 * @param context 调用本框架的环境Context上下文对象
	 * @param toId 当前会话的id
	 * @param toName 当前会话UI界面的title，仅UI显示用
	 * @param usedFor 当前是用于什么类型的聊天真正调用着本框架
	 * @param realVideoPath 要上传的视频文件真实文件路径
	 * @param doc_md5 当前文件的md5码字符串
	 */
	public static void doSendLogic(final Context context, final String toId, final String toName
			, final String usedFor, final String realVideoPath, final String doc_md5) {
		// Name and length are read from the file at call time. The single fingerprint is shared by
		// the local record and the outgoing message on the single-target route, so the two carry
		// the same id.
		File file = new File(realVideoPath);
		final String fileName = file.getName();
		final long fileLength = file.length();
		final String fingerPrint = Protocal.genFingerPrint();

		// This FileMeta keeps the local path for the list entry and local records; the message
		// sent after upload is built separately.
		final FileMeta fileMeta = new FileMeta(fileName, doc_md5, fileLength, realVideoPath);
		// 【1】更新显示UI的逻辑数据源：MultiChattingActivity界面中立即显示本条消息
		if(context instanceof MultiChattingActivity) {
			((MultiChattingActivity)context).addData(new Gson().toJson(fileMeta), MsgType.TYPE_SHORTVIDEO);
		}
		// 【2】写入待发送的消息内容并上传短视频
		// A comma in toId marks several friends (for example "a,b,c"): once the video is uploaded,
		// each gets its own local friend chat record and its own message under the record's
		// fingerprint. usedFor is ignored on this route.
		if(toId.contains(",")) {
			// Per-friend records are written only inside this observer, that is, after the upload
			// reports success, not before it as on the single-target route.
			Observer observer = new ObserverMain() {
				@Override
				protected void updateInMain(Observable o, Object arg) {
					// 进入这个代码块，就真实表示【上传】成功了（无论是短视频上传成功还是短视频连接服务器成功）
					for (String friendUid : toId.split(",")) {
						String fp = Protocal.genFingerPrint();
						Message message = MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fileMeta, fp);
						message.setSendStatusSecondary(3);
						// The cast on the next call needs context to be an Activity.
						ChatDataHelper.addChatMessageData_outgoing(context, friendUid, message);
						// 真正发送消息
						MessageHelper.sendShortVideoMessageAsync((Activity)context, friendUid
								, fileMeta, fp, null);
					}
				}
			};

			// No local record is passed to the upload helper on this route, since records are
			// created per friend in the observer.
			SendShortVideoHelper.processShortVideoUpload(context, fileName
					, realVideoPath, doc_md5, null, observer);
		}
		// 按聊天类型处理
		else {
			// The nested conditional picks the record helper by usedFor and writes the outgoing
			// record at once, before the upload starts. For example, usedFor equal to the group
			// constant writes through GChatDataHelper, and an unmatched value passes null.
			SendShortVideoHelper.processShortVideoUpload(context, fileName
					, realVideoPath, doc_md5
					, Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor)?
							ChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fileMeta, fingerPrint))
						: Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor)?
							TChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fileMeta, fingerPrint))
						: Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor)?
							GChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fileMeta, fingerPrint))
						: null
					, new Observer() {
						// Chooses the sender with the same usedFor test as the record above. Only
						// the guest route also passes toName, and an unmatched usedFor sends
						// nothing.
						@Override
						public void update(Observable o, Object arg)
						{
							// 进入这个代码块，就真实表示【上传】成功了（无论是大文件上传成功还是大文件连接服务器成功）
							// 构造用于发送出去的文件消息实体（发送消息时不需要放入本地文件路径）
							FileMeta fileMetaForSend = new FileMeta(fileName, doc_md5, fileLength
									, null);
							// 真正发送消息
							if (Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor)) {
								MessageHelper.sendShortVideoMessageAsync((Activity) context, toId
										, fileMetaForSend, fingerPrint, null);
							} else if (Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor)) {
								TMessageHelper.sendShortVideoMessageAsync((Activity) context, toId, toName
										, fileMetaForSend, fingerPrint, null);
							} else if (Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor)) {
								GMessageHelper.sendShortVideoMessageAsync((Activity) context, toId
										, fileMetaForSend, fingerPrint, null);
							}
						}
					});
		}
	}

	/**
	 * 本方法中将对当前录制的视频的有效性进行检测。
	 * 
	 * @return true是文件校验通过，否则校验没通过
	 */
	public boolean beforeSend() {
		// Set to true only after every check passes, so an exception during checking also yields
		// false, after a toast.
		boolean fileSizeValidated = false;
		
		try
		{
			File originalFile = new File(originalPath);
			// 文件不存在校验
			if(originalPath == null || !originalFile.exists())
			{
				Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+originalPath+"不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, "短视频文件不存在，发送已被取消！", WidgetUtils.ToastType.WARN);
				return false;
			}
			// 目录校验
			if(originalFile.isDirectory())
			{
				Log.w(TAG, "【SendShortVideo】要发送的"+originalPath+"不是文件，本地发送没有继续！");
				WidgetUtils.showToast(context, "不是文件，发送已被取消！", WidgetUtils.ToastType.WARN);
				return false;
			}
			
			// 文件大小校验（最大52428800字节）
			if(originalFile.length() > Const.SEND_SHORT_VIDEO_DATA_MAX_LENGTH || originalFile.length() <= 0L)
			{
				Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+originalPath+"大小非法，(MAX=52428800字节)，本地发送没有继续！");
				WidgetUtils.showWithDialog(context, "文件超限提示", "文件过大，当前允许最大发送" 
						+CommonUtils.getConvenientFileSize(Const.SEND_SHORT_VIDEO_DATA_MAX_LENGTH, 0)+"的短视频，本次发送已取消！");
				return false;
			}
			
			fileSizeValidated = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendShortVideo】短视频文件发送前的检查过程中出错了！", e);
			WidgetUtils.showToast(context, "短视频文件发送失败，请重试！", WidgetUtils.ToastType.INFO);
		}
		
		return fileSizeValidated;
	}

	/**
	 * 将文件重命名为由文件本身数据的MD5码和时长构造的文件名。
	 *
	 *  @param f 要重命名的文件
	 *  @param fileMd5 用作重命名新文件的md5码
	 *  @param duration short video duration ms
	 *  @return 原始文件f重命名完成后的新文件对象，出错时可能返回null
	 */
	public static File renameUseMD5(File f, String fileMd5, long duration) {
		File toReturn = null;
		// 要重命名原始文件的新名称有效
		if( fileMd5 != null )
		{
			try
			{
				// The new name comes from the duration and the MD5, and the file stays in the same
				// directory as the original.
				String fileName = ReceivedShortVideoHelper.constructShortVideoFileName(duration, fileMd5);
				try
				{
					// renameTo reports failure by returning false; that case falls through to the
					// cleanup below instead of returning.
					toReturn = new File(f.getParent() + "/" + fileName);
					// 重名名
					if(f.renameTo(toReturn))
						return toReturn;
				}
				catch (Exception e)
				{
					Log.e(TAG, "【SendShortVideo】将临时文件"+f+"重命名失败了，上传将不能继续！", e);
				}
			}
			catch (Exception e)
			{
				// If building the name throws, toReturn is still null here, so null is returned
				// and no file is deleted.
				Log.e(TAG, "【SendShortVideo】重命名短视频文临时文件的逻辑中出错了，"
						+ e.getMessage() + "，上传将不能继续！", e);
				return toReturn;
			}
			// 重命名出错时，删除新旧文件
			try
			{
				// Reached when the rename fails or the inner try throws. Both the source file and the
				// target are removed, and null is returned.
				toReturn.delete();
				f.delete();
			}catch (Exception e){}
		}
		// Null is returned whenever no rename succeeded, including a null MD5, in which case
		// nothing is touched.
		return null;
	}

	/**
	 * 根据Uri查找对应视频文件，并将文件copy到本地，返回本地文件。
	 *
	 * @param context 调用本框架的环境Context上下文对象
	 * @param data 从相册中选中返回的本地视频文件的Uri地址
	 * @return 本地视频文件
	 */
	public static File getVideoGalleryFile(Context context, Uri data) {
		// Opens the Uri read-only through the content resolver, so content Uris from a gallery can
		// be read without a file path.
		try {
			// 1.创建输入流
			ParcelFileDescriptor mInputPFD = context.getContentResolver().openFileDescriptor(data, "r");
			// 2.创建一个目录
			String externalPath = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath();
			File file = new File(externalPath);
			if (!file.exists()) {
				file.mkdir();
			}
			// 3.在指定的路径下创建一个指定的文件名
			String newName = System.currentTimeMillis() + ".mp4";
			// Names the copy after the current time in milliseconds with an .mp4 extension,
			// whatever the source format was.
			File mNewVideoFile = new File(file, newName);
			// 4.创建输出流
			FileOutputStream fos = new FileOutputStream(mNewVideoFile);
			FileInputStream fi = new FileInputStream(mInputPFD.getFileDescriptor());
			int read = -1;
			// Copies in 1024-byte chunks and writes only the number of bytes read, so the last,
			// shorter chunk is not padded.
			byte[] buf = new byte[1024];
			while (-1 != (read = fi.read(buf))) {
				// 读取到内存块，然后按照读取大小写入，防止oom
				fos.write(buf, 0, read);
			}
			// 5.关闭输入流和输出流
			fi.close();
			// The output is flushed and closed only after the whole input has been read, so the
			// returned file holds the complete copy.
			fos.flush();
			fos.close();
			// 6.返回复制后的本地文件
			return mNewVideoFile;
		} catch (IOException e) {
			// Any IOException is printed and null is returned, and doSendFromGallery then keeps
			// its earlier path.
			e.printStackTrace();
		}
		return null;
	}
	
}
