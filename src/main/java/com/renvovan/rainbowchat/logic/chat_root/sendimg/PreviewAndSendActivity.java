/*
 * Shows a local picture before sending and, when the send button is pressed, prepares the picture
 * and records it for sending. An animated GIF is left uncompressed and its source file is only
 * renamed to its MD5 plus ".gif". Any other picture is recompressed at quality 75 by
 * decreaseAndRenameSize, which writes it to a file and renames it through renameUseMD5; the new
 * name comes back through an Observer that fills processedFileName. fireOpr passes that name to
 * doSendLogic, which stores outgoing image entities for the chat type or, for several receivers,
 * uploads first and then records and sends. The activity finishes after every attempt, whether or
 * not it succeeded.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.selsatec.android.BitmapHelper;
import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.file.FileHelper;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.im.Protocal;

import java.io.File;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * 本地图片发送前预览界面。
 * */
public class PreviewAndSendActivity extends ImageViewActivity {
    private final static String TAG = PreviewAndSendActivity.class.getSimpleName();

    /** 重新调整后的图片质量 [0, 100]*/
    private final int COMPRESS_QUALITY = 75;

    /**
     * Name of the prepared file, set either by the GIF rename or by the Observer callback. fireOpr
     * reads it right afterwards to call doSendLogic.
     */
    private String processedFileName = null;

    /**
     * Reuses the parent image viewer and shows its function bar, with the first button labelled as
     * the send button.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);

		setTitle($$(R.string.chat_sendpic_preview_and_send_title));
      
        getFunctionBarLayout().setVisibility(View.VISIBLE);
        getFunctionButton1().setVisibility(View.VISIBLE);
        getFunctionButton1().setText(getString(R.string.chat_sendpic_image_view_sendpic));

        // 在“准备发送图片”界面，没有“保存到图库的“功能
        mBtnSavePicToGalery.setVisibility(View.GONE);
	}

	/**
	 * mExData1 is passed to doSendLogic as the receiver id and mExData2 as the chat type.
	 * decreaseAndRenameSize calls the observer synchronously inside renameUseMD5, so
	 * processedFileName is already set when the else-if branch calls doSendLogic.
	 */
	@Override
	protected void fireOpr() {

		// 图片重压缩、重命名成功后的回调，将传送过来的重命名新文件名存储到该变量中，
		// 以供最终调用doSendLogic方法时使用。
        // 该回调最终将在PreviewAndSendActivity.decreaseAndRenameSize方法中被调用
        final Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                processedFileName = (String) data;
            }
        };

        // 压缩处理会丢失动画GIF图的动画帧，因此在这里先判断要发送的图片是否为
        // 动画gif图：如果是，则直接跳过“压缩处理”这一处理逻辑
		if(mImageDataSrc.toUpperCase(Locale.ROOT).contains(".GIF"))
        {
            // GIF图的重命名处理也在这里进行：直接把源文件重命名为以MD5码命名的文件
            try
            {
                // 为要发送的GIF图计算新的文件名命名
                String newGifFileName = FileHelper.getFileMD5(mImageDataSrc) + ".gif";

                // to keeps the directory part up to and including the last '/'. For example,
                // "/dir/pic.gif" with hash h becomes "/dir/h.gif", and "h.gif" is what gets sent.
                File from = new File(mImageDataSrc);
                // to是以和from的相同的目录为目标目录，仅换后文件名的方式形成新文件路径
                File to = new File(mImageDataSrc.substring(0, mImageDataSrc.lastIndexOf("/") + 1) + newGifFileName);
                // On a failed rename processedFileName keeps its earlier value, null on the first
                // attempt, and nothing is sent below.
                boolean renamed = from.renameTo(to);
                if(renamed)
                    processedFileName = newGifFileName;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if(processedFileName != null)
                doSendLogic(this, mExData1, mExData2, processedFileName);
            else
                WidgetUtils.showToast(PreviewAndSendActivity.this, $$(R.string.chat_sendpic_preview_and_send_compressfailed)
                    , WidgetUtils.ToastType.WARN);
        }
        // 对要发送的静态图片进行压缩、重命名（处理成功了）
	    else if(decreaseAndRenameSize(PreviewAndSendActivity.this, mImageDataType, mImageDataSrc
                , mBmOriginalForView, COMPRESS_QUALITY, observer))
		{
			doSendLogic(this, mExData1, mExData2, processedFileName);
		}
		// 对要发送的静态图片进行压缩、重命名（处理失败了）
		else
		{
			WidgetUtils.showToast(PreviewAndSendActivity.this, $$(R.string.chat_sendpic_preview_and_send_compressfailed)
                    , WidgetUtils.ToastType.WARN);
		}

        // 关闭此Activity
		finish();
	}

    /**
     * 发送图片的业务逻辑：toId中含多个以","分隔的接收者时，先上传图片，成功后为每个接收者插入
     * 本地聊天记录并发送图片消息；否则按聊天类型（单聊、游客聊天、群聊）插入本地聊天记录。
     * */
    public static void doSendLogic(Context context, String toId, String usedFor, String imageName)
    {
        // 文件发送包ID
        final String fingerPring = Protocal.genFingerPrint();

        // 多个接收者时
        if(toId.contains(","))
        {
            // Nothing is stored before the upload. Only processOk records one friend-chat entity
            // per id, all sharing one fingerprint, and it sends a single image message addressed
            // to the whole comma-separated toId. usedFor is not consulted on this path.
            SendImageHelper.processImageUpload(context, imageName
                    , new Message.SendStatusSecondaryResult() {
                        @Override
                        public void processOk() {

                            // For example, "a,b" gives two local records, one under "a" and one
                            // under "b".
                            String[] mspUuidArray = toId.split(",");
                            for(int i = 0; i < mspUuidArray.length; i++)
                            {
                                ChatDataHelper.addChatMessageData_outgoing(context, mspUuidArray[i]
                                        , MessageExt.createChatMsgEntity_OUTGO_IMAGE(imageName, fingerPring));
                            }

                            // 执行异步任务发送消息
                            MessageHelper.sendImageMessageAsync((Activity)context, toId, imageName, fingerPring, null);
                        }

                        // Progress and failure callbacks are empty, so a failed upload leaves no
                        // local record.
                        @Override
                        public void processing() {}

                        @Override
                        public void processFaild() {}
                    }, false);
        }
        else
        {
            // Single receiver: only the local record for the matching chat type is created, using
            // the fresh fingerprint. If usedFor matches none of the three types, nothing happens.
            if (Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor)) { // 单聊时
                ChatDataHelper.addChatMessageData_outgoing(context, toId
                        , MessageExt.createChatMsgEntity_OUTGO_IMAGE(imageName, fingerPring));

            } else if (Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor)) { // 陌生人临时聊天时
                TChatDataHelper.addChatMessageData_outgoing(context, toId
                        , MessageExt.createChatMsgEntity_OUTGO_IMAGE(imageName, fingerPring));

            } else if (Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor)) { // 群聊时
                GChatDataHelper.addChatMessageData_outgoing(context, toId
                        , MessageExt.createChatMsgEntity_OUTGO_IMAGE(imageName, fingerPring));
            }
        }
    }

    /**
	 * 将原始图片数据按指定质量重新压缩以缩小文件大小，接着以MD5码重命名并保存一份供发送用。
	 *
	 * @param context 用于图片处理（如显示toast提示）
     * @param imageDataType 图片数据类型，0表示rawOriImageDataSrc为文件路径，1表示为文件Uri
     * @param rawOriImageDataSrc 参数imageDataType的实际类型对应的数据
	 * @param rawOriImage 要压缩的图片
	 * @param changedQuality 压缩质量
     * @param observer 图片重压缩、重命名成功后的回调（最终的新文件名称通过此回调返回）
     * @return true表示压缩、重命名成功了，否则是失败
	 * */
	public static boolean decreaseAndRenameSize(Context context, int imageDataType, String rawOriImageDataSrc
			, Bitmap rawOriImage, int changedQuality, final Observer observer)
	{
		// 返回值结果，默认为false，表示失败了
		boolean result = false;

		// With no bitmap there is nothing to compress, so false is returned without touching any
		// file.
		if(rawOriImage == null)
			return false;
		
		try
		{
			// 用于保存压缩后的图片文件的文件对象
			File savedPath = null;
			
			// 文件路径时直接构造File对象；本地图片Uri时先将Uri转为File文件对象，方便
			// 接下来的压缩、命名处理
			if(imageDataType == IMAGE_DATA_TYPE_FILE)
			{
				// The compressed bitmap is saved over the source file itself and then renamed, so
				// the source must be a copy in the send-picture folder, as SendImageWrapper makes.
				savedPath = new File(rawOriImageDataSrc);
			}
			else if(imageDataType == IMAGE_DATA_TYPE_URI)
			{
                // The picture behind a Uri stays as it is: the compressed one goes to a new file
                // in the send-picture folder, where the upload looks for it.
                savedPath = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + "temp_" + System.currentTimeMillis() + ".jpg");
            }
            else
			{
                // An unknown type only logs. savedPath stays null, and the method returns false.
                Log.w(TAG, "无效的imageDataType=" + imageDataType);
			}

			// savedPath is null for an imageDataType other than 0 or 1.
			if(savedPath != null)
			{
				// 重压缩图片大小
				boolean recompress = BitmapHelper.saveBitmapToFile(rawOriImage, changedQuality, savedPath);
				// 重压缩图片大小成功了吗？
				if(recompress)
				{
					Log.d(TAG, "【SendPic】质量压缩完成，压缩质量为："+changedQuality+", 临时文件保存路径是："+savedPath);

					// 对压缩后的图片重命名
					boolean rename = renameUseMD5(context, savedPath, observer);
					// 如果图片重命名处理成功了
					if(rename)
					{
						Log.d(TAG, "【SendPic】要发送的图片重命名完成.");

						// true only when both the compression and the MD5 rename succeeded. By
						// this point the observer has already received the new name.
						result = true;
					}
					else
					{
						Log.e(TAG, "【SendPic】要发送的图片重命名失败！");
					}
				}
				// 重新压缩图片失败了
				else
				{
					Log.w(TAG, "【SendPic】质量压缩失败！！！压缩质量为："+changedQuality+", 将要保存路径是："+savedPath);
				}
			}
			else
			{
                Log.e(TAG, "【SendPic】质量压缩时，压缩完成后将要保存的路径居然是null ？！savedPath=" + savedPath);
			}
		}
		catch (Exception e)
		{
            // Any exception leaves result false, so fireOpr shows the compress-failed toast.
            Log.e(TAG, "【SendPic】降低图片质量的过程中出错了！", e);
		}
		
		return result;
	}
	
	/**
	 * 将图片文件以其数据的MD5码重命名。
	 * 
	 * @param context 用于图片处理（如显示toast提示）
	 * @param imageFile 图片文件File对象
	 * @param observer 重命名成功后的回调，用于返回新文件名
	 * @return 如果处理成功返回true，否则返回false
	 */
	private static boolean renameUseMD5(Context context, File imageFile, Observer observer)
	{
		// 是否成功的标识，默认为false
		boolean ret = false;

		// The whole file is read into memory to hash it, which is why OutOfMemoryError is caught
		// below.
		try {
			// 步骤1): 读出图片文件数据 ##############################
			byte[] imageFileData = FileHelper.readFileWithBytes(imageFile);
			// Unreadable data ends the rename as a failure, before any file is renamed.
			if (imageFileData == null)
				return false;
			// 步骤2): 计算数据的MD5码 ##############################
			String md5 = getTempFileMD5(imageFileData);
			if (md5 == null)
				return false;

			// 步骤3): 根据MD5码值进行重命名 ##############################
			// 计算文件的真实命名规则
			String newFileName = SendImageHelper.constructImageFileName(md5);

			File renameFile = null;
			try {
				// 预备用于改名后的文件对象
				renameFile = new File(imageFile.getParent() + "/" + newFileName);
				// A failed rename returns false without calling the observer, so callers never get
				// a name for a file that was not renamed.
				if (!imageFile.renameTo(renameFile))
					return false;
				if (observer != null) {
					// The observable argument is null, and only the bare file name, without its
					// directory, is passed as data.
					observer.update(null, renameFile.getName());
				}
				ret = true;
			} catch (Exception eee) {
				ret = false;
				Log.e(TAG, "【SendPic】将临时文件" + imageFile + "重命名失败了，上传将不能继续！", eee);

				// 删除可能已生成的目标文件
				try {
					// Removes a target file that may already have been created. Any error from
					// this cleanup is ignored.
					renameFile.delete();
				} catch (Exception deleteEx) {
				}
			}

		} catch (OutOfMemoryError eger) // 内存溢出异常
		{
			// Unlike the other failures, which only log, memory exhaustion also shows a toast from
			// here.
			ret = false;

			WidgetUtils.showToast(context, context.getString(R.string.chat_sendpic_preview_and_send_oom)
            , WidgetUtils.ToastType.WARN);
            Log.e(TAG, "【SendPic】将图片文件数据读取到内存时内存溢出了，上传没有继续！", eger);
		} catch (Exception readEx) {
            Log.e(TAG, "【SendPic】尝试将图片临时文件数据读取出来时出错了，"
                    + readEx.getMessage() + "，上传将不能继续！", readEx);
			// 直接退出该方法
		}

		return ret;
	}

	/**
	 * 计算图片临时文件数据的MD5字符串。
	 *
	 * @param imageFileData byte[]数据
	 * @return 如果处理成功返回md5字符串，否则返回null
	 */
	private static String getTempFileMD5(byte[] imageFileData)
	{
		// Hashes the bytes already in memory instead of reading the file again. Any exception is
		// logged and turned into null, which renameUseMD5 treats as a failure.
		String ret = null;

		try
		{
			ret = FileHelper.getFileMD5(imageFileData);
		}
		catch (Exception e)
		{
            Log.w(TAG, "【SendPic】计算MD5码时出错了，" + e.getMessage(), e);
		}

		return ret;
	}
}
