/*
 * Loads the group list in the background through GroupsProvider. On the UI thread it parses the
 * reply with HttpRestHelper and passes the resulting list to the subclass's postData. On a null or
 * unsuccessful reply postData is not called and only an error is logged.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.framework.dto.DataFromServer;
import com.normerex.network.bean.GroupEntity;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;

/**
 * 获取群组列表数据的异步
 * 此工具需在UI线程中调用
 *
 */
public abstract class RefreshGroupsAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private static final String TAG = RefreshRosterAsync.class.getSimpleName();
	
	private Context context = null;
	
	public RefreshGroupsAsync(Context context)
	{
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... pParams)
	{
		return GroupsProvider.getGroupsListFromServer(context);
	}
	
	@Override
	protected void onPostExecute(DataFromServer result)
	{
		if(result != null && result.isSuccess())
		{
			ArrayList<GroupEntity> groupList = HttpRestHelper.parseGetGroupsListFromServer((String)result.getReturnValue());
			// postData runs before the count is logged, so the log line comes after whatever the
			// subclass does with the list.
			postData(groupList);
			Log.d(TAG, "群组列表读取成功，共有群组数："+groupList.size());
		}
		else
		{
			Log.e(TAG, "群组列表从服务端获取失败.");
		}
	}
	
	/**
	 * 获取享元成功并解析后的数据后，本方法将事件回调给观察者.当数据准备好后，UI被通知更新时，将
	 * 调用本方法（方法将在UI线程中被回调，这样Adapter才能在此方法内UI线程中被刷新数据）.
	 * 
	 * @param groups
	 */
	protected abstract void postData(ArrayList<GroupEntity> groups);
}
