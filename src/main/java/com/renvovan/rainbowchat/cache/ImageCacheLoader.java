/*
 * Loads user avatars, group avatars and pictures by URL into ImageViews through Glide. Each public
 * entry picks a RequestManager, resolves the URL and an optional cache signature, then hands off
 * to load, which builds the RequestOptions. User avatars use the avatar file name as signature,
 * and group avatars use the group's image update timestamp from GroupsProvider, so a changed
 * avatar gets a new cache key.
 */
package com.renvovan.rainbowchat.cache;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.normerex.network.bean.GroupEntity;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;

/**
 * Loads avatars and other pictures from the servers into ImageViews through Glide. cornerDp above
 * 0 crops to rounded corners of that many dp; skipMemoryCache and skipDiskCache make Glide fetch
 * again instead of reusing what it cached.
 */
public class ImageCacheLoader {

	/**
	 * A user's avatar. The avatar file name, when known, tells cached copies of an older avatar apart.
	 */
	public static void loadAvatarImgWithGlide(Context context, String uid, String avatarFileName, ImageView iv
			, int cornerDp, int defaultRes, boolean skipMemoryCache, boolean skipDiskCache) {
		// Glide refuses to start a load for a destroyed Activity and throws, so such loads are
		// dropped.
		if (context instanceof Activity && ((Activity) context).isDestroyed())
			return;
		loadAvatar(Glide.with(context), uid, avatarFileName, iv, cornerDp, defaultRes, skipMemoryCache, skipDiskCache);
	}

	public static void loadAvatarImgWithGlide(Fragment fragment, String uid, String avatarFileName, ImageView iv
			, int cornerDp, int defaultRes, boolean skipMemoryCache, boolean skipDiskCache) {
		// The Fragment variant ties the request to the fragment's lifecycle and has no destroyed
		// check.
		loadAvatar(Glide.with(fragment), uid, avatarFileName, iv, cornerDp, defaultRes, skipMemoryCache, skipDiskCache);
	}

	/** A group's avatar; defaultRes -1 means the default group icon. */
	public static void loadGroupImgWithGlide(RequestManager glide, String gid, ImageView iv, int cornerDp
			, boolean skipMemoryCache, int defaultRes) {
		// -1 is the sentinel here, because 0 in load means no placeholder at all.
		if (defaultRes == -1)
			defaultRes = R.drawable.groupchat_groups_icon_default;
		if (gid == null) {
			iv.setImageResource(defaultRes);
			return;
		}
		GroupEntity g = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
		// refreshGroupImageUpdateTimestamp bumps this value, which changes the cache key and makes
		// Glide fetch again. An uncached group gets a null signature and is keyed by URL alone.
		String signature = g == null ? null : String.valueOf(g.getGroupImageUpdateTimestamp());
		// Group avatars never skip the disk cache, and defaultRes serves as both placeholder and
		// error image.
		load(glide, AvatarHelper.getGroupAvatar(gid), signature, iv, cornerDp, defaultRes, defaultRes, skipMemoryCache, false);
	}

	/** Any picture by URL; errorRes -1 means the placeholder. A non-null signature tells versions of the same URL apart. */
	public static void loadImgWithGlide(Context context, String url, String signature, ImageView iv, int cornerDp
			, int placeholderRes, int errorRes, boolean skipMemoryCache, boolean skipDiskCache) {
		if (context instanceof Activity && ((Activity) context).isDestroyed())
			return;
		// For example, errorRes -1 with placeholderRes P shows P on both loading and failure.
		load(Glide.with(context), url, signature, iv, cornerDp, placeholderRes, errorRes == -1 ? placeholderRes : errorRes
				, skipMemoryCache, skipDiskCache);
	}

	private static void loadAvatar(RequestManager glide, String uid, String avatarFileName, ImageView iv
			, int cornerDp, int defaultRes, boolean skipMemoryCache, boolean skipDiskCache) {
		if (uid == null) {
			iv.setImageResource(defaultRes);
			return;
		}
		// A blank file name gives no signature, so any copy cached under the URL is reused.
		String signature = CommonUtils.isStringEmpty(avatarFileName, true) ? null : avatarFileName;
		load(glide, AvatarHelper.getUserAvatarDownloadURL2022(uid), signature, iv, cornerDp, defaultRes, defaultRes
				, skipMemoryCache, skipDiskCache);
	}

	private static void load(RequestManager glide, String url, String signature, ImageView iv, int cornerDp
			, int placeholderRes, int errorRes, boolean skipMemoryCache, boolean skipDiskCache) {
		RequestOptions options = new RequestOptions()
				.skipMemoryCache(skipMemoryCache)
				.diskCacheStrategy(skipDiskCache ? DiskCacheStrategy.NONE : DiskCacheStrategy.AUTOMATIC);
		// With placeholderRes 0, no placeholder, error or fallback image is set. The fallback
		// shows when url is null.
		if (placeholderRes != 0)
			options = options.placeholder(placeholderRes).error(errorRes).fallback(placeholderRes);
		// CenterCrop runs first so the rounded corners apply to the filled view. dip2px turns the
		// dp radius into pixels.
		if (cornerDp > 0)
			options = options.transform(new CenterCrop(), new RoundedCorners(WidgetUtils.dip2px(iv.getContext(), cornerDp)));
		if (signature != null)
			options = options.signature(new ObjectKey(signature));
		glide.load(url).apply(options).into(iv);
	}
}
