/*
 * Login request data as five strings: name, password, client version, device info and OS type.
 * Each is set on its own and starts as null, and only name and password have getters.
 */
package com.selsatec.framework.dto;

public class LoginInfo2 {
	private String loginName;
	private String loginPsw;
	private String clientVersion;
	private String deviceInfo;
	private String osType;

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginPsw() {
		return loginPsw;
	}

	public void setLoginPsw(String loginPsw) {
		this.loginPsw = loginPsw;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}
}
