package com.renvovan.rainbowchat.logic.profile;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.selsatec.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * A user's profile photos and voice intros. The server lists each as a JSON array of rows whose
 * first cell is the file name.
 */
public class ProfileHelper {
	private static final String TAG = ProfileHelper.class.getSimpleName();

	/** The file names in a list answer's JSON; empty when there is none. */
	public static ArrayList<String> parseFileNames(String json) {
		ArrayList<String> names = new ArrayList<>();
		if (json == null)
			return names;
		try {
			JsonArray rows = JsonParser.parseString(json).getAsJsonArray();
			for (JsonElement row : rows) {
				JsonElement name = row.isJsonArray() ? row.getAsJsonArray().get(0) : row;
				if (name != null && !name.isJsonNull())
					names.add(name.getAsString());
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "Unreadable file list: " + json, e);
		}
		return names;
	}

	/** Counts the user's photos and voice intros in the background, then hands both counts over on the UI thread. */
	public static abstract class QueryPhotosAndPVoiceCountAsyncTask extends AsyncTask<Object, Integer, int[]> {
		protected final Activity activity;
		private final String uid;

		public QueryPhotosAndPVoiceCountAsyncTask(Activity activity, String uid) {
			this.activity = activity;
			this.uid = uid;
		}

		@Override
		protected int[] doInBackground(Object... params) {
			return new int[]{count(HttpRestHelper.queryPhotosPreviewListFromServer(uid))
					, count(HttpRestHelper.queryPVoicesListFromServer(uid))};
		}

		private static int count(DataFromServer dfs) {
			boolean ok = dfs != null && dfs.isSuccess() && dfs.getReturnValue() instanceof String;
			return ok ? parseFileNames((String) dfs.getReturnValue()).size() : 0;
		}

		@Override
		protected void onPostExecute(int[] counts) {
			if (activity.isFinishing() || activity.isDestroyed())
				return;
			onPostExecute_findPhotoCount(counts[0]);
			onPostExecute_findPVoiceCount(counts[1]);
		}

		protected abstract void onPostExecute_findPhotoCount(int count);

		protected abstract void onPostExecute_findPVoiceCount(int count);
	}
}
