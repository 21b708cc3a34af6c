package com.renvovan.rainbowchat.logic.chat_root.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.Serializable;

/** The content of a contact-card message (7), as JSON. */
public class ContactMeta implements Serializable {
	private String uid;
	private String nickName;
	private String mail;

	public ContactMeta(String uid, String nickName, String mail) {
		this.uid = uid;
		this.nickName = nickName;
		this.mail = mail;
	}

	/** Null when json is not a ContactMeta. */
	public static ContactMeta fromJSON(String json) {
		try {
			return new Gson().fromJson(json, ContactMeta.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public String getUid() {
		return uid;
	}

	public String getNickName() {
		return nickName;
	}
}
