package com.renvovan.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.normerex.network.bean.GroupEntity;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.selsatec.android.widget.WidgetUtils;

import java.io.File;
import java.util.Observer;

/**
 * Changes a group's avatar: a click on the avatar row (user_info_avatarRL) in parentLayout offers
 * to take or pick a picture, which is uploaded at once as the group's avatar. Then the cached
 * group's avatar is marked as changed and onAvatarChanged is told (with the new Bitmap).
 */
public class GroupAvatarChangeWrapper extends AvatarWrapper {
	private final String gid;
	private final Observer onAvatarChanged;

	public GroupAvatarChangeWrapper(Activity activity, String gid, View parentLayout, Observer onAvatarChanged) {
		super(activity, parentLayout.findViewById(R.id.user_info_avatarRL), null);
		this.gid = gid;
		this.onAvatarChanged = onAvatarChanged;
	}

	/** "gid.jpg", the name the group avatar is downloaded by. */
	@Override
	protected String uploadFileName(String id, File jpeg) {
		return id + ".jpg";
	}

	@Override
	protected void onAvatarChosen(Bitmap avatar) {
		upload(Const.GROUP_AVATAR_UPLOAD_CONTROLLER_URL_ROOT, gid, avatar, (o, uploaded) -> {
			GroupsProvider provider = MyApplication.getInstance2().getIMClientManager().getGroupsProvider();
			GroupEntity cached = provider.getGroupInfoByGid(gid);
			if (cached != null)
				provider.refreshGroupImageUpdateTimestamp(cached);
			WidgetUtils.showToast(activity, R.string.avatar_wrapper_group_avatar_changed, WidgetUtils.ToastType.OK);
			if (onAvatarChanged != null)
				onAvatarChanged.update(null, uploaded);
		});
	}
}
