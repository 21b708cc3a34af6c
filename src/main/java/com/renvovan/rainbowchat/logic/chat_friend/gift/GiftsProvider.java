package com.renvovan.rainbowchat.logic.chat_friend.gift;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftsMeta;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * The gifts that exist and the logged-in user's gift package, as loaded from the server. Each is
 * kept once; the load tasks fill the one given to them (when not loaded yet) and then tell the
 * observer on the main thread, with it as the argument, also when the load failed.
 */
public class GiftsProvider {
	private static final String TAG = GiftsProvider.class.getSimpleName();
	private static GiftsProvider instance;

	private GiftsMeta giftsMeta;
	private GiftInPackageMeta giftInPackageMeta;

	public static synchronized GiftsProvider getIntance() {
		if (instance == null)
			instance = new GiftsProvider();
		return instance;
	}

	/** The gifts; reset starts over with an empty, unloaded one. */
	public synchronized GiftsMeta getGiftsMeta(boolean reset) {
		if (reset || giftsMeta == null)
			giftsMeta = new GiftsMeta();
		return giftsMeta;
	}

	/** The logged-in user's package; reset, or another user than its owner, starts over with an empty one. */
	public synchronized GiftInPackageMeta getGiftInPackageMeta(boolean reset, Context context) {
		RosterElementEntity me = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		String uid = me != null ? me.getUser_uid() : null;
		if (reset || giftInPackageMeta == null || !String.valueOf(uid).equals(String.valueOf(giftInPackageMeta.getOwnerUid())))
			giftInPackageMeta = new GiftInPackageMeta(uid);
		return giftInPackageMeta;
	}

	/** execute(GiftsMeta, Observer): loads the gift list (JSON array of Gift). */
	public static class LoadGiftsMetaAsyncTask extends LoadMetaAsyncTask<GiftsMeta> {
		public LoadGiftsMetaAsyncTask(Context context) {
			super(context);
		}

		@Override
		protected boolean isLoaded(GiftsMeta meta) {
			return meta.isHasLoaded();
		}

		@Override
		protected DataFromServer query(GiftsMeta meta) {
			return HttpRestHelper.queryGiftsListFromServer();
		}

		@Override
		protected void apply(GiftsMeta meta, String json) {
			List<Gift> gifts = new Gson().fromJson(json, new TypeToken<List<Gift>>() {}.getType());
			meta.setGifts(gifts != null ? gifts : new ArrayList<>());
		}
	}

	/** execute(GiftInPackageMeta, Observer): loads the owner's package (JSON array of {ident, count}). */
	public static class LoadGiftInPackageMetaAsyncTask extends LoadMetaAsyncTask<GiftInPackageMeta> {
		public LoadGiftInPackageMetaAsyncTask(Context context) {
			super(context);
		}

		@Override
		protected boolean isLoaded(GiftInPackageMeta meta) {
			return meta.isHasLoaded();
		}

		@Override
		protected DataFromServer query(GiftInPackageMeta meta) {
			return HttpRestHelper.queryGiftsInPackageFromServer(meta.getOwnerUid());
		}

		@Override
		protected void apply(GiftInPackageMeta meta, String json) {
			List<PackageItem> items = new Gson().fromJson(json, new TypeToken<List<PackageItem>>() {}.getType());
			Map<String, Integer> counts = new LinkedHashMap<>();
			if (items != null) {
				for (PackageItem i : items)
					counts.put(i.ident, i.count);
			}
			meta.setCounts(counts);
		}
	}

	private static class PackageItem {
		String ident;
		int count;
	}

	public abstract static class LoadMetaAsyncTask<M> extends DataLoadingAsyncTask<Object, Integer, Object> {
		private M meta;
		private Observer observer;

		LoadMetaAsyncTask(Context context) {
			super(context);
		}

		protected abstract boolean isLoaded(M meta);

		protected abstract DataFromServer query(M meta);

		protected abstract void apply(M meta, String json);

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			meta = (M) params[0];
			observer = params.length > 1 ? (Observer) params[1] : null;
			return isLoaded(meta) ? meta : query(meta);
		}

		@Override
		protected void onPostExecuteImpl(Object result) {
			if (result != meta && result != null) {
				try {
					apply(meta, result instanceof String ? (String) result : new Gson().toJson(result));
				} catch (RuntimeException e) {
					Log.w(TAG, "bad gift data: " + result, e);
				}
			}
			done();
		}

		@Override
		protected void onPostExecuteFailImpl(Object result) {
			Log.w(TAG, "loading the gift data failed: " + (result instanceof DataFromServer ? ((DataFromServer) result).getReturnValue() : null));
			done();
		}

		private void done() {
			if (observer != null)
				observer.update(null, meta);
		}
	}
}
