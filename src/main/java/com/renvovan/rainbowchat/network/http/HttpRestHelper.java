package com.renvovan.rainbowchat.network.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.normerex.network.bean.GroupEntity;
import com.normerex.network.bean.GroupMemberEntity;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.sns_friend.model.FriendsReqItemValue;
import com.selsatec.epc.common.util.RestHashMap;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.selsatec.framework.dto.LoginInfo2;
import com.selsatec.framework.dto.LogoutInfo;

import java.util.ArrayList;

/**
 * The REST calls: each submit or query method sends its data as JSON under the ids in RestIds and
 * blocks until the answer; each parse method reads the JSON text of a successful answer.
 */
public class HttpRestHelper {

	/** Answer: {"update_info":{...}, "authed_info":{user}}; without authed_info the password was wrong. */
	public static DataFromServer submitLoginToServer(LoginInfo2 loginInfo) {
		return send(RestIds.LOGIN, loginInfo);
	}

	/** An empty userName asks for a new visitor account. Answer: the user JSON. */
	public static DataFromServer visitorLoginToServer(String userName) {
		return send(RestIds.VISITOR_LOGIN, RestHashMap.n().p("userName", userName));
	}

	public static RosterElementEntity parseLoginFromServer(String json) {
		return new Gson().fromJson(json, RosterElementEntity.class);
	}

	public static DataFromServer submitLogoutToServer(LogoutInfo logoutInfo) {
		return send(RestIds.LOGOUT, logoutInfo);
	}

	/** Answer: {"new_uid":uid}, {"new_uid":"0"} when the account exists, or {"code":n}. */
	public static DataFromServer submitRegisterToServer(UserRegister register) {
		return send(RestIds.REGISTER, register);
	}

	public static DataFromServer submitForgotPasswordToServer(String email) {
		return send(RestIds.FORGOT_PASSWORD, RestHashMap.n().p("email", email));
	}

	/** Answer: the JSON array of the user's friends. */
	public static DataFromServer queryRosterFromServer(String localUserUid) {
		return send(RestIds.ROSTER, RestHashMap.n().p("localUserUid", localUserUid));
	}

	public static ArrayList<RosterElementEntity> parseGetRosterFromServer(String json) {
		return parseList(json, new TypeToken<ArrayList<RosterElementEntity>>() {});
	}

	/** Answer: the JSON array of the groups the user is in. */
	public static DataFromServer queryGroupsListFromServer(String userUid) {
		return send(RestIds.GROUPS_LIST, RestHashMap.n().p("user_uid", userUid));
	}

	public static ArrayList<GroupEntity> parseGetGroupsListFromServer(String json) {
		return parseList(json, new TypeToken<ArrayList<GroupEntity>>() {});
	}

	/**
	 * The friend messages kept for the user while offline, only those from friendUid when it is not
	 * null; the answer has the rows that QueryOfflineMessage reads.
	 */
	public static DataFromServer queryOfflineMessagesFromServer(String localUserUid, String friendUid) {
		return send(RestIds.OFFLINE_MESSAGES, RestHashMap.n().p("osType", 0).p("luid", localUserUid).p("fuid", friendUid));
	}

	/** Answer: a JSON array of the requesters (ex10 holds the request time). */
	public static DataFromServer queryOfflineFriendsReqFromServer(String localUserUid) {
		return send(RestIds.OFFLINE_FRIEND_REQUESTS, RestHashMap.n().p("user_uid", localUserUid));
	}

	public static ArrayList<RosterElementEntity> parseOfflineFriendsReqFromServer(String json) {
		return parseList(json, new TypeToken<ArrayList<RosterElementEntity>>() {});
	}

	/** Finds a user by uid or, when uid is null, by account; the friend notes are those of localUserUid. */
	public static DataFromServer queryFriendInfoFromServer(String uid, String mail, String localUserUid) {
		return send(RestIds.USER_INFO, RestHashMap.n().p("user_uid", uid).p("user_mail", mail).p("luid", localUserUid));
	}

	public static RosterElementEntity parseGetFriendInfoFromServer(String json) {
		return new Gson().fromJson(json, RosterElementEntity.class);
	}

	public static DataFromServer submitGetGroupInfoToServer(String gid, String myUid) {
		return send(RestIds.GROUP_INFO, RestHashMap.n().p("gid", gid).p("user_uid", myUid));
	}

	public static GroupEntity parseGetGroupInfoFromServer(String json) {
		try {
			return new Gson().fromJson(json, GroupEntity.class);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Answer: the JSON array of the group's members (is_manager 1 for managers, 2 for the owner). */
	public static DataFromServer submitGetGroupMembersListFromServer(String gid) {
		return send(RestIds.GROUP_MEMBERS, RestHashMap.n().p("gid", gid));
	}

	public static ArrayList<GroupMemberEntity> parseGetGroupMembersListFromServer(String json) {
		return parseList(json, new TypeToken<ArrayList<GroupMemberEntity>>() {});
	}

	/** members: the chosen friends and the creator. Answer: the new group's JSON, or an error code. */
	public static DataFromServer submitCreateGroupToServer(String ownerUid, String ownerNickname, ArrayList<GroupMemberEntity> members) {
		ArrayList<RestHashMap> list = new ArrayList<>();
		for (GroupMemberEntity m : members)
			list.add(RestHashMap.n().p("user_uid", m.getUser_uid()).p("nickname", m.getNickname()).p("userAvatarFileName", m.getUserAvatarFileName()));
		return send(RestIds.GROUP_CREATE, RestHashMap.n().p("owner_uid", ownerUid).p("owner_nickname", ownerNickname).p("members", list));
	}

	/** Null when the answer is not a group (then it is an error code). */
	public static GroupEntity parseCreateGroupFromServer(String json) {
		GroupEntity g = parseGetGroupInfoFromServer(json);
		return g == null || g.getG_id() == null ? null : g;
	}

	/** members: rows [gid, uid, nickname]; the operator alone quits, the owner removes. Answer "1" when done. */
	public static DataFromServer submitDeleteOrQuitGroupToServer(String operatorUid, String operatorNickname, String gid, ArrayList<ArrayList> members) {
		return send(RestIds.GROUP_DELETE_OR_QUIT, RestHashMap.n().p("del_opr_uid", operatorUid).p("del_opr_nickname", operatorNickname).p("gid", gid).p("members", members));
	}

	/** Answer "1" when done, "2" when ownerUid is not the owner. */
	public static DataFromServer submitDismissGroupToServer(String ownerUid, String ownerNickname, String gid) {
		return send(RestIds.GROUP_DISMISS, RestHashMap.n().p("owner_uid", ownerUid).p("owner_nickname", ownerNickname).p("gid", gid));
	}

	/** members: rows [gid, uid, nickname]. Answer "1" when done. */
	public static DataFromServer submitInviteToGroupToServer(String gChatType, String inviterUid, String inviterNickname, String gid, ArrayList<ArrayList> members) {
		return send(RestIds.GROUP_INVITE, RestHashMap.n().p("gChatType", gChatType).p("invite_uid", inviterUid).p("invite_nickname", inviterNickname).p("gid", gid).p("members", members));
	}

	/** Answer "1" when done, "2" when ownerUid is not the owner, "3" when the new owner is not a member. */
	public static DataFromServer submitTransferGroupToServer(String ownerUid, String newOwnerUid, String newOwnerNickname, String gid) {
		return send(RestIds.GROUP_TRANSFER, RestHashMap.n().p("old_owner_uid", ownerUid).p("new_owner_uid", newOwnerUid).p("new_owner_nickname", newOwnerNickname).p("gid", gid));
	}

	/** Answer "1" when done. */
	public static DataFromServer submitGroupNameModifiyToServer(String newName, String gid, String modifierUid, String modifierNickname) {
		return send(RestIds.GROUP_NAME, RestHashMap.n().p("g_name", newName).p("gid", gid).p("modify_by_uid", modifierUid).p("modify_by_nickname", modifierNickname));
	}

	/** Answer "1" when done. */
	public static DataFromServer submitGroupNickNameModifiyToServer(String nicknameInGroup, String gid, String uid) {
		return send(RestIds.GROUP_NICKNAME, RestHashMap.n().p("nickname_ingroup", nicknameInGroup).p("gid", gid).p("user_uid", uid));
	}

	/** Answer "1" when done, "2" when the modifier may not edit the notice. */
	public static DataFromServer submitGroupNoticeModifiyToServer(String notice, String modifierUid, String gid) {
		return send(RestIds.GROUP_NOTICE, RestHashMap.n().p("g_notice", notice).p("modify_by_uid", modifierUid).p("gid", gid));
	}

	/** Both users lose each other; a failure's return value is the reason. */
	public static DataFromServer submitDeleteFriendToServer(String localUserUid, String friendUserUid) {
		return send(RestIds.DELETE_FRIEND, RestHashMap.n().p("localUserUid", localUserUid).p("friendUserUid", friendUserUid));
	}

	/** Answer: a JSON array of rows whose first cell is a photo's file name. */
	public static DataFromServer queryPhotosPreviewListFromServer(String uid) {
		return send(RestIds.PHOTOS_PREVIEW, RestHashMap.n().p("user_uid", uid));
	}

	/** Answer: {"retCode":"1" complete | "2" partial | "0" none, "chunkCount":chunks already held}. */
	public static DataFromServer queryBigFileInfoFromServer(String fileMd5, String uid, int type) {
		return send(RestIds.BIG_FILE_INFO, RestHashMap.n().p("fileMd5", fileMd5).p("user_uid", uid).p("type", type));
	}

	public static JSONObject parseBigFileInfoFromServer(String json) {
		JSONObject o = json == null ? null : JSON.parseObject(json);
		return o != null ? o : new JSONObject();
	}

	/** Answer: the requests waiting for the user's answer, newest first, each the requester with desc and ex10 (the time). */
	public static DataFromServer queryFriendReqsFromServer(String localUserUid) {
		return send(RestIds.FRIEND_REQUESTS, RestHashMap.n().p("user_uid", localUserUid));
	}

	public static ArrayList<FriendsReqItemValue> parseFriendReqsFromServer(String json) {
		ArrayList<FriendsReqItemValue> list = new ArrayList<>();
		Gson gson = new Gson();
		for (JsonObject o : parseList(json, new TypeToken<ArrayList<JsonObject>>() {})) {
			JsonElement desc = o.get("desc");
			JsonElement time = o.get("ex10");
			list.add(new FriendsReqItemValue(desc == null || desc.isJsonNull() ? "" : desc.getAsString(),
					time == null || time.isJsonNull() ? 0 : time.getAsLong(), false, gson.fromJson(o, RosterElementEntity.class)));
		}
		return list;
	}

	/** The user's notes on the friend. Answer "1" when done. */
	public static DataFromServer submitFriendRemarkEditToServer(String localUserUid, String friendUserUid, String remark, String mobileNum, String moreDesc) {
		return send(RestIds.FRIEND_REMARK, RestHashMap.n().p("localUserUid", localUserUid).p("friendUserUid", friendUserUid)
				.p("remark", remark).p("mobile_num", mobileNum).p("more_desc", moreDesc));
	}

	/** Answer: a JSON array of rows whose first cell is a voice intro's file name. */
	public static DataFromServer queryPVoicesListFromServer(String uid) {
		return send(RestIds.PVOICES, RestHashMap.n().p("user_uid", uid));
	}

	/** Answer: the JSON array of the gifts that exist. */
	public static DataFromServer queryGiftsListFromServer() {
		return send(RestIds.GIFTS, RestHashMap.n());
	}

	/** Answer: the JSON array {ident, count} of the gifts the user has received. */
	public static DataFromServer queryGiftsInPackageFromServer(String uid) {
		return send(RestIds.GIFTS_IN_PACKAGE, RestHashMap.n().p("user_uid", uid));
	}

	private static <T> ArrayList<T> parseList(String json, TypeToken<ArrayList<T>> type) {
		ArrayList<T> list = json == null ? null : new Gson().fromJson(json, type.getType());
		return list != null ? list : new ArrayList<>();
	}

	private static DataFromServer send(String ids, Object data) {
		String[] id = ids.split("-");
		DataFromClient dfc = DataFromClient.n()
				.setProcessorId(Integer.parseInt(id[0]))
				.setJobDispatchId(Integer.parseInt(id[1]))
				.setActionId(Integer.parseInt(id[2]))
				.setNewData(new Gson().toJson(data));
		return HttpServiceFactory4AJASONImpl.getInstance().getDefaultService().sendObjToServer(dfc);
	}
}
