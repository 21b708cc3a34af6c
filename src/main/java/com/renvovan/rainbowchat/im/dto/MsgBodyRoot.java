package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The JSON body of an IM chat message. cy: chat type (0 friend, 1 temp, 2 group); f: sender uid;
 * t: receiver uid or gid; m: content; ty: content type (see network.im.MsgType).
 */
public class MsgBodyRoot {
	protected int cy;
	protected String f;
	protected String t;
	protected String m;
	protected int ty;

	/** Null when json is not a message body. */
	public static MsgBodyRoot parseFromSender(String json) {
		try {
			return new Gson().fromJson(json, MsgBodyRoot.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public String getF() {
		return f;
	}

	public String getT() {
		return t;
	}

	public String getM() {
		return m;
	}

	public int getTy() {
		return ty;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
