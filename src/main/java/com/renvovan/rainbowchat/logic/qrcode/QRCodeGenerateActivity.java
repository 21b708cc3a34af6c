/*
 * Draws a 240dp QR code. With no gid in the intent, it shows the local user's add-user code beside
 * their avatar, nickname and mail. With a gid, it shows that group's join code, which carries the
 * local user's uid as the sharer, beside the group's avatar and name. The activity finishes at
 * once when lu() returns null.
 */
package com.renvovan.rainbowchat.logic.qrcode;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.king.zxing.util.CodeUtils;
import com.normerex.network.bean.GroupEntity;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.qrcode.utils.QRCodeScheme;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;

/**
 * A QR code to scan: the local user's add-user code, or with a gid that group's join code shared by
 * the local user.
 */
public class QRCodeGenerateActivity extends ActivityRoot {
	private String gid;

	@Override
	protected void initDataFromIntent() {
		// Takes the first parsed value as the gid; null selects the user's own code.
		gid = IntentFactory.parseQRCodeGenerateIntent(getIntent()).get(0);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		RosterElementEntity me = lu();
		if (me == null) {
			// Both codes need the local user's uid, so without a user there is nothing to draw;
			// returning here skips setContentView.
			finish();
			return;
		}
		customeTitleBarResId = R.id.qrcode_generate_activity_titleBar;
		setContentView(R.layout.qrcode_generate_activity);

		ImageView viewAvatar = findViewById(R.id.qrcode_generate_activity_avatarView);
		TextView viewName = findViewById(R.id.qrcode_generate_activity_nameView);
		TextView viewId = findViewById(R.id.qrcode_generate_activity_idView);
		TextView viewHint = findViewById(R.id.qrcode_generate_activity_hintView);
		String content;
		if (gid == null) {
			setTitle(R.string.qrcode_generate_activity_title_my);
			viewName.setText(me.getNickname());
			viewId.setText(getString(R.string.qrcode_generate_activity_user_id) + me.getUser_mail());
			viewHint.setText(R.string.qrcode_generate_activity_hint_my);
			ImageCacheLoader.loadAvatarImgWithGlide(this, me.getUser_uid(), me.getUserAvatarFileName(), viewAvatar
					, 7, R.drawable.default_avatar_yuan_60_3x, false, false);
			content = QRCodeScheme.constructAddUserCodeStr(me.getUser_uid());
		} else {
			GroupEntity group = imc().getGroupsProvider().getGroupInfoByGid(gid);
			setTitle(R.string.qrcode_generate_activity_title_group);
			// Falls back to the gid itself when the group isn't in the local cache.
			viewName.setText(group != null ? group.getG_name() : gid);
			viewHint.setText(R.string.qrcode_generate_activity_hint_group);
			ImageCacheLoader.loadGroupImgWithGlide(Glide.with(this), gid, viewAvatar, 7, false, -1);
			// Unlike the user code, this content holds two ids: the gid and the uid of the user
			// sharing it.
			content = QRCodeScheme.constructJoinGroupCodeStr(gid, me.getUser_uid());
		}
		((ImageView) findViewById(R.id.qrcode_generate_activity_qrcodeView))
				.setImageBitmap(CodeUtils.createQRCode(content, WidgetUtils.dip2px(this, 240)));
	}
}
