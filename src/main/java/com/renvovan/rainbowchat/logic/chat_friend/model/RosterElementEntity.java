package com.renvovan.rainbowchat.logic.chat_friend.model;

import java.io.Serializable;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A user as the server sends it (the logged-in user, a friend, a requester); the field names are
 * the wire names. Changes of live status and of last-read time are told to the static observers,
 * with the changed entity as the argument.
 */
public class RosterElementEntity implements Serializable {
	private static final List<Observer> liveStatusChangeObs = new CopyOnWriteArrayList<>();
	private static final List<Observer> lastReadChangeObs = new CopyOnWriteArrayList<>();

	private String user_uid;
	private String user_mail;
	private String nickname;
	/** "1" for a man. */
	private String user_sex;
	private String register_time;
	/** Milliseconds as a string, empty if never logged in. */
	private String latest_login_time;
	private String whatsUp;
	private String userDesc;
	private String userAvatarFileName;
	private String maxFriend;
	private String token;
	private String mustVersionDesc4A;
	private String friendRemark;
	private String friendMobileNum;
	private String friendMoreDesc;
	/** 1 online, 0 offline. */
	private int liveStatus;
	/** A friend request's time in milliseconds. */
	private String ex10;
	private long lastRead;

	public static void addLiveStatusChangeObs(Observer o) {
		liveStatusChangeObs.add(o);
	}

	public static void removeLiveStatusChangeObs(Observer o) {
		liveStatusChangeObs.remove(o);
	}

	public static void addLastReadChangeObs(Observer o) {
		lastReadChangeObs.add(o);
	}

	public static void removeLastReadChangeObs(Observer o) {
		lastReadChangeObs.remove(o);
	}

	public String getUser_uid() {
		return user_uid;
	}

	public String getUser_mail() {
		return user_mail;
	}

	public String getNickname() {
		return nickname;
	}

	/** The remark when there is one, else the nickname. */
	public String getNickNameWithRemark() {
		return friendRemark != null && !friendRemark.trim().isEmpty() ? friendRemark : nickname;
	}

	public boolean isMan() {
		return "1".equals(user_sex);
	}

	public String getRegister_time() {
		return register_time;
	}

	public String getLatest_login_time() {
		return latest_login_time;
	}

	public String getWhatsUp() {
		return whatsUp;
	}

	public String getUserDesc() {
		return userDesc;
	}

	public String getUserAvatarFileName() {
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName) {
		this.userAvatarFileName = userAvatarFileName;
	}

	public String getMaxFriend() {
		return maxFriend;
	}

	public String getToken() {
		return token;
	}

	public String getMustVersionDesc4A() {
		return mustVersionDesc4A;
	}

	public String getFriendRemark() {
		return friendRemark;
	}

	public void setFriendRemark(String friendRemark) {
		this.friendRemark = friendRemark;
	}

	public String getFriendMobileNum() {
		return friendMobileNum;
	}

	public void setFriendMobileNum(String friendMobileNum) {
		this.friendMobileNum = friendMobileNum;
	}

	public String getFriendMoreDesc() {
		return friendMoreDesc;
	}

	public void setFriendMoreDesc(String friendMoreDesc) {
		this.friendMoreDesc = friendMoreDesc;
	}

	public String getEx10() {
		return ex10;
	}

	public int getLiveStatus() {
		return liveStatus;
	}

	/** Sets the status and tells the live-status observers. */
	public void setLiveStatus(int liveStatus) {
		this.liveStatus = liveStatus;
		for (Observer o : liveStatusChangeObs)
			o.update(null, this);
	}

	public boolean isOnline() {
		return liveStatus == 1;
	}

	public void online() {
		setLiveStatus(1);
	}

	public void offline() {
		setLiveStatus(0);
	}

	/** Sets the time the friend last read this user's messages and tells the last-read observers. */
	public void setLastRead(long lastRead) {
		this.lastRead = lastRead;
		for (Observer o : lastReadChangeObs)
			o.update(null, this);
	}
}
