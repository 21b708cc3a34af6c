/*
 * A read-only group rename notice with no setters or constructor; toString renders its three
 * fields as JSON through a new Gson.
 */
package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;

/** A group's new name (typeu 51). */
public class CMDBody4GroupNameChangedNotification {
	private String gid;
	private String nnewGroupName;
	private String notificationContent;

	public String getGid() {
		return gid;
	}

	public String getNnewGroupName() {
		return nnewGroupName;
	}

	public String getNotificationContent() {
		return notificationContent;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
