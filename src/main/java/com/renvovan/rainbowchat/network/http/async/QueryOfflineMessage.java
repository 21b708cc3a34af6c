/*
 * Fetches the local user's offline one-to-one messages in the background and stores them on the UI
 * thread. The request holds only osType and the local uid. onPostExecute parses the reply into
 * rows of strings and passes every row, whatever its type, to
 * ChatDataHelper.addChatMessageData_incoming, one row at a time. An unsuccessful reply is only
 * logged, and a null reply is ignored.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.epc.common.util.RestHashMap;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.network.http.HttpServiceFactory4AJASONImpl;

import java.util.ArrayList;

/**
 * 获取离线消息的异步
 * 此工具需在UI线程中调用
 *
 */
public class QueryOfflineMessage extends AsyncTask<String, Integer, DataFromServer>
{
	private static final String TAG = QueryOfflineMessage.class.getSimpleName();
	
	private Context context = null;
	
	public QueryOfflineMessage(Context context)
	{
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... pParams)
	{
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();

		DataFromClient dfc = DataFromClient.n().setProcessorId(1008).setJobDispatchId(26).setActionId(8)
				.setNewData(new Gson().toJson(RestHashMap.n()
					.p("osType", Integer.valueOf(0))
					.p("luid", imcm.getLocalUserInfo().getUser_uid())
				));
	
		return HttpServiceFactory4AJASONImpl.getInstance().getDefaultService().sendObjToServer(dfc);
	}
	
	@Override
	protected void onPostExecute(DataFromServer result)
	{
		if(result != null)
		{
			if(result.isSuccess())
			{
				ArrayList<String[]> ml = new Gson().fromJson((String)result.getReturnValue(),
						new TypeToken<ArrayList<String[]>>(){}.getType());
				
				if(ml != null && ml.size() > 0)
				{
					Log.d(TAG, "离线消息读取成功，共有消息条数："+ml.size());
					
					// 遍历并解析每条离线消息
					for(String[] offlineMessage : ml)
					{
						// The friend looked up is the other party of the row. If column 0 is the
						// local user, column 1 is used, so for a row [me, bob, ...] bob's info is
						// fetched; otherwise column 0 is used. Column 3 must be numeric, or
						// Integer.parseInt throws.
						ChatDataHelper.addChatMessageData_incoming(
								context
								, offlineMessage[6], MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(MyApplication.getInstance2().getIMClientManager().isLocalUser(offlineMessage[0]) ? offlineMessage[1]:offlineMessage[0])
								, offlineMessage[4]
								, CommonUtils.getLongValue(offlineMessage[5])
								, true
								, false
								, Integer.parseInt(offlineMessage[3])
								, offlineMessage[0]);
					}
				}
			}
			else
			{
				Log.e(TAG, "离线消息从服务端获取失败.");
			}
		}
	}
}
