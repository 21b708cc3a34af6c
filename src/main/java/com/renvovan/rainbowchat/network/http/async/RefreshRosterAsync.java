/*
 * Loads the friend list in the background through FriendsListProvider. On the UI thread it parses
 * the reply with HttpRestHelper and hands the list to the subclass's postData. On a null or
 * unsuccessful reply postData is skipped and only an error is logged.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.cache.FriendsListProvider;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;

/**
 * 获取好友列表数据的异步
 * 此工具需在UI线程中调用
 *
 */
public abstract class RefreshRosterAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private static final String TAG = RefreshRosterAsync.class.getSimpleName();
	
	private Context context = null;
	
	public RefreshRosterAsync(Context context)
	{
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... pParams)
	{
		return FriendsListProvider.getRosterDatasFromServer(context);
	}
	
	@Override
	protected void onPostExecute(DataFromServer result)
	{
		if(result != null && result.isSuccess())
		{
			ArrayList<RosterElementEntity> list = HttpRestHelper.parseGetRosterFromServer((String)result.getReturnValue());

			if(list != null && list.size() > 0) {
				for(RosterElementEntity ree : list) {
					ree.setLiveStatus(ree.getLiveStatus());
				}
			}

			// postData is called even when the parsed list is null or empty, so subclasses must
			// accept both; the log then reports 0 friends.
			postData(list);
			Log.d(TAG, "好友列表读取成功，共有好友数："+(list!=null?list.size():0));
		}
		else
		{
			Log.e(TAG, "好友列表从服务端获取失败.");
		}
	}
	
	/**
	 * 获取享元成功并解析后的数据后，本方法将事件回调给观察者.当数据准备好后，UI被通知更新时，将
	 * 调用本方法（方法将在UI线程中被回调，这样Adapter才能在此方法内UI线程中被刷新数据）.
	 * 
	 * @param datas
	 */
	protected abstract void postData(ArrayList<RosterElementEntity> datas);
}
