/*
 * Builds avatar download URLs, manages a local cache of user avatar files and uploads a new avatar
 * in the background. Cached files are named uid_md5.jpg by getUserCachedAvatarFileName, and both
 * getUserCachedAvatar and deleteUserAvatar recover the uid as the text before the first
 * underscore. showAvatarImage picks between the download URL when the SDK reports a server
 * connection and the newest cached file otherwise. AvatarUploadAsync posts the file to the server,
 * then hands the bitmap to subclass hooks for success or failure.
 */
package com.renvovan.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selsatec.android.BitmapHelper;
import com.selsatec.android.IntentFactory;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.io.File;
import java.util.HashMap;
import java.util.Observer;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

/**
 * 头像处理辅助类。
 *
 */
public class AvatarHelper
{
	private static final String TAG = AvatarHelper.class.getSimpleName();
	
	/**
	 * 显示目标用户的大图头像（全屏）。
	 *
	 * @param context
	 * @param user_uid
	 */
	public static void showAvatarImage(Activity context, String user_uid, Observer avatarChangedObserver)
	{
		// 当前用户已登录到服务器时，则可去下载高清头像，否则只能使用已缓存的（可能是旧版）头像
		if(ClientCoreSDK.getInstance().isConnectedToServer())
		{
            // 图像显示Activity将带着头像网络下载地址，它会自行去下载
            context.startActivity(
                    IntentFactory.createImageViewActivityIntent_fromUrl(context
                            , AvatarHelper.getUserAvatarDownloadURL2022(user_uid)
							, AvatarHelper.getUserAvatarSavedDir(context)));
		}
		else
		{
		 	// 首先要尝试从本地缓存中取这个用户的头像文件
			File avatarFile = AvatarHelper.getUserCachedAvatar(context, user_uid);
			// 能取到头像文件则显示之
			if(avatarFile != null)
            {
                // 图像显示Activity直接显示本地缓存的头像文件
                context.startActivity(
                        IntentFactory.createImageViewActivityIntent_fromFile(context
								, avatarFile.getAbsolutePath()));
            }
		}
	}
	
	/**
	 * 生成用户头像缓存文件名，参数无效时返回null。
	 */
	public static String getUserCachedAvatarFileName(String user_uid, String md5ForCachedAvatar)
	{
		// Either argument being null gives null after a warning, so callers must handle a missing
		// name.
		if(user_uid == null || md5ForCachedAvatar == null)
		{
			Log.w(TAG, "无效的参数：uid == null || md5ForCachedAvatar == null!");
			return null;
		}
		
		// For uid "100" and md5 "abc" this gives "100_abc.jpg"; the cache scanners below split on
		// the first underscore to get "100" back.
		return user_uid + "_" + md5ForCachedAvatar + ".jpg";
	}

    /**
     * 返回用户头像的下载URL，与{@link #getUserAvatarDownloadURL2022(String)}相同。
     *
     * @return
     * @see #getUserAvatarDownloadURL2022(String)
     */
    public static String getUserAvatar(String user_uid)
    {
        // Kept as a shorter entry point, so both names always return the same URL.
        return getUserAvatarDownloadURL2022(user_uid);
    }

    /**
     * 用户头像下载URL（从此URL下载头像时依赖服务端对应的下载实现）。
     *
     * @param user_uid
     * @return
     */
    public static String getUserAvatarDownloadURL2022(String user_uid)
    {
        // The uid is appended as-is after the controller root from Const; no encoding is applied
        // here.
        return Const.AVATAR_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=ad&user_uid=" + user_uid + "&enforceDawnload=1";
    }

    /**
     * 群组头像下载URL（无头像时返回一个像素的透明图）。
     *
     * @see #getUserAvatar(String)
     */
    public static String getGroupAvatar(String group_id)
    {
        // The group id is sent under the user_uid parameter, and the extra flag asks for a
        // one-pixel transparent image when the group has no avatar.
        return Const.AVATAR_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=3&user_uid=" + group_id + "&enforceDawnload=1&one_pixel_transparent_if_no=1";
    }

	/**
	 * 获得用户的大头像保存到客户端本地时所使用的目录（最后以"/"结尾）。
	 * 
	 * @param context
	 * @return
	 * @see #getUserAvatarSavedDir(android.content.Context)
	 */
	public static String getUserAvatarSavedDirHasSlash(Context context)
	{
		// A null directory stays null, so the slash is only added to a real path.
		String r = getUserAvatarSavedDir(context);
		if(r == null)
		{
			return null;
		}
		else
		{
			return r + "/";
		}
	}
	
	/**
	 * 获得用户的大头像保存到客户端本地时所使用的目录：ToolKits.getDefaultCacheDir()/rainbowchatx_pro/img。
	 * 
	 * @param context
	 * @return 默认缓存目录不存在时返回null
	 */
	public static String getUserAvatarSavedDir(Context context)
	{
        File filesDir = ToolKits.getDefaultCacheDir();
		
		// Only the base cache directory is checked; the img subdirectory may not exist yet, which
		// is why callers test exists() on the returned path again.
		if(filesDir != null && filesDir.exists())
		{
			return filesDir.getAbsolutePath() + "/rainbowchatx_pro/img";
		}

		return null;
	}
	
	/**
	 * 一个删除指定用户头像的方法实现(只删除相关用户的，相关目录则不动)。
	 * 
	 * @param context 用做获得APP内部存储路径之用
	 * @param user_uid 要删除头像的用户唯一标识
	 * @param except_filename 要保留的头像文件名（可为null，为null时全部删除）
	 */
	public static void deleteUserAvatar(Context context, String user_uid, String except_filename)
	{
		String sdcardDir = getUserAvatarSavedDir(context);
		
		File sdcardDirFile = (sdcardDir == null ? null : new File(sdcardDir));
		// A missing cache directory means there is nothing to delete, so only a debug line is
		// logged.
		if(sdcardDirFile != null && sdcardDirFile.exists())
		{
			File[] childFiles = sdcardDirFile.listFiles();
			if(childFiles != null && childFiles.length > 0)
			{
				for (int i = 0; i < childFiles.length; i++)
				{
					File child = childFiles[i];
					
					String cachedFileName = child.getName();
					// A file with no underscore gives -1 and is skipped, so only names in the
					// uid_md5 form are considered.
					int tagI = cachedFileName.indexOf("_");
					
					if(cachedFileName != null && tagI != -1)
					{
						// Matching is exact on the uid prefix: for user "10", a file "100_x.jpg"
						// yields "100" and is left alone.
						String cachedFileUid = cachedFileName.substring(0, tagI);
						
						// 要删除的用户对应的头像文件
						if(cachedFileUid != null && cachedFileUid.equals(user_uid))
						{
							// 跳过要保留的头像文件
							if(except_filename == null || !except_filename.equals(cachedFileName))
							{
								child.delete();
							}
						}
					}
				}
			}
		}
		else
		{
			Log.d(TAG, "【ChangeAvatar】用户的头像缓存目录不存，上传自已头像操作时无需尝试删除自已的头像缓存.");
		}
	}
	
	public static Bitmap getUserCachedAvatarBitmap(Context context
			, String user_uid
			, int desireImageWidth, int desireImageHeight)
	{
		File cahcedAvatarFile = getUserCachedAvatar(context, user_uid);
		
		// No cached file for the user, or no cache directory, gives null instead of a bitmap.
		if(cahcedAvatarFile != null && cahcedAvatarFile.exists())
		{
			// The sample size is computed from the file's dimensions and the requested width and
			// height to reduce memory; decodeFile itself returns null if the file cannot be
			// decoded.
			return BitmapFactory.decodeFile(
                            cahcedAvatarFile.getAbsolutePath()
                    , BitmapHelper.computeSampleSize2(
                            cahcedAvatarFile.getAbsolutePath()
                            , desireImageWidth, desireImageHeight));
		}

		return null;
	}
	
	/**
	 * 从本地缓存目录中取得用户的头像cached文件。
	 * 
	 * @param context
	 * @return
	 * @see #getUserAvatarSavedDir(Context)
	 */
	public static File getUserCachedAvatar(Context context, String user_uid)
	{
		String sdcardDir = getUserAvatarSavedDir(context);

		// 如果有多个版本的缓存文件，则取其中最新的那份
		File destFile = null;
		
		File sdcardDirFile = (sdcardDir == null ? null : new File(sdcardDir));
		// A null uid or a missing directory skips the scan and returns null.
		if(user_uid != null && sdcardDirFile != null && sdcardDirFile.exists())
		{
			File[] childFiles = sdcardDirFile.listFiles();
			if(childFiles != null && childFiles.length > 0)
			{
				for (int i = 0; i < childFiles.length; i++)
				{
					File child = childFiles[i];

					String cachedFileName = child.getName();
					int tagI = cachedFileName.indexOf("_");
					
					if(cachedFileName != null && tagI != -1)
					{
						String cachedFileUid = cachedFileName.substring(0, tagI);
						
						// 要找的用户对应的头像文件
						if(cachedFileUid != null && cachedFileUid.equals(user_uid))
						{
							// Only a strictly newer lastModified replaces the current pick, so
							// among files with equal times the first one listed is kept.
							if(destFile == null  // 首个找到的
								|| child.lastModified() > destFile.lastModified()) // 能找到更新的缓存文件版本
							{
								destFile = child; // 记录最新的一份头像缓存
							}
						}
						
					}
				}
			}
		}

		return destFile;
	}

	/**
	 * 头像上传异步任务。
	 *
	 */
	public static abstract class AvatarUploadAsync extends DataLoadingAsyncTask<Object, Integer, Boolean>
	{
        /**
         * Set in doInBackground and read in onPostExecuteImpl, so the bitmap passes from the
         * background step to the completion step through this field.
         */
        private Bitmap bmOfTempAvatar = null;

		public AvatarUploadAsync(Activity context)
		{
			// The superclass is given the uploading message from resources, shown while the task
			// runs.
			super(context, context.getString(R.string.user_info_avatar_uploading));
		}

		@Override
		protected Boolean doInBackground(Object... params)
		{
            Boolean resultBoolean = false;

            // Exactly five parameters are expected in order: upload URL, file name, local file
            // path, uid, bitmap; any other count logs an error and returns false without
            // uploading.
            if(params != null && params.length == 5)
            {
				String uploadURL = (String) params[0];
				String fileName = (String) params[1];
				String cachedFileNameWithDir = (String) params[2];
				String user_uid = (String) params[3];
				bmOfTempAvatar = (Bitmap) params[4];

				// 请求服务器时提交给服务端用于调用相应业务逻辑的标识
				HashMap<String, String> paramMapToServer = new HashMap<>();
				paramMapToServer.put("user_uid", user_uid);
				paramMapToServer.put("action", "3");
				// 指定存储的文件名
				paramMapToServer.put("file_name", fileName);

				// The call's boolean result becomes the task result that onPostExecuteImpl later
				// checks.
				resultBoolean = HttpFileUploadHelper.uploadFile(uploadURL, fileName
						, cachedFileNameWithDir, paramMapToServer);
            }
            else
            {
                Log.e(AvatarUploadAsync.class.getSimpleName()
                        , "无效的参数个数：" + (params!=null?params.length:0));
            }

            return resultBoolean;
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// A null result triggers neither hook.
			if(result != null)
			{
				// 头像上传成功
				if((Boolean)result)
				{
					afterSucess(bmOfTempAvatar);
				}
				// 头像上传失败
				else
				{
                    // On failure the bitmap is recycled here before afterFaild; on success it is
                    // not recycled and is passed to afterSucess instead.
                    if(bmOfTempAvatar != null && !bmOfTempAvatar.isRecycled())
                        bmOfTempAvatar.recycle();

					afterFaild();
				}
			}
		}

		/**
		 * 成功头像上传后要处理的事情。
		 */
        protected abstract void afterSucess(Bitmap bmOfSucessUploadedFile);

		/**
		 * 失败头像上传后要处理的事情。
		 */
		protected abstract void afterFaild();
	}
}
