package com.renvovan.rainbowchat.logic.chat_friend.gift.model;

/** A gift that can be given, as the server lists it; the field names are the wire names. */
public class Gift {
	private String ident;
	private String name;
	private int price;
	/** The name of the gift's drawable. */
	private String res_drawable_id;
	/** What the asking side says when asking for it. */
	private String res_dialogue;

	public String getIdent() {
		return ident;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return price;
	}

	public String getRes_drawable_id() {
		return res_drawable_id;
	}

	public String getRes_dialogue() {
		return res_dialogue;
	}
}
