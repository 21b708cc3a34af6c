package com.renvovan.rainbowchat.im.dto;

/**
 * The body of a group chat message (IM typeu 44 sent, 45 and 47-50 received). nickName is the
 * sender's name in the group; parentFp is the fingerprint the sender gave the message, the same for
 * every member.
 */
public class MsgBody4Group extends MsgBodyRoot {
	/** The sender id of system notices. */
	private static final String SYSTEM_SENDER = "0";

	private String nickName;
	private String parentFp;

	public static MsgBody4Group constructGroupChatMsgBody(int ty, String fromUid, String nickNameInGroup, String toGid, String m, String fingerPrint) {
		MsgBody4Group body = new MsgBody4Group();
		body.cy = 2;
		body.ty = ty;
		body.f = fromUid;
		body.nickName = nickNameInGroup;
		body.t = toGid;
		body.m = m;
		body.parentFp = fingerPrint;
		return body;
	}

	/** A system notice (90) in the group gid. */
	public static MsgBody4Group constructGroupSystenMsgBody(String gid, String text) {
		return constructGroupChatMsgBody(90, SYSTEM_SENDER, null, gid, text, null);
	}

	public String getNickName() {
		return nickName;
	}

	public String getParentFp() {
		return parentFp;
	}
}
