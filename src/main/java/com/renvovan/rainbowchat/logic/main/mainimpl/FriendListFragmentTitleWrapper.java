/*
 * Sets up the title bar of the friend list screen. The right button opens a float menu with three
 * actions: find a friend, create a group or scan a QR code. The left general button is shown with
 * a blank icon and an empty click handler. The menu is built once per wrapper, and each later
 * loadTitle only re-points it at the newly fetched right button.
 */
package com.renvovan.rainbowchat.logic.main.mainimpl;

import android.widget.Button;

import com.selsatec.android.widget.ActivityRoot;
import com.normerex.LanUtil;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.contact.FriendListFragment;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupMemberActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 「好友列表」中顶部标题及按钮的初始化逻辑封装.
 *
 */
public class FriendListFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	/** 用于“主页”界面的标题顶部添加按钮的菜单项ID - 邀请好友 */
	private final int FLOAT_MENU_ID_INVITE_FRIEND = 1;
	/** 用于“主页”界面的标题顶部添加按钮的菜单项ID - 添加用户 */
	private final int FLOAT_MENU_ID_ADD_USER = 2;
	/** 用于“主页”界面的标题顶部添加按钮的菜单项ID - 添加好友 */
	private final int FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON = 1;
	/** 用于“主页”界面的标题顶部添加按钮的菜单项ID - 创建群 */
	private final int FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON = 2;
	/** 用于“主页”界面的标题顶部添加按钮的菜单项ID - 二维码扫描 */
	private final int FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON = 3;
	/** 用于“主页”界面的标题顶部添加按钮的点击弹出菜单对象 */
	private FloatMenu floatMenu_forAddButton = null;
	private Button btnMore = null;
	private Button btnPackage = null;

	private FriendListFragment fragment;

	public FriendListFragmentTitleWrapper(ActivityRoot context,FriendListFragment fragment)
	{
		super(context);
		this.fragment = fragment;
	}
	
	/**
	 * resetTitle runs before any button is set up, so the listeners and visibility left by a
	 * previous screen are cleared first.
	 */
	public void loadTitle()
	{
		// 首先重置界面标题和按钮
		resetTitle();

		// 初始化按钮点击时弹出菜单
		if(floatMenu_forAddButton == null)
			initFloatMenu();

		btnMore = getTitleBar().getRightGeneralButton(R.mipmap.icon_more);
		// The width is set as 30dp converted to pixels for this activity's display density.
		btnMore.getLayoutParams().width = LanUtil.dip2px(parentActivity,30);

		// This button gets the none drawable and a click listener that does nothing, so a tap on
		// it has no effect.
		btnPackage = getTitleBar().getLeftGeneralButton(R.drawable.none);

		btnMore.setOnClickListener(v->{
			floatMenu_forAddButton.show();
		});
		btnPackage.setOnClickListener(v->{
		});
		// 设置弹出菜单的按钮作用对象
		floatMenu_forAddButton.setTargetView(btnMore);
	}

	/**
	 * 初始化标题栏的顶部添加按钮点击时的弹出菜单.
	 *
	 *
	 */
	private void initFloatMenu()
	{
		// Rows appear in the order they are added here, and the click listener looks each item up
		// by its position in this same list.
		final List<MenuItem> menuItems = new ArrayList<>();

		menuItems.add(new MenuItem().setItem(parentActivity.getString(R.string.main_alarms_more_menuitem_add_friend))
				.setItemResId(R.drawable.icon_add_friend)
				.setItemActionId(FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON));

		menuItems.add(new MenuItem().setItem(parentActivity.getString(R.string.main_alarms_more_menuitem_create_group))
				.setItemResId(R.drawable.icon_advanced_team)
				.setItemActionId(FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON));

		menuItems.add(new MenuItem().setItem(parentActivity.getString(R.string.main_alarms_more_menuitem_scan))
				.setItemResId(R.drawable.icon_add_friend)
				.setItemActionId(FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON));

		floatMenu_forAddButton = new FloatMenu(parentActivity, null, 140);
		floatMenu_forAddButton.items(menuItems);
		floatMenu_forAddButton.setOnItemClickListener((view, position) -> {
			// 取出菜单item对应的menuItem对象
			MenuItem menuItem = menuItems.get(position);
			// 提取此自定义menuItem对象中的菜单ID
			if(menuItem != null)
			{
				// The action is chosen by the item's action id, which is 1, 2 or 3 as set on the
				// items above; any other id does nothing.
				switch(menuItem.getItemActionId())
				{
					case FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON:{
						parentActivity.startActivity(IntentFactory.createFindFriendIntent(parentActivity));
						break;
					}
					case FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON:{
						parentActivity.startActivity(IntentFactory.createGroupMemberActivityIntent(
								parentActivity
								, GroupMemberActivity.USED_FOR_CREATE_GROUP // 传0表示是创建模式
								, null // 创建时此群信息传null即可
								, true // true表示本次调用只是要求选择群成员（用于创建）
								, null // 标题栏点击时无引导用户
						));
						break;
					}

					// The scan result comes back through AbstractMainActivity.onActivityResult
					// when the host activity extends it.
					case FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON:{
						QRCodeScanActivity.gotoQrCodeScan(parentActivity);
						break;
					}

				}
			}
		});
	}
}
