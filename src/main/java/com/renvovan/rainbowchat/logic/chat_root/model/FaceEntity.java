package com.renvovan.rainbowchat.logic.chat_root.model;

/** An emoji of the face board; desc is the placeholder text that stands for it in a message, e.g. "[smile]". */
public class FaceEntity {
	private final String desc;

	public FaceEntity(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}
}
