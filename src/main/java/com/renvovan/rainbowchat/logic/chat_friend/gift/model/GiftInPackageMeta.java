package com.renvovan.rainbowchat.logic.chat_friend.gift.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** The gifts a user has received, with how many of each; empty until loaded. */
public class GiftInPackageMeta {
	private final String ownerUid;
	private final Map<String, Integer> counts = new LinkedHashMap<>();
	private boolean hasLoaded = false;

	public GiftInPackageMeta(String ownerUid) {
		this.ownerUid = ownerUid;
	}

	public String getOwnerUid() {
		return ownerUid;
	}

	public boolean isHasLoaded() {
		return hasLoaded;
	}

	public void setCounts(Map<String, Integer> counts) {
		this.counts.clear();
		this.counts.putAll(counts);
		this.hasLoaded = true;
	}

	public int getCount(String ident) {
		Integer n = counts.get(ident);
		return n != null ? n : 0;
	}

	/** Counts one more of the gift (nothing for null). */
	public void receivedNewGift(Gift gift) {
		if (gift != null)
			counts.put(gift.getIdent(), getCount(gift.getIdent()) + 1);
	}
}
