package com.renvovan.rainbowchat;

import android.content.Context;
import android.os.AsyncTask;

import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.cache.CollectDataProvider;
import com.renvovan.rainbowchat.cache.FriendsListProvider;
import com.renvovan.rainbowchat.cache.FriendsReqProvider;
import com.renvovan.rainbowchat.cache.GroupsMessagesProvider;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.cache.MessagesProvider;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.impl.MessageRevokingManager;
import com.renvovan.rainbowchat.logic.chat_friend.vv.IVideoActivity;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileDownloadManager;
import com.renvovan.rainbowchat.network.im.ChatBaseEventListener;
import com.renvovan.rainbowchat.network.im.ChatMessageEventListener;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.core.LocalDataSender;

import java.util.Observer;

/**
 * Holds the IM client's setup (the event listeners set on the IM SDK), the logged-in user and the
 * caches of that user's session. Built once, on the main thread, by MyApplication; releasing the
 * IM SDK starts a new, empty session (the favourites excepted, which follow MyApplication.user).
 */
public class IMClientManager {
	private final ChatBaseEventListener baseEventListener;
	private final ChatMessageEventListener transDataListener;
	private final BigFileDownloadManager bigFileDownloadManager;
	// Follows MyApplication.user, which each login's getUserInfo sets, so it outlives sessions.
	private final CollectDataProvider collectDataProvider = new CollectDataProvider();
	private final MessageRevokingManager messageRevokingManager = new MessageRevokingManager();

	private RosterElementEntity localUserInfo;
	private String currentFrontChattingUserUID;
	private String currentFrontGroupChattingGroupID;
	private IVideoActivity currentVideoChattingActivity;

	private AlarmsProvider alarmsProvider;
	private FriendsListProvider friendsListProvider;
	private GroupsProvider groupsProvider;
	private MessagesProvider messagesProvider;
	private GroupsMessagesProvider groupsMessagesProvider;
	private FriendsReqProvider friendsReqProvider;

	public IMClientManager(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Both listeners take the looper of the thread that builds them (the main one).
		baseEventListener = new ChatBaseEventListener(app);
		transDataListener = new ChatMessageEventListener(app);
		bigFileDownloadManager = new BigFileDownloadManager(app);

		ClientCoreSDK sdk = ClientCoreSDK.getInstance();
		sdk.init(app);
		sdk.setServerIP(Const.IM_SERVER_IP);
		sdk.setServerPort(Const.IM_SERVER_PORT);
		sdk.setChatBaseEvent(baseEventListener);
		sdk.setChatMessageEvent(transDataListener);
		// The server's receipt of a sent message: the message shows as sent, a revoke command takes effect.
		sdk.setMessageQoSEvent(fp -> {
			if (!messagesProvider.markSent(fp) && !groupsMessagesProvider.markSent(fp))
				messageRevokingManager.revokeSucess(fp);
		});

		resetSession();
	}

	/**
	 * Sends the IM logout in the background, then releases the IM SDK; afterLogout (may be null) is
	 * told on the main thread with the send result (0 when sent) as the argument.
	 */
	public static void doLogoutIMServer(Context context, Observer afterLogout) {
		final IMClientManager imc = MyApplication.getInstance(context).getIMClientManager();
		new AsyncTask<Object, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				return LocalDataSender.getInstance().sendLogout();
			}

			@Override
			protected void onPostExecute(Integer code) {
				imc.releaseMobileIMSDK();
				if (afterLogout != null)
					afterLogout.update(null, code);
			}
		}.execute();
	}

	/** Closes the IM link without telling the server and forgets the logged-in user and the session's caches. */
	public void releaseMobileIMSDK() {
		ClientCoreSDK.getInstance().release();
		resetSession();
	}

	private void resetSession() {
		localUserInfo = null;
		currentFrontChattingUserUID = null;
		currentFrontGroupChattingGroupID = null;
		alarmsProvider = new AlarmsProvider();
		friendsListProvider = new FriendsListProvider();
		groupsProvider = new GroupsProvider();
		messagesProvider = new MessagesProvider();
		groupsMessagesProvider = new GroupsMessagesProvider();
		friendsReqProvider = new FriendsReqProvider();
	}

	public RosterElementEntity getLocalUserInfo() {
		return localUserInfo;
	}

	/** Sets the logged-in user; another user than the current one starts a new session. */
	public void setLocalUserInfo(RosterElementEntity localUserInfo) {
		if (this.localUserInfo != null && localUserInfo != null
				&& !String.valueOf(this.localUserInfo.getUser_uid()).equals(localUserInfo.getUser_uid()))
			resetSession();
		this.localUserInfo = localUserInfo;
	}

	/** Whether uid is the logged-in user's (false for null or when nobody is logged in). */
	public boolean isLocalUser(String uid) {
		return uid != null && localUserInfo != null && uid.equals(localUserInfo.getUser_uid());
	}

	public ChatBaseEventListener getBaseEventListener() {
		return baseEventListener;
	}

	public ChatMessageEventListener getTransDataListener() {
		return transDataListener;
	}

	public AlarmsProvider getAlarmsProvider() {
		return alarmsProvider;
	}

	public FriendsListProvider getFriendsListProvider() {
		return friendsListProvider;
	}

	public GroupsProvider getGroupsProvider() {
		return groupsProvider;
	}

	public MessagesProvider getMessagesProvider() {
		return messagesProvider;
	}

	public GroupsMessagesProvider getGroupsMessagesProvider() {
		return groupsMessagesProvider;
	}

	public FriendsReqProvider getFriendsReqProvider() {
		return friendsReqProvider;
	}

	/** The revokes the local user sent and is waiting to see confirmed. */
	public MessageRevokingManager getMessageRevokingManager() {
		return messageRevokingManager;
	}

	public CollectDataProvider getCollectDataProvider() {
		return collectDataProvider;
	}

	public BigFileDownloadManager getBigFileDownloadManager() {
		return bigFileDownloadManager;
	}

	private final com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager bigFileUploadManager
			= new com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager();

	public com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager getBigFileUploadManager() {
		return bigFileUploadManager;
	}

	/** The uid of the friend whose chat screen is in front, or null. */
	public String getCurrentFrontChattingUserUID() {
		return currentFrontChattingUserUID;
	}

	public void setCurrentFrontChattingUserUID(String uid) {
		this.currentFrontChattingUserUID = uid;
	}

	/** The gid of the group whose chat screen is in front, or null. */
	public String getCurrentFrontGroupChattingGroupID() {
		return currentFrontGroupChattingGroupID;
	}

	public void setCurrentFrontGroupChattingGroupID(String gid) {
		this.currentFrontGroupChattingGroupID = gid;
	}

	/** The call in progress (a video call screen, or a chat screen's voice call), or null. */
	public IVideoActivity getCurrentVideoChattingActivity() {
		return currentVideoChattingActivity;
	}

	public void setCurrentVideoChattingActivity(IVideoActivity currentVideoChattingActivity) {
		this.currentVideoChattingActivity = currentVideoChattingActivity;
	}
}
