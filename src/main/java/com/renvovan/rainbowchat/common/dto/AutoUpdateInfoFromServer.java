package com.renvovan.rainbowchat.common.dto;

/** The login's update_info: whether a newer APK is to be installed, and where it is. */
public class AutoUpdateInfoFromServer {
	private boolean needUpdate;
	private String latestClientAPKURL;
	private String latestClientAPKVercionCode;
	private long latestClientAPKFileSize;

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public String getLatestClientAPKURL() {
		return latestClientAPKURL;
	}

	public String getLatestClientAPKVercionCode() {
		return latestClientAPKVercionCode;
	}

	public long getLatestClientAPKFileSize() {
		return latestClientAPKFileSize;
	}
}
