/*
 * Builds the entries of the friend chat's "+" panel, each pairing an action id with a label and an
 * icon. The action an entry runs comes from createChatFunctionsAction, given that entry's id; the
 * class is abstract, and that method's body is not here. The order of the add calls is the order
 * of the entries. Some entries depend on flags: the call entries on Const, and the file and
 * red-packet entries on MyApplication.serviceSetting, read each time the list is built.
 */
package com.renvovan.rainbowchat.logic.chat_friend.impl;

import android.app.Activity;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.impl.AbstractMoreUIWrapper;
import com.selsatec.android.widget.SimpleGridView;

import java.util.ArrayList;

/**
 * The friend chat's "+" panel. Files and red packets show only when the server's settings turn
 * them on, calls only when the app has the real-time service.
 */
public abstract class MoreUIWrapperX extends AbstractMoreUIWrapper {
	/**
	 * Ids handed to createChatFunctionsAction to tell the entries apart. The id alone picks the
	 * action, so each id must stay distinct.
	 */
	public static final int MORE_ACTION_ID_IMAGE = 1;
	public static final int MORE_ACTION_ID_PHOTO = 2;
	public static final int MORE_ACTION_ID_VOICE_CALL = 3;
	public static final int MORE_ACTION_ID_VIDEO_CALL = 4;
	public static final int MORE_ACTION_ID_GIFT = 5;
	public static final int MORE_ACTION_ID_FILE = 6;
	public static final int MORE_ACTION_ID_SHORTVIDEO = 7;
	public static final int MORE_ACTION_ID_CONTACT = 8;
	public static final int MORE_ACTION_ID_LOCATION = 9;
	public static final int MORE_ACTION_ID_REDPACKET = 11;

	public MoreUIWrapperX(Activity parentActivity, FrameLayout container) {
		super(parentActivity, container);
	}

	@Override
	protected ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData() {
		// A new list on each call, so the entries follow the flags as they stand at that moment.
		ArrayList<SimpleGridView.DefaultElementDTO> functions = new ArrayList<>();
		add(functions, MORE_ACTION_ID_IMAGE, R.string.general_image_desc, R.drawable.chat_plus_func_image_selector);
		add(functions, MORE_ACTION_ID_PHOTO, R.string.user_info_take_photo, R.drawable.chat_plus_func_photo_selector);
		// When the Const flag is set, both call entries are dropped together, and the gift entry
		// and everything after it move up two slots.
		if (!Const.NO_REAL_TIME_VOICE$VEDIO_SERVICE) {
			add(functions, MORE_ACTION_ID_VOICE_CALL, R.string.chat_more_voice_call, android.R.drawable.ic_menu_call);
			add(functions, MORE_ACTION_ID_VIDEO_CALL, R.string.chat_more_video_call, android.R.drawable.presence_video_online);
		}
		add(functions, MORE_ACTION_ID_GIFT, R.string.chat_more_gift, android.R.drawable.btn_star_big_on);
		// Only the value 1 shows the file entry; any other value hides it. The same rule applies
		// to the red-packet state below.
		if (MyApplication.serviceSetting.getBig_file_state() == 1)
			add(functions, MORE_ACTION_ID_FILE, R.string.general_bigfile_desc, R.drawable.chat_plus_func_file_selector);
		add(functions, MORE_ACTION_ID_SHORTVIDEO, R.string.general_shortvideo_desc, R.drawable.chat_plus_func_shortvideo_selector);
		add(functions, MORE_ACTION_ID_CONTACT, R.string.general_contact_desc, android.R.drawable.sym_contact_card);
		add(functions, MORE_ACTION_ID_LOCATION, R.string.general_location_desc, android.R.drawable.ic_menu_mylocation);
		if (MyApplication.serviceSetting.getRed_packet_state() == 1)
			add(functions, MORE_ACTION_ID_REDPACKET, R.string.packet, R.drawable.btn_packet);
		return functions;
	}

	/**
	 * Resolves the label and the icon against parentActivity when the list is built. Icons mix the
	 * app's selectors with platform drawables, both loaded through ContextCompat.getDrawable by
	 * resource id.
	 */
	private void add(ArrayList<SimpleGridView.DefaultElementDTO> functions, int actionId, int textRes, int iconRes) {
		functions.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, actionId)
				, parentActivity.getString(textRes), ContextCompat.getDrawable(parentActivity, iconRes)));
	}
}
