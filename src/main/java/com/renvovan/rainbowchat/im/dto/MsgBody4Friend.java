package com.renvovan.rainbowchat.im.dto;

/** The body of a friend chat message (IM typeu 3). */
public class MsgBody4Friend extends MsgBodyRoot {
	public static MsgBody4Friend constructFriendChatMsgBody(String fromUid, String toUid, String m, int ty) {
		MsgBody4Friend body = new MsgBody4Friend();
		body.cy = 0;
		body.f = fromUid;
		body.t = toUid;
		body.m = m;
		body.ty = ty;
		return body;
	}
}
