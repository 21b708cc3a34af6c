/*
 * Sets up the title bar of the home screen. The right button opens a float menu with three
 * actions: find a friend, create a group or scan a QR code. The left back button becomes a one-tap
 * "all read" button. It is shown only when the server setting read_state is 1, and after the user
 * confirms it clears the alarm and BBS unread counts and the friend-request unread count. The two
 * view models come from the host activity's ViewModelProvider, so they are shared with other users
 * of that provider.
 */
package com.renvovan.rainbowchat.logic.main.mainimpl;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.widget.TextViewCompat;
import androidx.lifecycle.ViewModelProvider;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.normerex.LanUtil;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.impl.AlarmsViewModel;
import com.renvovan.rainbowchat.logic.contact.viewmodel.FriendsReqViewModel;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rainbowchat.logic.search.SearchMainActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupMemberActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.util.ArrayList;
import java.util.List;

/**
 * 「主页」中顶部标题及按钮的初始化逻辑封装.
 *
 */
public class AlarmsFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	private static final String TAG = "AlarmsFragmentTitleWrapper";
	/** 用于“主页”界面的标题顶部添加按钮的菜单项ID - 添加好友 */
	private final int FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON = 1;
	/** 用于“主页”界面的标题顶部添加按钮的菜单项ID - 创建群 */
	private final int FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON = 2;
	/** 用于“主页”界面的标题顶部添加按钮的菜单项ID - 二维码扫描 */
	private final int FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON = 3;
	/** 用于“主页”界面的标题顶部添加按钮的点击弹出菜单对象 */
	private FloatMenu floatMenu_forAddButton = null;
	private Button btnAdd;
	private Button btnSearch;
	private Button btnAllRead;
	/**
	 * Both view models come from the activity-scoped provider in the constructor, so doAllRead
	 * clears the same instances the activity's lists observe.
	 */
	private AlarmsViewModel viewModel4Alarms = null;
	private FriendsReqViewModel viewModel4FriendReq = null;

	public AlarmsFragmentTitleWrapper(ActivityRoot context)
	{
		super(context);
		viewModel4Alarms = new ViewModelProvider(context).get(AlarmsViewModel.class);
		viewModel4FriendReq = new ViewModelProvider(context).get(FriendsReqViewModel.class);
	}
	
	/**
	 * resetTitle must run first. It hides all three shared buttons, after which only the right
	 * general button and the left back button are set up again; the left general button stays
	 * hidden.
	 */
	public void loadTitle()
	{
		// 首先重置界面标题和按钮
		resetTitle();

		initAddButton();
		initAllReadButton();
	}

	/**
	 * 个性化标题栏左边标题
	 *
	 * @param color
	 */
	public void setLeftTitleColor(int color){
		// btnAllRead is set only by initAllReadButton, so loadTitle must have run before this is
		// called. The icon tint is applied only on API 23 and above.
		btnAllRead.setTextColor(color);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			TextViewCompat.setCompoundDrawableTintList(btnAllRead,ColorStateList.valueOf(color));
		}
	}

	/**
	 * 标题栏左侧搜索按钮初始化
	 */
	private void initSearchButton() {
		btnSearch = getTitleBar().getLeftGeneralButton(R.drawable.common_title_btn_search);
		btnSearch.setOnClickListener(v->{
			Intent intent = new Intent(parentActivity, SearchMainActivity.class);
			parentActivity.startActivity(intent);
		});
	}

	/**
	 * 标题栏右侧添加按钮初始化
	 */
	private void initAddButton() {
		// 初始化按钮点击时弹出菜单
		if(floatMenu_forAddButton == null)
			initFLoatMenu_forAddButton();

		btnAdd = getTitleBar().getRightGeneralButton(R.mipmap.icon_more);
		btnAdd.getLayoutParams().width = LanUtil.dip2px(parentActivity,30);
		btnAdd.setOnClickListener(v->{
			floatMenu_forAddButton.show();
		});
		// 设置弹出菜单的按钮作用对象
		floatMenu_forAddButton.setTargetView(btnAdd);
	}

	/**
	 * 标题栏左侧一键已读按钮初始化
	 *
	 */
	private void initAllReadButton(){
		btnAllRead = getTitleBar().getLeftBackButton();
		// The button is visible only when read_state is exactly 1; any other value hides it with
		// GONE.
		btnAllRead.setVisibility(MyApplication.serviceSetting.getRead_state()==1?View.VISIBLE:View.GONE);
		btnAllRead.setText(parentActivity.getString(R.string.main_alarms_clear_all_unread));
		btnAllRead.setBackgroundResource(R.drawable.main_alarms_allread_btn);

		// The cast assumes the title bar holds this button in a LinearLayout; any other parent
		// would make it throw ClassCastException.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btnAllRead.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		lp.height = WidgetUtils.dip2px(parentActivity,26);
		lp.leftMargin = WidgetUtils.dip2px(parentActivity,12);
		btnAllRead.setTextSize(12f);
		btnAllRead.setTypeface(null, Typeface.NORMAL);
		// The padding is 10dp on the left and right and 0dp on the top and bottom, each converted
		// to pixels.
		btnAllRead.setPadding(
				WidgetUtils.dip2px(parentActivity,10),
				WidgetUtils.dip2px(parentActivity,0),
				WidgetUtils.dip2px(parentActivity,10),
				WidgetUtils.dip2px(parentActivity,0)
		);
		WidgetUtils.setDrawLeft(parentActivity, R.drawable.main_alarms_head_allread_btn_ico2_2, btnAllRead);
		btnAllRead.setCompoundDrawablePadding(WidgetUtils.dip2px(parentActivity,4));

		// Nothing is cleared until the user confirms; cancel only closes the dialog.
		btnAllRead.setOnClickListener(view -> {
			new AlertDialog.Builder(parentActivity)
					.setTitle(R.string.general_are_u_sure)
					.setMessage(parentActivity.getString(R.string.allReadMessage))
					.setPositiveButton(R.string.general_ok, (dialog, which) -> doAllRead())
					.setNegativeButton(R.string.general_cancel, null).show();
		});
	}

	/**
	 * 初始化标题栏的顶部添加按钮点击时的弹出菜单.
	 *
	 *
	 */
	private void initFLoatMenu_forAddButton()
	{
		// The click listener finds a row's item by its position in this list, so the menu rows
		// appear in the order they are added here.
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
				// The action is chosen by the item's action id, not its position, so reordering
				// the list keeps each row's action.
				switch(menuItem.getItemActionId()){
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
					case FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON:{
						QRCodeScanActivity.gotoQrCodeScan(parentActivity);
						break;
					}
				}
			}
		});
	}

	/**
	 * 首页时 一键已读
	 *
	 */
	private void doAllRead(){
		// Each clear is skipped if its view model is null. After the friend-request unread count
		// is cleared, the current time is saved as the latest read friend-request timestamp.
		if(viewModel4Alarms!=null)
			viewModel4Alarms.clearAllAlarmsAndBBSUnread();

		if(viewModel4FriendReq!=null) {
			viewModel4FriendReq.clearUnreadCountData();
			PreferencesToolkits.setHasReadLatestFriendReqTimestamp(MyApplication.getInstance2(),System.currentTimeMillis());
		}
	}
}
