/*
 * Logout request data with user id, device info and OS type strings, each set on its own and null
 * until set.
 */
package com.selsatec.framework.dto;

public class LogoutInfo {
	private String uid;
	private String deviceInfo;
	private String osType;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}
}
