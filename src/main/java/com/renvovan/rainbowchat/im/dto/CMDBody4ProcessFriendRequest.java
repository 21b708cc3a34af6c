package com.renvovan.rainbowchat.im.dto;

/**
 * The body of an answer to a friend request, sent to the IM server (typeu 8 agree, 9 reject):
 * localUserUid answers the request that friendUserUid sent.
 */
public class CMDBody4ProcessFriendRequest {
	private String localUserUid;
	private String friendUserUid;

	public CMDBody4ProcessFriendRequest(String localUserUid, String friendUserUid) {
		this.localUserUid = localUserUid;
		this.friendUserUid = friendUserUid;
	}
}
