package com.renvovan.rainbowchat.logic.chat_root.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.renvovan.rainbowchat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emoji of the face board. A message carries each emoji as its placeholder text (its desc,
 * e.g. "[smile]"); shown, the placeholder is replaced by a picture of the emoji.
 */
public class EmojiUtil {
	private static final Map<String, String> EMOJIS = new LinkedHashMap<>();
	private static final Pattern DESC = Pattern.compile("\\[[^\\[\\]\\s]{1,16}\\]");

	static {
		String[][] table = {
				{"[smile]", "\uD83D\uDE42"}, {"[grin]", "\uD83D\uDE01"}, {"[laugh]", "\uD83D\uDE02"}, {"[wink]", "\uD83D\uDE09"},
				{"[blush]", "\uD83D\uDE0A"}, {"[love]", "\uD83D\uDE0D"}, {"[kiss]", "\uD83D\uDE18"}, {"[tongue]", "\uD83D\uDE1B"},
				{"[cool]", "\uD83D\uDE0E"}, {"[think]", "\uD83E\uDD14"}, {"[shy]", "\uD83D\uDE33"}, {"[sweat]", "\uD83D\uDE05"},
				{"[sad]", "\uD83D\uDE1E"}, {"[cry]", "\uD83D\uDE2D"}, {"[angry]", "\uD83D\uDE20"}, {"[surprise]", "\uD83D\uDE2E"},
				{"[sleep]", "\uD83D\uDE34"}, {"[sick]", "\uD83D\uDE37"}, {"[thumbsup]", "\uD83D\uDC4D"}, {"[ok]", "\uD83D\uDC4C"},
				{"[clap]", "\uD83D\uDC4F"}, {"[pray]", "\uD83D\uDE4F"}, {"[heart]", "\u2764\uFE0F"}, {"[rose]", "\uD83C\uDF39"},
				{"[gift]", "\uD83C\uDF81"}, {"[cake]", "\uD83C\uDF82"}, {"[beer]", "\uD83C\uDF7A"}, {"[sun]", "\u2600\uFE0F"},
		};
		for (String[] e : table)
			EMOJIS.put(e[0], e[1]);
	}

	/** The board's emoji, in board order. */
	public static List<FaceEntity> getFaces() {
		List<FaceEntity> faces = new ArrayList<>();
		for (String desc : EMOJIS.keySet())
			faces.add(new FaceEntity(desc));
		return faces;
	}

	/** The character the emoji desc stands for, or null when desc is not an emoji. */
	public static String getEmojiChar(String desc) {
		return EMOJIS.get(desc);
	}

	/** A w x h picture of the emoji desc stands for, or null when desc is not an emoji. */
	public static Drawable getEmojiDrawableByDesc(Context context, String desc, int w, int h) {
		String emoji = EMOJIS.get(desc);
		if (emoji == null)
			return null;
		w = Math.max(1, w);
		h = Math.max(1, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(Math.min(w, h) * 0.85f);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		new Canvas(bitmap).drawText(emoji, w / 2f, h / 2f - (fm.ascent + fm.descent) / 2f, paint);
		BitmapDrawable d = new BitmapDrawable(context.getResources(), bitmap);
		d.setBounds(0, 0, w, h);
		return d;
	}

	/** The text with each emoji desc in it shown as a w x h emoji picture (verticalAlignment as in ImageSpan). */
	public static SpannableString replaceEmoticons(Context context, String text, int w, int h, int verticalAlignment) {
		SpannableString s = new SpannableString(text == null ? "" : text);
		Matcher m = DESC.matcher(s);
		while (m.find()) {
			Drawable d = getEmojiDrawableByDesc(context, m.group(), w, h);
			if (d != null)
				s.setSpan(new ImageSpan(d, verticalAlignment), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return s;
	}
}
