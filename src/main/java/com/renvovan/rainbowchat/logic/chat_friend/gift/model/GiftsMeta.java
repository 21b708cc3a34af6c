package com.renvovan.rainbowchat.logic.chat_friend.gift.model;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/** The gifts that exist, in the server's order; empty until loaded. */
public class GiftsMeta {
	private final List<Gift> gifts = new ArrayList<>();
	private boolean hasLoaded = false;

	public boolean isHasLoaded() {
		return hasLoaded;
	}

	public void setGifts(List<Gift> gifts) {
		this.gifts.clear();
		this.gifts.addAll(gifts);
		this.hasLoaded = true;
	}

	public List<Gift> getGifts() {
		return gifts;
	}

	/** The gift with that ident, or null. */
	public Gift getGift(String ident) {
		for (Gift g : gifts) {
			if (g.getIdent() != null && g.getIdent().equals(ident))
				return g;
		}
		return null;
	}

	/** Shows the drawable of that name, the app's or else the platform's, or a star when neither has it. */
	public static void showGiftDrawable(Context context, ImageView view, String resDrawableId) {
		int id = 0;
		if (resDrawableId != null && !resDrawableId.isEmpty()) {
			id = context.getResources().getIdentifier(resDrawableId, "drawable", context.getPackageName());
			if (id == 0)
				id = context.getResources().getIdentifier(resDrawableId, "drawable", "android");
		}
		view.setImageResource(id != 0 ? id : android.R.drawable.star_big_on);
	}
}
