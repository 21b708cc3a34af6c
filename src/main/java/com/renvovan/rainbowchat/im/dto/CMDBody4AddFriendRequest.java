package com.renvovan.rainbowchat.im.dto;

/** The body of an add-friend request sent to the IM server (typeu 5). */
public class CMDBody4AddFriendRequest {
	private String localUserUid;
	private String friendUserUid;
	private String desc;

	public void setLocalUserUid(String localUserUid) {
		this.localUserUid = localUserUid;
	}

	public void setFriendUserUid(String friendUserUid) {
		this.friendUserUid = friendUserUid;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
