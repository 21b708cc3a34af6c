/*
 * Fetches one group's offline messages from the server in the background, then stores them on the
 * UI thread. doInBackground builds a request from the gid and unread flag passed to execute and
 * returns the server's reply. onPostExecute parses that reply into rows of strings. Rows with a
 * type below 90 become Message objects, and revoke rows are applied at once. The collected
 * messages are then written in one batch through GChatDataHelper. An unsuccessful reply is only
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
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.network.http.HttpServiceFactory4AJASONImpl;
import com.renvovan.rainbowchat.network.im.MsgType;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取离线群消息的异步
 * 此工具需在UI线程中调用
 *
 */
public class QueryOfflineGroupMsgAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private static final String TAG = QueryOfflineGroupMsgAsync.class.getSimpleName();
	
	private Context context = null;
	
	public QueryOfflineGroupMsgAsync(Context context)
	{
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... pParams)
	{
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();

		// 群组的gid
		String gid = (pParams != null && pParams.length > 0 ? pParams[0]: null);
		// 用于指定是否获得“尚未读取的 ”或“所有”服务器上的群消息记录
		boolean msgUnread = (pParams != null && pParams.length > 1 ? Boolean.parseBoolean(pParams[1]) : false);
		
    	String pSretartTimestamp = null;
		
		// With execute(gid, "true") the request carries luid null and starttime "0". With
		// execute(gid), or with a second value other than "true", msgUnread is false, so luid is
		// the local user's uid and starttime is pSretartTimestamp, which is null here.
		DataFromClient dfc = DataFromClient.n().setProcessorId(1008).setJobDispatchId(26).setActionId(8)
				.setNewData(new Gson().toJson(RestHashMap.n()
					.p("gid", gid)
					.p("osType", Integer.valueOf(0))
					.p("luid", msgUnread?null:imcm.getLocalUserInfo().getUser_uid())
					.p("starttime", msgUnread?"0":pSretartTimestamp)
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
				// The reply string is parsed as a JSON array of string arrays, one row per
				// message, and the columns are read by fixed index below.
				ArrayList<String[]> ml = new Gson().fromJson((String)result.getReturnValue(),
						new TypeToken<ArrayList<String[]>>(){}.getType());
				
				if(ml != null && ml.size() > 0)
				{
					Log.d(TAG, "离线消息读取成功，共有消息条数："+ml.size());
					
					// 保存离线消息列表
					List<Message> newMessages = new ArrayList<Message>();
					// 遍历并解析每条离线的群消息
					for(String[] offlineMessage : ml)
					{
						// 解析获得服务器上定义的消息类型
						int msg_type = Integer.parseInt(offlineMessage[3]);

						// 聊天内容类消息类型，先保存后面写到本地数据库以便用于显示给用户看
						if(msg_type < 90)
						{
							Message msg = new Message(offlineMessage[0], offlineMessage[9],
									CommonUtils.getLongValue(offlineMessage[5]), offlineMessage[4],
									CommonUtils.getIntValue(offlineMessage[3]),
									3,
									1, offlineMessage[6],
									offlineMessage[7]);
							newMessages.add(msg);
						}
						// 特殊消息类型，单独处理
						else
						{
							// 处理消息撤回消息
							if(msg_type == MsgType.TYPE_REVOKE) {
								// Revoke rows are applied as they are met, before the collected
								// chat messages are stored. Any other type of 90 or above is
								// skipped.
								ChatDataHelper.processRevokeMessage_incoming(
										2,
										offlineMessage[7],
										offlineMessage[1],
										offlineMessage[4]);
							}
						}
					}
					
					if(!newMessages.isEmpty()) {
						// The batch is stored in one call, and columns 1 and 11 of the last row in
						// the reply supply the group arguments for all of its messages.
						String[] pLastArray = ml.get(ml.size()-1);

						//## 批量添加群聊消息到本地松散聊天记录表里
						GChatDataHelper.addGroupMessages(context, pLastArray[1], pLastArray[11], newMessages, true);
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
