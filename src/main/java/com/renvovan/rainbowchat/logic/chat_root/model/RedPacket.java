package com.renvovan.rainbowchat.logic.chat_root.model;

/**
 * The content of a red-packet message (9) and of a red-packet notice (95), as the server sends it.
 * src_user and dest_user are nicknames.
 */
public class RedPacket {
	private String reb_packet_id;
	private String notes;
	/** 1: nothing left to open. */
	private int status;
	/** 0 friend chat, 2 group chat. */
	private int chat_type;
	private String src_user;
	private String dest_user;

	public String getReb_packet_id() {
		return reb_packet_id;
	}

	public String getNotes() {
		return notes;
	}

	public int getStatus() {
		return status;
	}

	public int getChat_type() {
		return chat_type;
	}

	public String getSrc_user() {
		return src_user;
	}

	public void setSrc_user(String src_user) {
		this.src_user = src_user;
	}

	public String getDest_user() {
		return dest_user;
	}

	public void setDest_user(String dest_user) {
		this.dest_user = dest_user;
	}
}
