package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The content of a revoke message (91), as JSON. fpForMessage: the revoked message's fingerprint
 * (protocol fingerprint in friend chat, parent fingerprint in group chat); uid/nickName: who
 * revoked; beUid/beNickName: the author of the revoked message, null when it is the revoker.
 */
public class RevokedMeta {
	private String fpForMessage;
	private String uid;
	private String nickName;
	private String beUid;
	private String beNickName;

	public RevokedMeta(String fpForMessage, String uid, String nickName, String beUid, String beNickName) {
		this.fpForMessage = fpForMessage;
		this.uid = uid;
		this.nickName = nickName;
		this.beUid = beUid;
		this.beNickName = beNickName;
	}

	/** Null when json is not a RevokedMeta. */
	public static RevokedMeta fromJSON(String json) {
		try {
			return new Gson().fromJson(json, RevokedMeta.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public String getFpForMessage() {
		return fpForMessage;
	}

	public String getUid() {
		return uid;
	}

	public String getNickName() {
		return nickName;
	}

	public String getBeUid() {
		return beUid;
	}

	public String getBeNickName() {
		return beNickName;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
