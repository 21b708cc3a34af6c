package com.renvovan.rainbowchat.network.http;

/**
 * The REST dispatcher's path under Const.HTTP_SERVER_ROOT_URL and the "processor-job-action" ids of
 * its requests. The stand-in server uses the same values.
 */
public final class RestIds {
	public static final String DISPATCHER_PATH = "rest_post";

	public static final String REGISTER = "1008-1-1";
	public static final String FORGOT_PASSWORD = "1008-1-2";
	public static final String LOGIN = "1008-1-7";
	public static final String VISITOR_LOGIN = "1008-1-8";
	public static final String LOGOUT = "1008-1-9";
	public static final String ROSTER = "1008-2-1";
	public static final String USER_INFO = "1008-2-2";
	public static final String ADD_FRIEND = "1008-3-24";
	public static final String DELETE_FRIEND = "1008-3-25";
	public static final String OFFLINE_FRIEND_REQUESTS = "1008-3-26";
	/** Every request still waiting for the user's answer. */
	public static final String FRIEND_REQUESTS = "1008-3-27";
	public static final String FRIEND_REMARK = "1008-3-28";
	public static final String PHOTOS_PREVIEW = "1008-4-1";
	public static final String PVOICES = "1008-4-2";
	public static final String BIG_FILE_INFO = "1008-5-1";
	public static final String GIFTS = "1008-6-1";
	public static final String GIFTS_IN_PACKAGE = "1008-6-2";
	/** Friend messages, and with a gid the group messages. */
	public static final String OFFLINE_MESSAGES = "1008-26-8";
	public static final String GROUPS_LIST = "1016-1-1";
	public static final String GROUP_MEMBERS = "1016-1-2";
	public static final String GROUP_INFO = "1016-1-3";
	public static final String GROUP_CREATE = "1016-2-1";
	public static final String GROUP_DELETE_OR_QUIT = "1016-3-1";
	public static final String GROUP_DISMISS = "1016-3-2";
	public static final String GROUP_INVITE = "1016-3-3";
	public static final String GROUP_TRANSFER = "1016-3-4";
	public static final String GROUP_NAME = "1016-4-1";
	public static final String GROUP_NICKNAME = "1016-4-2";
	public static final String GROUP_NOTICE = "1016-4-3";
	public static final String SEND_RED_PACKET = "1019-28-38";
	public static final String RED_PACKET_DETAILS = "1019-29-39";
	/** Takes a share of a red packet (GetPacketRequest); the answer has the details' form. */
	public static final String OPEN_RED_PACKET = "1019-29-40";

	private RestIds() {
	}
}
