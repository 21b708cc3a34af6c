package com.renvovan.rainbowchat.logic.sns_group.viewmodel;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.selsatec.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The server calls of joining a group by QR code. Each runs in the background and posts its answer
 * (null when the request failed) to its LiveData.
 */
public class JoinGroupViewModel extends ViewModel {
	/** The invite's gChatType for a join through a member's QR code: the sharer is the inviter. */
	private static final String G_CHAT_TYPE_QRCODE_JOIN = "1";

	private final MutableLiveData<DataFromServer> groupInfoLiveData = new MutableLiveData<>();
	private final MutableLiveData<DataFromServer> sharedByUserInfoLiveData = new MutableLiveData<>();
	private final MutableLiveData<DataFromServer> joinGroupSubmitLiveData = new MutableLiveData<>();

	public LiveData<DataFromServer> getGroupInfoLiveData() {
		return groupInfoLiveData;
	}

	public LiveData<DataFromServer> getSharedByUserInfoLiveData() {
		return sharedByUserInfoLiveData;
	}

	public LiveData<DataFromServer> getJoinGroupSubmitLiveData() {
		return joinGroupSubmitLiveData;
	}

	/** The group's info as the local user (possibly not a member) sees it. */
	public void loadGroupInfo(String gid) {
		run(groupInfoLiveData, () -> HttpRestHelper.submitGetGroupInfoToServer(gid, localUid()));
	}

	/** The info of the user who shared the QR code. */
	public void loadSharedByUserInfo(String uid) {
		run(sharedByUserInfoLiveData, () -> HttpRestHelper.queryFriendInfoFromServer(uid, null, localUid()));
	}

	/** Joins the local user to the group, invited by the sharer; the answer "1" means joined. */
	public void submitJoinGroup(String gid, String sharedByUid, String sharedByNicknameOrUid) {
		run(joinGroupSubmitLiveData, () -> {
			RosterElementEntity me = localUser();
			if (me == null)
				return null;
			ArrayList<Object> member = new ArrayList<>();
			member.add(gid);
			member.add(me.getUser_uid());
			member.add(me.getNickname());
			ArrayList<ArrayList> members = new ArrayList<>();
			members.add(member);
			return HttpRestHelper.submitInviteToGroupToServer(G_CHAT_TYPE_QRCODE_JOIN, sharedByUid, sharedByNicknameOrUid, gid, members);
		});
	}

	private static void run(MutableLiveData<DataFromServer> target, Callable<DataFromServer> call) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			DataFromServer result;
			try {
				result = call.call();
			} catch (Exception e) {
				result = null;
			}
			target.postValue(result);
		});
	}

	private static RosterElementEntity localUser() {
		return MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
	}

	private static String localUid() {
		RosterElementEntity me = localUser();
		return me == null ? null : me.getUser_uid();
	}
}
