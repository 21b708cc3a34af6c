package com.renvovan.rainbowchat.logic.chat_group.impl;

import android.app.Activity;
import android.widget.FrameLayout;

import com.selsatec.android.widget.SimpleGridView;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.impl.AbstractMoreUIWrapper;

import java.util.ArrayList;

/**
 * 群聊界面中“+”号按钮点击后的功能面板UI及逻辑的包装封装。<br>
 * 其中部分功能（文件、红包）是否显示由服务端的配置决定。
 */
public abstract class GroupChattingMoreUIWrapperX extends AbstractMoreUIWrapper {

	/** 更多功能中的“图片”的功能按钮ID */
	public static final int MORE_ACTION_ID_IMAGE = 1;
	/** 更多功能中的“照片”的功能按钮ID */
	public static final int MORE_ACTION_ID_PHOTO = 2;
	/** 更多功能中的“文件”的功能按钮ID */
	public static final int MORE_ACTION_ID_FILE = 3;
	/** 更多功能中的“拍摄”的功能按钮ID */	
	public static final int MORE_ACTION_ID_SHORTVIDEO = 4;
	/** 更多功能中的“联系人” */
	public static final int MORE_ACTION_ID_CONTACT = 5;
	/** 更多功能中的“位置” */
	public static final int MORE_ACTION_ID_LOCATION = 6;
	/** 更多功能中的“语音/视频聊天”功能按钮ID */
	public static final int MORE_ACTION_ID_CALL = 10;
	/** 更多功能中的“发红包”功能按钮ID */
	public static final int MORE_ACTION_ID_REDPACKET = 11;

	public GroupChattingMoreUIWrapperX(Activity _parentActivity, FrameLayout default_more_bar){
		super(_parentActivity, default_more_bar);
	}
	
	@Override
	protected ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData() {
		ArrayList<SimpleGridView.DefaultElementDTO> moreFunctions = new ArrayList<SimpleGridView.DefaultElementDTO>();
		// Entries are appended in display order. The action ID passed in is what identifies the
		// tapped button later, so it must match the MORE_ACTION_ID_* constant for that entry.
		moreFunctions.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, GroupChattingMoreUIWrapperX.MORE_ACTION_ID_IMAGE)
				, parentActivity.getString(R.string.general_image_desc)
				, parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_image_selector)));
		moreFunctions.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, GroupChattingMoreUIWrapperX.MORE_ACTION_ID_PHOTO)
				, parentActivity.getString(R.string.user_info_take_photo)
				, parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_photo_selector)));

		// The file entry appears only when the server setting equals exactly 1. Any other value
		// hides it, and the entries after it shift up one cell.
		if (MyApplication.serviceSetting.getBig_file_state() == 1){
			moreFunctions.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, GroupChattingMoreUIWrapperX.MORE_ACTION_ID_FILE)
					, parentActivity.getString(R.string.general_bigfile_desc)
					, parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_file_selector)));
		}
		moreFunctions.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, GroupChattingMoreUIWrapperX.MORE_ACTION_ID_SHORTVIDEO)
				, parentActivity.getString(R.string.general_shortvideo_desc)
				, parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_shortvideo_selector)));
		moreFunctions.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, GroupChattingMoreUIWrapperX.MORE_ACTION_ID_CONTACT)
				, parentActivity.getString(R.string.general_contact_desc)
				, parentActivity.getResources().getDrawable(android.R.drawable.sym_contact_card)));
		moreFunctions.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, GroupChattingMoreUIWrapperX.MORE_ACTION_ID_LOCATION)
				, parentActivity.getString(R.string.general_location_desc)
				, parentActivity.getResources().getDrawable(android.R.drawable.ic_menu_mylocation)));

		// The red packet entry follows the same rule as the file entry: it is shown only when the
		// server setting is 1.
		if (MyApplication.serviceSetting.getRed_packet_state() == 1){ moreFunctions.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, GroupChattingMoreUIWrapperX.MORE_ACTION_ID_REDPACKET)
				, parentActivity.getString(R.string.packet)
				, parentActivity.getResources().getDrawable(R.drawable.btn_packet)));
		}

		return moreFunctions;
	}

	/**
	 * 是否用于“论坛”（世界聊天）界面，本方法默认返回false。
	 * 
	 * @return 默认返回false。
	 */
	protected boolean isForBBS(){
		return false;
	}
}
