/*
 * Sets up the title bar of the group list screen. The right button is given a create-group icon,
 * and a tap on it starts group creation through GroupsFragment.
 */
package com.renvovan.rainbowchat.logic.main.mainimpl;

import android.widget.Button;

import com.selsatec.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.sns_group.GroupsFragment;

/**
 * 「群列表」中顶部标题及按钮的初始化逻辑封装.
 *
 */
public class GroupsFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	private Button btnCreateGoup = null;
	
	private GroupsFragment fragment = null;
	
	public GroupsFragmentTitleWrapper(ActivityRoot context,GroupsFragment fragment)
	{
		super(context);
		
		this.fragment = fragment;
	}
	
	public void loadTitle()
	{
		// 首先重置界面标题和按钮
		resetTitle();
		

		// 群组列表界面的标题栏右侧的“创建群”按钮被点击后
		btnCreateGoup = this.getTitleBar().getRightGeneralButton(R.drawable.groupchat_groups_list_creategroup_btn);
		btnCreateGoup.setOnClickListener(v -> {
			// fragment.getActivity() is read when the button is tapped, not when the title is
			// loaded, and null is passed as the second argument.
			GroupsFragment.gotoCreateGroup(fragment.getActivity(),null);
		});

	}
}
