/*
 * Runs one member-list screen in four modes, chosen by the integer parsed from the launching
 * Intent: creating a group chat from local friends, viewing members or (as owner) removing them,
 * inviting friends who are not yet members, and picking a new owner. initViews relies on the
 * fields filled by initDataFromIntent to pick the row layout, title and selection behaviour.
 * queryData fetches rows (the local roster for creation, the server member list otherwise), and
 * refreshToView turns them into staticListData, the same list object the adapter reads. Row taps
 * flip the selected flag on the member entities themselves. The OK handler reads those flags and
 * starts SubmitCreateGroupAsyncTask or OperationsAsyncTask, which on success update the cached
 * GroupEntity, add a local system message, set the caller's result and finish.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.normerex.network.ErrorCode;
import com.normerex.network.bean.GroupEntity;
import com.normerex.network.bean.GroupMemberEntity;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * 本界面同时用于4个业务：
 * <ol>
 * <li>创建群聊</li>
 * <li>查看和管理群组成员</li>
 * <li>群邀请（即邀请好友进群）</li>
 * <li>群转让（即群主转让给群成员）</li>
 * </ol>
 * 相关信息请见：{@link IntentFactory#parseGroupMemberActivityIntent(Intent)}
 */
public class GroupMemberActivity extends DataLoadableActivity {
	private static final String TAG = GroupMemberActivity.class.getSimpleName();

	/** 创建群聊用 */
	public static final int USED_FOR_CREATE_GROUP = 0;
	/** 查看群组成员或成员管理用 */
	public static final int USED_FOR_VIEW_OR_MANAGER_MEMBERS = 1;
	/** 群邀请用 */
	public static final int USED_FOR_INVITE_MEMBERS = 2;
	/** 群转让用 */
	public static final int USED_FOR_TRANSFER = 3;

	// - 静态页面组件引用
	/** 列表为空时显示的容器 */
	private ViewGroup addGroupLL = null;
	/** 界面上的OK按钮 */
	private TextView btnOK = null;
	/** 群成员列表视图 */
	private ListView groupListView;
	/** 群组列表Adapter对象 */
	private GroupMemberListAdapter groupListAdapter;
	/** 保存群列表数据的数据源 */
	private ArrayList<GroupMemberEntity> staticListData = null;

	// - 从Intent中得到的初始启动参数信息
	/** 本界面预设的使用方式（本Activity会根据usedForForInit的不同来产生不同界面表现形式 */
	private int usedForForInit = -1;
	/** 本Activity中要进行“群成员维护”相关的操作目标所涉及的gid */
	private String gidForInit = null;
	/** 用于“群成员维护”的本地用户是否为群主 */
	private boolean isGroupOwnerForInit = false;

	/** 创建群聊时默认被勾选且不可取消勾选的uid */
	private String defaultSelectedUidForInit = null;
	/** 列表中的条目（群成员）是否需要显示checkBox勾选框 */
	private boolean showCheckBox = true;

	/** 列表中的条目（群成员）是否为单选（单选时意味着界面中只允许选择一人） */
	private boolean singleSelection = false;

	/** 从Intent中解析Activity初始化时传进来的必要的数据 */
	@Override
	protected void initDataFromIntent() {
		// The parsed list is positional: index 0 is the mode, 1 the gid, 2 the owner flag and 3
		// the preselected uid. Each cast assumes exactly that order and those types, so a mismatch
		// throws ClassCastException here.
		ArrayList<Object> intentParams = IntentFactory.parseGroupMemberActivityIntent(getIntent());
		usedForForInit = (int) intentParams.get(0);
		gidForInit = (String) intentParams.get(1);
		isGroupOwnerForInit = (boolean) intentParams.get(2);
		defaultSelectedUidForInit = (String) intentParams.get(3);

		Log.w(TAG, "【群成员查看】Intent传进来的参数：usedForForInit=" + usedForForInit + ", gidForInit=" + gidForInit + ", isGroupOwnerForInit=" + isGroupOwnerForInit);
	}

	@Override
	protected void onResume() {
		// groupListAdapter is created in initViews, so this relies on initViews having run first.
		// Its overridden notifyDataSetChanged also re-syncs the empty-state container and the OK
		// button's label with the current selection.
		super.onResume();

		// 每次界面被显示时都刷新列表
		this.groupListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		this.customeTitleBarResId = R.id.groupchat_groupmember_list_view_titleBar;
		this.setContentView(R.layout.groupchat_groupmember_list);

		// The title bar's back control simply closes the screen without setting any result.
		findViewById(com.qingliao20240715.app.R.id.title_back).setOnClickListener(v-> finish());

		btnOK = findViewById(com.qingliao20240715.app.R.id.btnOk);
		addGroupLL = findViewById(R.id.groupchat_groupmember_list_view_addGroupLL);
		// The title bar's right-hand button is reused as a select-all / cancel toggle; it is only
		// styled as enabled in the create, owner-manage and invite modes.
		final Button btnSelectAll = findViewById(com.qingliao20240715.app.R.id.titleRight);
		btnSelectAll.setOnClickListener(v -> {
            // The current button text decides the direction: "Select all" checks everyone, and the
            // cancel text unchecks everyone. The local user's own row and a locked (not editable)
            // row are never changed by this.
            boolean selectAll = btnSelectAll.getText().equals(getString(R.string.SelectAll));
            // This walks the adapter's list, which is the same object as staticListData, so the
            // flags change on the shared entities. In create mode the preselected friend is marked
            // not editable and so keeps its tick.
            for (GroupMemberEntity item : groupListAdapter.getListData()){
                if(item.isEditable() && !item.getUser_uid().equals(MyApplication.user.getUser_uid())){
                    item.setSelected(selectAll);
                }
            }
			groupListAdapter.notifyDataSetChanged();
            // Flipping the label makes the next tap do the opposite, e.g. "Select all" → everyone
            // ticked → label becomes the cancel text → next tap unticks them.
            btnSelectAll.setText(selectAll?getString(R.string.general_cancel):getString(R.string.SelectAll));
        });


		groupListView = findViewById(R.id.groupchat_groupmember_list_listView);

		// An already loaded list is kept; otherwise an empty list is created so the adapter and
		// the later isEmpty check never see null.
		if (staticListData == null)
			staticListData = new ArrayList<>();

		// Only a non-owner viewing members gets the layout without selection styling; the create,
		// owner-manage, invite and transfer modes all use the checkbox row layout.
		groupListAdapter = new GroupMemberListAdapter(this,
				// 普通群成员查看群成员时的样式：
				(usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS && !isGroupOwnerForInit)
						? R.layout.item_groupchat_groupmember_list
						// 其余情况均为带勾选框的样式
						: R.layout.groupchat_groupmember_list_item);

		groupListView.setAdapter(groupListAdapter);

		// 根据使用方式设置标题、OK按钮和勾选方式
		if (usedForForInit == USED_FOR_CREATE_GROUP) {
			((TextView) findViewById(com.qingliao20240715.app.R.id.titleText)).setText(R.string.main_alarms_more_menuitem_create_group);
			// Create mode: OK visible, select-all active, checkboxes shown.
			btnOK.setVisibility(View.VISIBLE);
			setTextButtonEnableForTitle(this, btnSelectAll, true);
			btnSelectAll.setText(R.string.SelectAll);
			showCheckBox = true;
		} else if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
			if (!isGroupOwnerForInit) {
				((TextView) findViewById(com.qingliao20240715.app.R.id.titleText)).setText("群成员");
				// A plain member may only look at the list, so OK is hidden and rows get no
				// checkbox; rows may instead open the member's profile (see getView).
				btnOK.setVisibility(View.GONE);
				showCheckBox = false;
			} else {
				((TextView) findViewById(com.qingliao20240715.app.R.id.titleText)).setText(R.string.teamMember);
				// The owner managing members ticks rows for removal, so the OK button acts as the
				// delete button (see _resetOkButton).
				btnOK.setVisibility(View.VISIBLE);
				showCheckBox = true;
				setTextButtonEnableForTitle(this, btnSelectAll, true);
				btnSelectAll.setText(R.string.SelectAll);
			}
		} else if (usedForForInit == USED_FOR_INVITE_MEMBERS) {
			// Invite mode leaves showCheckBox at its default true and does not touch the OK
			// button's visibility here; refreshToView sets it from whether the list is empty.
			setTextButtonEnableForTitle(this, btnSelectAll, true);
			btnSelectAll.setText(R.string.SelectAll);
			((TextView) findViewById(com.qingliao20240715.app.R.id.titleText)).setText(R.string.btnInvite);
		} else if (usedForForInit == USED_FOR_TRANSFER) {
			((TextView) findViewById(com.qingliao20240715.app.R.id.titleText)).setText(getString(R.string.choiceOwner));
			// Transfer picks exactly one new owner, so a row tap clears all other ticks first; the
			// select-all button is not enabled for this mode.
			singleSelection = true;
		}
	}

	@Override
	protected void initListeners() {
		// One handler serves all four modes. Each branch checks the selection its mode needs
		// before starting a background task, except transfer, whose task itself falls back to a
		// failed result when nothing is selected.
		btnOK.setOnClickListener(v -> {
			if (usedForForInit == USED_FOR_CREATE_GROUP) {
				if (getSelectedItems().size() > 0) {
					// 提交创建群聊的HTTP请求
					new SubmitCreateGroupAsyncTask().execute();
				} else {
					WidgetUtils.showToast(GroupMemberActivity.this, "请选择要加入群聊的好友！", WidgetUtils.ToastType.WARN);
				}
			} else if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
				// Removal sends only the compact [gid, uid, nickname] rows, not the whole
				// entities.
				ArrayList<ArrayList> selectedItemsSimple = getSelectedItemsSimple();
				if (selectedItemsSimple != null && selectedItemsSimple.size() > 0) {
					// 提交（调用者）要删除群成员至服务端的HTTP请求
					new OperationsAsyncTask().execute(USED_FOR_VIEW_OR_MANAGER_MEMBERS, selectedItemsSimple);
				}
			} else if (usedForForInit == USED_FOR_INVITE_MEMBERS) {
				// 提交群邀请的HTTP请求（未勾选任何好友时不提交）
				if (getSelectedCount() > 0)
					new OperationsAsyncTask().execute(USED_FOR_INVITE_MEMBERS, getSelectedItemsSimple());
			} else if (usedForForInit == USED_FOR_TRANSFER) {
				// Transfer passes only the mode; the chosen member is looked up again inside the
				// task via getSingleSelectedUser.
				new OperationsAsyncTask().execute(USED_FOR_TRANSFER);
			}
		});
	}

	/**
	 * Returns the first ticked member in list order, or null if none is ticked. In transfer mode
	 * the single-selection click handling keeps at most one ticked.
	 */
	private GroupMemberEntity getSingleSelectedUser() {
		GroupMemberEntity singleSelectedUser = null;

		// 找出当前已被勾选的（单个）uid
		for (GroupMemberEntity member : groupListAdapter.getListData()) {
			if (member.isSelected()) {
				singleSelectedUser = member;
				break;
			}
		}

		return singleSelectedUser;
	}

	/**
	 * 获取选出的群成员item的精简信息（gid，uid和nickname取出来返回）。
	 *
	 * @return
	 */
	private ArrayList<ArrayList> getSelectedItemsSimple() {
		// Each entry is a three-element list in the fixed order gid, uid, nickname. Returns an
		// empty list, never null, when nothing is ticked.
		ArrayList<ArrayList> data = new ArrayList<ArrayList>();
		for (GroupMemberEntity member : groupListAdapter.getListData()) {
			if (member.isSelected()) {
				ArrayList dataItem = new ArrayList<>();
				dataItem.add(member.getG_id());
				dataItem.add(member.getUser_uid());
				dataItem.add(member.getNickname());
				data.add(dataItem);
			}
		}
		return data;
	}

	/** 返回列表中已被勾选的群成员 */
	private ArrayList<GroupMemberEntity> getSelectedItems() {
		// Returns the ticked entities themselves (the same objects as in the list), in list order;
		// the list is newly built on each call.
		ArrayList<GroupMemberEntity> selectedItems = new ArrayList<>();
		for (GroupMemberEntity member : groupListAdapter.getListData()) {
			if (member.isSelected()) {
				selectedItems.add(member);
			}
		}
		return selectedItems;
	}

	public int getSelectedCount() {
		// Counts ticked rows; used both for the OK label and to block an empty invite.
		int count = 0;
		for (GroupMemberEntity member : groupListAdapter.getListData()) {
			if (member.isSelected()) {
				count++;
			}
		}
		return count;
	}

	/** 本Activity中的群成员Adapter类 */
	private class GroupMemberListAdapter extends AListAdapter2<GroupMemberEntity> {

		/**
		 * itemLayout is the row layout chosen in initViews for the current mode and owner status.
		 */
		public GroupMemberListAdapter(Activity context, int itemLayout) {
			super(context, itemLayout);
		}

		@Override
		protected ArrayList<GroupMemberEntity> createListData() {
			// Hands the adapter the activity's own list reference, so selection flags changed
			// through either side are seen by both.
			return staticListData;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A null convertView means a new row must be inflated; only then are click listeners
			// attached.
			boolean createNewView = false;
			if (convertView == null) {
				// 如果convertView为空，则表示第一次显示该条目，需要创建一个view
				createNewView = true;
			}

			// listData is the adapter's list field; position is the row index in it.
			final GroupMemberEntity e = listData.get(position);

			View rowView = convertView;
			if (createNewView) {
				// 实例化item布局对象
				rowView = layoutInflater.inflate(itemResId, null);
			}

			// Every child view is looked up on each bind, so any row layout used here must contain
			// all these ids.
			ViewGroup contentLL = rowView.findViewById(R.id.groupchat_groupmember_list_item_contentLL);
			TextView nicknameView = rowView.findViewById(R.id.groupchat_groupmember_list_item_nameView);
			TextView idView = rowView.findViewById(R.id.groupchat_groupmember_list_item_idView);
			CheckBox selectedCB = rowView.findViewById(R.id.groupchat_groupmember_list_item_selectCb);
			ImageView imageView = rowView.findViewById(R.id.groupchat_groupmember_list_item_imageView);
			TextView ownerIconView = rowView.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView);
			TextView tvManager = rowView.findViewById(R.id.tvManager);
			TextView tvMe = rowView.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView);

			/**
			 * 勾选框的显示逻辑：<br>
			 * 1）需要显示勾选框时：当前条目为群主本人（群主管理群成员时）不显示勾选框，其余显示；<br>
			 * 2）普通群成员查看群成员时：不显示勾选框。
			 */
			if (showCheckBox) {
				// 当前条目对应的是群主本人时，不要显示选择用的checkBox勾选框
				if (isGroupOwnerCanNotDeleteHimself(e)) {
					// The owner's own row in manage mode hides its checkbox so the owner cannot
					// tick themself for removal.
					selectedCB.setVisibility(View.GONE);
				} else {
					selectedCB.setVisibility(View.VISIBLE);
				}
			} else {
				// 查看群成员用样式（没有勾选框哦）
				selectedCB.setVisibility(View.GONE);
			}

            // The group may be missing from the cache. In that case no row shows the owner flag,
            // and (as under the no_add_friend setting) no row opens the member's profile.
            GroupEntity group = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidForInit);

            // 群主图标
            if(group != null &&  e.getUser_uid().equals(group.getG_owner_user_uid())){
                // The crown is shown by comparing the member uid with the cached group's owner
                // uid, so it follows the local cache, which a successful transfer updates.
                ownerIconView.setVisibility(View.VISIBLE);
            }else{
                ownerIconView.setVisibility(View.GONE);
            }

            //管理员图标
            tvManager.setVisibility(e.getIs_manager() == 1 ? View.VISIBLE : View.GONE);

			// The "me" badge compares against the local user held by the IM client manager.
			tvMe.setVisibility(isMyself(e) ? View.VISIBLE : View.GONE);

			// Click listeners are attached only when a row view is first inflated, and each is
			// stored as the view's tag. A recycled row keeps its listener, and the block further
			// down only swaps in the current member. When showCheckBox is false and the group's
			// no_add_friend menu value is not 0 (or the group is not cached), no listener and no tag
			// are set.
			if(createNewView){
				// showCheckBox is fixed once initViews has run, so a recycled row always carries
				// the same listener type that was attached when it was inflated.
				if(showCheckBox){
                    // 点击监听器只在新建条目view时设置一次，并存入tag以便复用时更新数据
                    ContentOnClickListener contentOnClickListener = new ContentOnClickListener();
                    contentLL.setOnClickListener(contentOnClickListener);
                    contentLL.setTag(contentOnClickListener);
                } else {
                    // In view-only mode profile opening depends on the group's no_add_friend menu
                    // value being 0 and on the group being cached.
                    if(group != null && group.getG_menus().getNo_add_friend() == 0){
                        HeadIconOnClickListener contentOnClickListener = new HeadIconOnClickListener();
                        contentLL.setOnClickListener(contentOnClickListener);
                        contentLL.setTag(contentOnClickListener);
                    }
                }
			}

			// The group nickname helper is handed both the account nickname and the in-group
			// nickname.
			nicknameView.setText(GroupsProvider.getNickNameInGroup(e.getNickname(), e.getNickname_ingroup()));

			// The id line is a localised label followed by the member's mail field.
			idView.setText(getString(R.string.qrcode_generate_activity_user_id) + e.getUser_mail());

			// The checkbox only mirrors the entity's selected flag; ticking goes through the row
			// container's click listener, which changes the flag and rebinds.
			selectedCB.setChecked(e.isSelected());

			// Cancelling the Glide request first stops an earlier load for a recycled row from
			// landing after the placeholder is set.
			Glide.with(context).clear(imageView);// 清除该ImageView上之前的加载
			imageView.setImageResource(R.drawable.default_avatar_yuan_50_3x);  // 记得一定要放在Glide.with(context).clear(imageView);后面哦
			// Blank or missing avatar names keep the default avatar and start no network load.
			if(!CommonUtils.isStringEmpty(e.getUserAvatarFileName(), true))
			{
				ImageCacheLoader.loadAvatarImgWithGlide(context, e.getUser_uid(), e.getUserAvatarFileName(), imageView
					, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
			}

			if(showCheckBox){
				// The listener in the tag is re-pointed at the member now shown, so a recycled row
				// acts on the right entity.
				ContentOnClickListener contentOnClickListener = (ContentOnClickListener)contentLL.getTag();
				contentOnClickListener.setContentData(e);
			} else {
				// Mirrors the condition under which no profile listener was attached, so the tag
				// is read only in the case where it was set.
				if(group == null || group.getG_menus().getNo_add_friend() != 0) return rowView;
				HeadIconOnClickListener contentOnClickListener = (HeadIconOnClickListener)contentLL.getTag();
				contentOnClickListener.setContentData(e);
			}
			return rowView;
		}

		/**
		 * True only for the local user's own row while the owner is managing members; that row can
		 * neither be ticked nor hold a checkbox.
		 */
		private boolean isGroupOwnerCanNotDeleteHimself(final GroupMemberEntity groupMemberEntity) {
			return usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS && isGroupOwnerForInit && isMyself(groupMemberEntity);
		}

		private boolean isMyself(final GroupMemberEntity groupMemberEntity) {
			RosterElementEntity localUserInfo = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getLocalUserInfo();
			// Returns false rather than throwing when the local user or the member is null.
			return localUserInfo != null && groupMemberEntity != null && groupMemberEntity.getUser_uid().equals(localUserInfo.getUser_uid());
		}

		@Override
		public void notifyDataSetChanged() {
			// After the base refresh, the empty container and the list swap visibility, and OK is
			// disabled while the list is empty.
			super.notifyDataSetChanged();

			if(getListData().size() > 0){
				addGroupLL.setVisibility(View.GONE);
				groupListView.setVisibility(View.VISIBLE);

				btnOK.setEnabled(true);
			} else {
				addGroupLL.setVisibility(View.VISIBLE);
				groupListView.setVisibility(View.GONE);

				btnOK.setEnabled(false);
			}

			// The OK label is recomputed on every refresh, so ticking or unticking a row updates
			// the count at once.
			setOkButtonForSelected(getSelectedCount());
		}

		/**
		 * Used by single-selection mode before ticking the tapped row.
		 */
		private void deSelectedAll() {
			// 取消所有条目的勾选状态
			for (GroupMemberEntity g : getListData()) {
				g.setSelected(false);
			}
		}


		/**
		 * One instance lives in each inflated row's tag; getView swaps its member on each bind.
		 */
		private class ContentOnClickListener implements View.OnClickListener{

			private GroupMemberEntity contentData = null;

			public void setContentData(GroupMemberEntity contentData) {
				this.contentData = contentData;
			}

			@Override
			public void onClick(View v) {
				// Non-editable rows (such as the preselected friend in create mode) and the
				// owner's own row in manage mode ignore taps.
				if(contentData != null) {

					// 不可编辑的条目不允许改变勾选状态
					if(!contentData.isEditable())
						return;

					// 当前条目对应的是群主本人时，不允许改变其勾选状态
					if(!isGroupOwnerCanNotDeleteHimself(contentData)) {
						// Multi-select toggles; single-select always leaves exactly the tapped row
						// ticked, so tapping the ticked row again keeps it ticked.
						if(!singleSelection) {
							// 产生取反的checked状态
							contentData.setSelected(!contentData.isSelected());
						}
						// 单选模式（即仅选中当前用户并取消选中其它用户），比如用在“群主转让”业务上
						else {
							deSelectedAll();
							contentData.setSelected(true);
						}

						// Calls the adapter's overridden refresh, which also updates the OK label
						// with the new count.
						notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Used only in view-only mode; tapping a row opens that member's user-info screen.
		 */
		private class HeadIconOnClickListener implements View.OnClickListener{

			private GroupMemberEntity contentData = null;

			public void setContentData(GroupMemberEntity contentData) {
				this.contentData = contentData;
			}

			@Override
			public void onClick(View v) {
				if(contentData != null && contentData.getUser_uid() != null) {
					// A member with no uid is ignored rather than opening an empty profile.
					QueryFriendInfo.gotoWatchUserInfo(self(), contentData.getUser_uid(), null);
				}
			}
		}

	}

	/**
	 * Label with nothing ticked: the delete text for an owner managing members, otherwise the
	 * plain OK text.
	 */
	private void _resetOkButton() {
		if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS && isGroupOwnerForInit) {
			btnOK.setText(R.string.delete);
		}
		else{
			btnOK.setText(R.string.general_ok);
		}
	}

	/**
	 * 依据当前用户所选成员的多少而更新OK按钮的文字。
	 */
	private void setOkButtonForSelected(final int selectedCount)
	{
		// E.g. the owner managing members with 2 ticked sees the delete text followed by "(2)",
		// invite with 3 ticked sees the OK text followed by "(3)", and transfer shows plain OK
		// because only one can be ticked.
		if (selectedCount > 0) {
			// - 群主管理群成员时，按钮为删除并显示已选人数
			if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS && isGroupOwnerForInit) {
				btnOK.setText(getString(R.string.delete) + "(" + selectedCount + ")");
			}
			// - 群转让为单选，不显示已选人数
			else if(usedForForInit == USED_FOR_TRANSFER){
				btnOK.setText(R.string.general_ok);
			} else {
				btnOK.setText(getString(R.string.general_ok) + "(" + selectedCount + ")");
			}
		}
		else {
			_resetOkButton();
		}
	}

	/**
	 * 加载列表数据：创建群聊时取本地好友列表，其余情况从服务端查询本群的成员列表。
	 *
	 * @return
	 */
	@Override
	protected DataFromServer queryData(String... params) {
		// Create mode is built locally and always reports success; the other three modes use the
		// server's member-list answer as the result.
		DataFromServer dfs = new DataFromServer();
		// 创建群聊
		if (usedForForInit == USED_FOR_CREATE_GROUP) {
			// An empty or unavailable roster still succeeds, with an empty list that later hides
			// OK and shows the empty container.
			dfs.setSuccess(true);
			// 用来保存当前用户的好友列表
			ArrayList<GroupMemberEntity> memberListData = new ArrayList<>();
			// 从本地好友缓存中取出所有的好友信息
			ArrayListObservable<RosterElementEntity> arrayListObservable = MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().getRosterData(this, false);
			// 确保数据可用
			if (arrayListObservable != null && arrayListObservable.getDataList().size() > 0) {
				for (RosterElementEntity friend : arrayListObservable.getDataList()) {
					GroupMemberEntity gme = constructFromRosterElement(friend);
					if (gme != null) {
						// 设置好用户原始选定值(如果提供了的话
						if (defaultSelectedUidForInit != null && defaultSelectedUidForInit.equals(gme.getUser_uid())) {
							gme.setSelected(true);
							// 设置此人不可点击状态
							gme.setEditable(false);
						}
						memberListData.add(gme);
					}
				}
			}
			dfs.setReturnValue(memberListData);
		}
		// 查看和管理群成员的情况
		else if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
			// 根据此群ID获取成员列表
			dfs = HttpRestHelper.submitGetGroupMembersListFromServer(gidForInit);
		} else if (usedForForInit == USED_FOR_INVITE_MEMBERS) {
			dfs = HttpRestHelper.submitGetGroupMembersListFromServer(gidForInit);
		}
		// 群转让
		else if (usedForForInit == USED_FOR_TRANSFER) {
			dfs = HttpRestHelper.submitGetGroupMembersListFromServer(gidForInit);
		}
		return dfs;
	}

	@Override
	protected void refreshToView(Object returnValue) {
		//用于创建群聊
		if (usedForForInit == USED_FOR_CREATE_GROUP) {
			// 创建群的时候会直接传数据过来
			staticListData = (ArrayList<GroupMemberEntity>)returnValue;
		} else if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
			// A null result leaves the previous staticListData in place.
			if (returnValue != null) {
				/** 缓存服务器端返回的群成员列表 */
				staticListData = HttpRestHelper.parseGetGroupMembersListFromServer((String) returnValue);
			}
		} else if (usedForForInit == USED_FOR_INVITE_MEMBERS) {
			// 可被邀请的好友（即还不在此群中的本地好友）
			ArrayList<GroupMemberEntity> membersRealInvite = new ArrayList<>();

			if (returnValue != null) {
				// Invite mode shows local friends who are not yet members, compared by uid.
				ArrayList<GroupMemberEntity> dto = HttpRestHelper.parseGetGroupMembersListFromServer((String) returnValue);
				// 拿到本地好友列表和群成员列表进行比对，留下还不存在此群的本地好友显示在群邀请列表上
				for (RosterElementEntity rossterToAdd : MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().getRosterData(this, false).getDataList()) {
					// 群邀请是对好友邀请
					boolean fit = false;
					// A friend is added only when the last member is reached without a match. E.g.
					// friend A with members [B, A]: i=0 misses but is not last, i=1 matches and
					// breaks, so A is skipped; with members [B, C] the miss at i=1 is last, so A
					// is added.
					for (int i = 0; i < dto.size(); i++) {
						GroupMemberEntity member = dto.get(i);
						fit = rossterToAdd.getUser_uid().equals(member.getUser_uid());
						if (fit) {
							Log.i(TAG, "[i=" + i + "]A正在匹配friend.getUser_uid()=" + rossterToAdd.getUser_uid() + "，member.getUser_uid()=" + member.getUser_uid() + "， 匹配了吗？" + fit);
							break;
						} else {
							Log.i(TAG, "[i=" + i + "]B正在匹配friend.getUser_uid()=" + rossterToAdd.getUser_uid()
									+ "，member.getUser_uid()=" + member.getUser_uid() + "， 匹配了吗？" + fit);

							// 最后一次循环了还是没匹配上，那就可以肯定此好友rossterToAdd不在群内，所以可以把它加入群邀请列表上了
							if (i == dto.size() - 1) {
								// 转成成员封装实体
								GroupMemberEntity gme = constructFromRosterElement(rossterToAdd);
								if (gme != null)
									membersRealInvite.add(gme);
							}
						}
					}
				}
			}
			// The invite list replaces staticListData even when it ends up empty.
			staticListData = membersRealInvite;
		}
		//群转让
		else if (usedForForInit == USED_FOR_TRANSFER) {
			// 本地用户对象
			RosterElementEntity localUserInfo = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();

			// Without a local user, or with an empty member list, staticListData is left
			// unchanged.
			if (localUserInfo != null) {
				ArrayList<GroupMemberEntity> dtoAfterFilterLocalUser = HttpRestHelper.parseGetGroupMembersListFromServer((String) returnValue);

				if (dtoAfterFilterLocalUser.size() > 0) {
					// 删除群成员数据中的本地用户对象（因为群转让绝不可能转给自己哦）
					int i = 0;
					// Finds the local user's index, or -1 if absent. E.g. members [X, me, Y] gives
					// i=1, which is removed, leaving [X, Y] as candidates, since ownership cannot
					// go to oneself.
					while (true) {
						if (i >= dtoAfterFilterLocalUser.size()) {
							i = -1;
							break;
						}
						if (localUserInfo.getUser_uid().equals(dtoAfterFilterLocalUser.get(i).getUser_uid()))
							break;
						i++;
					}
					if (i != -1)
						dtoAfterFilterLocalUser.remove(i);

					staticListData = dtoAfterFilterLocalUser;
				}
			}
		}

		// The adapter is re-pointed because each branch above may have replaced staticListData
		// with a new list.
		groupListAdapter.setListData(staticListData);

		// OK is hidden when there is nothing to choose from.
		btnOK.setVisibility(staticListData.isEmpty()?View.GONE:View.VISIBLE);

		//------------- 界面刷新
		groupListAdapter.notifyDataSetChanged();
	}

    /**
     * 根据RosterElementEntity来构造GroupMemberEntity对象（默认为未勾选状态）。
     *
     * @param rose RosterElementEntity对象（可为null）
     * @return 为null时返回null
     */
    private GroupMemberEntity constructFromRosterElement(RosterElementEntity rose) {
        // Builds an unticked, editable-by-default member row from a roster friend, tagged with
        // gidForInit; returns null for a null friend.
        if (rose != null) {
            GroupMemberEntity gme = new GroupMemberEntity();
            gme.setG_id(this.gidForInit);
            gme.setUser_uid(rose.getUser_uid());
			gme.setNickname(rose.getNickname());
			gme.setSelected(false);
			gme.setUsermail(rose.getUser_mail());
			gme.setUserAvatarFileName(rose.getUserAvatarFileName());

            return gme;
        }

        return null;
    }

	/**
	 * Shows a title-bar button and sizes it to a 15dp right margin, 32dp height and 60dp width,
	 * converting each through dip2px.
	 */
	public static void setTextButtonStyleForTitle(Context ctx, Button button) {
		if (button == null) {
			return;
		}
		button.setVisibility(View.VISIBLE);
		// android:layout_marginRight="15dip"
		WidgetUtils.setMargins(button, 0, 0, WidgetUtils.dip2px(ctx, 15), 0);
		WidgetUtils.setHeight(button, WidgetUtils.dip2px(ctx, 32));
		WidgetUtils.setWidth(button, WidgetUtils.dip2px(ctx, 60));
	}

	/**
	 * Enabling gives a solid red background and white text; disabling uses the transparent variant
	 * with half-transparent text and blocks clicks.
	 */
	public static void setTextButtonEnableForTitle(Context context, Button button, boolean enable) {
		if (button == null) {
			return;
		}
		if (enable) {
			button.setBackgroundResource(R.drawable.common_btn_red_2018);
			button.setTextColor(context.getResources().getColor(R.color.white));
			button.setEnabled(true);
		} else {
			button.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
			button.setTextColor(context.getResources().getColor(R.color.white_50transparent));
			button.setEnabled(false);
		}
	}

	/**
	 * Adjusts the cached member count by actionNumbers and passes the new value back to the
	 * caller; nothing happens when the group is not cached.
	 */
	public static void updateCurrentGroupMemberGroupAfterSubmit(Activity act, String gid, int actionNumbers) {
		GroupEntity g = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
		if (g != null) {
			int curValue = CommonUtils.getIntValue(g.getG_member_count(), 1);
			curValue = curValue + actionNumbers;
			// The count never drops below 1. E.g. "5" with -2 gives "3", while "2" with -3 gives
			// -1, which becomes "1".
			String newValueStr = "" + (curValue < 1 ? 1 : curValue);

			g.setG_member_count(newValueStr);

			// The caller reads the new count from the "__currentGroupMemberCount__" extra.
			Intent data = new Intent();
			data.putExtra("__currentGroupMemberCount__", newValueStr);
			act.setResult(Activity.RESULT_OK, data);
		}
	}

	/**
	 * Submits a new group made of the ticked friends plus the local user, then opens its chat on
	 * success.
	 */
	private class SubmitCreateGroupAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer> {
		private RosterElementEntity localUser = null;

		public SubmitCreateGroupAsyncTask() {
			super(GroupMemberActivity.this, GroupMemberActivity.this.$$(R.string.general_submitting));

			// The local user is read once when the task is built and used for both the request and
			// the member list.
			localUser = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getLocalUserInfo();
		}

		/**
		 * The member list submitted here includes the caller (addCallerAutomatic true).
		 */
		@Override
		protected DataFromServer doInBackground(String... params) {
			// 提交创建群聊请求
			return HttpRestHelper.submitCreateGroupToServer(localUser.getUser_uid(), GroupsProvider.getMyNickNameInGroupEx(context, gidForInit), constructMembersForCreateGroup(true));
		}

		@Override
		protected void onPostExecuteImpl(Object dr) {
			// A null response does nothing: no dialog and the screen stays open.
			if (dr != null) {
				// 解析创建结果
				String result = (String) dr;
				// When the result cannot be parsed as a group, it is read as a numeric error code,
				// whose description is shown in a dialog that closes the screen.
				GroupEntity g = HttpRestHelper.parseCreateGroupFromServer(result);
				if (g == null) {
					new AlertDialog.Builder(GroupMemberActivity.this)
							.setTitle(R.string.general_error)
							.setMessage(ErrorCode.Companion.getErrorDesc(Integer.parseInt(result)))
							.setPositiveButton(R.string.general_ok, (dialog, which) -> {
								// Activity终止
								finish();
							}).show();
				} else {
					WidgetUtils.showToast(GroupMemberActivity.this, getString(R.string.main_alarms_more_menuitem_create_group), WidgetUtils.ToastType.OK);
					// The new group is cached before the system message and the chat screen that
					// rely on it.
					MyApplication.getInstance2().getIMClientManager().getGroupsProvider().putGroup(g);

					// 群创建成功后，为本地用户添加一条邀请成员成功的系统消息
					GChatDataHelper.addSystenInfo_inviteMembersSucessForLocalUser(GroupMemberActivity.this, constructMembersForCreateGroup(false), g.getG_id(), g.getG_name());

					// 进入群聊界面
					startActivity(IntentFactory.createGroupChatIntent(GroupMemberActivity.this,
							g.getG_id(),
							g.getG_name()));

					// 返回成功状态并关闭本界面
					GroupMemberActivity.this.setResult(Activity.RESULT_OK);
					GroupMemberActivity.this.finish();
				}
			}
		}

		/**
		 * 构造创建群聊时要提交的群成员列表（即已勾选的成员）。
		 *
		 * @param addCallerAutomatic true表示要把调用者自己也作为新建群聊的群成员加入列表
		 * @return
		 */
		private ArrayList<GroupMemberEntity> constructMembersForCreateGroup(boolean addCallerAutomatic) {
			// getSelectedItems returns a new list, so adding the caller here does not change the
			// adapter's rows.
			ArrayList<GroupMemberEntity> membersRealInvite = getSelectedItems();
			// The caller is added only when at least one friend is ticked; with false (used for
			// the local system message) only the invited friends are listed.
			if (addCallerAutomatic && localUser != null && membersRealInvite.size() > 0) {
				GroupMemberEntity gme = new GroupMemberEntity();
				gme.setNickname(GroupsProvider.getMyNickNameInGroupEx(context, gidForInit));
				gme.setUser_uid(localUser.getUser_uid());
				gme.setUserAvatarFileName(localUser.getUserAvatarFileName());

				// 将构造后的对象置入列表中
				membersRealInvite.add(gme);
			}
			return membersRealInvite;
		}


	}

	/**
	 * Runs the remove, invite or transfer request chosen by the first argument; the remove and
	 * invite modes also need the compact selection list as the second argument.
	 */
	protected class OperationsAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer> {
		/**
		 * Filled in doInBackground and read again in onPostExecuteImpl to pick the success
		 * handling.
		 */
		private int sysActionConst = 0;
		private Object[] params = null;
		private RosterElementEntity localUser = null;

		public OperationsAsyncTask() {
			super(GroupMemberActivity.this, GroupMemberActivity.this.$$(R.string.general_submitting));
			localUser = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getLocalUserInfo();
		}

		@Override
		protected DataFromServer doInBackground(Object... params2) {
			// The arguments are kept so the mode survives to onPostExecuteImpl.
			this.params = params2;
			this.sysActionConst = (int) params2[0];

			if (sysActionConst == USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
				if (localUser != null) {
					// 取出前面用户选择记录的uid值
					ArrayList<ArrayList> selectedMembers = (ArrayList<ArrayList>) params2[1];

					// 此Http请求是真正要删除群成员的
					return HttpRestHelper.submitDeleteOrQuitGroupToServer(
							localUser.getUser_uid()  // 当前本地用户（也即群主）的uid
							, GroupsProvider.getMyNickNameInGroupEx(context, gidForInit)// 本地用户在本群中的昵称
							, gidForInit  // 当前被所管理的群的gid值
							, selectedMembers  // 当前被勾选的待删除群成员信息
							);
				}
			} else if (sysActionConst == USED_FOR_INVITE_MEMBERS) {
				if (localUser != null) {
					// 取出前面用户选择记录的uid值
					ArrayList<ArrayList> selectedItemsSimple = (ArrayList<ArrayList>) params2[1];

					// 此Http请求是真正要发起群邀请的
					return HttpRestHelper.submitInviteToGroupToServer(
							// 字段0：gChatType
							"0",
							// 字段1：当前本地用户的uid
							localUser.getUser_uid(),
							// 字段2: 要发送过去的“本地用户在本群中的别名”
							GroupsProvider.getMyNickNameInGroupEx(context, gidForInit),
							// 字段3: 要进行“群邀请”所对应的群ID
							gidForInit,
							// 字段4：要被邀请至群中的好友信息集合
							selectedItemsSimple);
				}
			} else if (sysActionConst == USED_FOR_TRANSFER) {
				// 此Http请求是真正要转让群的
				GroupMemberEntity gme = getSingleSelectedUser();
				GroupEntity groupEntity = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidForInit);

				Log.i(TAG, "【转让群主-DEBUG-A】gme=" + gme + ", ge=" + groupEntity + ", GroupsProvider.sie=" + MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().size());

				// Without a ticked member or a cached group, no request is sent and the failed
				// fallback below is returned.
				if (gme != null && groupEntity != null) {
					Log.e(TAG, "【转让群主-DEBUG-B】HTTP请求已经提交了！！！");

					return HttpRestHelper.submitTransferGroupToServer(
							// 字段0：（本地用户的）当前群群主的uid
							localUser.getUser_uid(),
							// 字段1: 被转让到群组的群成员的uid
							gme.getUser_uid(),
							// 字段2：被转让到群的群成员的名称
							GroupsProvider.getNickNameInGroup(gme.getNickname(), gme.getNickname_ingroup()),
							// 字段3：要转让的群的gid值
							gidForInit
							);
				}
			}

			// Fallback for a missing local user or an incomplete transfer selection: an
			// unsuccessful DataFromServer with no return value.
			DataFromServer dr = new DataFromServer();
			dr.setSuccess(false);
			return dr;
		}

		@Override
		protected void onPostExecuteImpl(Object dr) {
			// The response is read as a string code: "1" means success, and for transfer "2" and
			// "3" have their own failure messages.
			String result = (String) dr;

			boolean updateSucess = "1".equals(result);
			String showMsg = updateSucess ? $$(R.string.general_update_successfully) : $$(R.string.general_faild);

			Log.e(TAG, "【转让群主-DEBUG-C】进onPostExecuteImpl里了，updateSucess=" + updateSucess + "， result=" + result);

			if (updateSucess) {
				// 删除群成员
				if (sysActionConst == USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
					// The ticked entities are re-read after the server call; they are still ticked
					// because the list has not been reloaded.
					ArrayList<GroupMemberEntity> selectedMembers = getSelectedItems();

					// server端成功后，更新群成员数
					updateCurrentGroupMemberGroupAfterSubmit(GroupMemberActivity.this, gidForInit, -selectedMembers.size());

					GroupEntity groupEntity = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidForInit);
					if (groupEntity != null) {
						// 群成员删除成功后，为本地用户添加一条系统消息
						GChatDataHelper.addSystenInfo_removeMembersSucessForLocalUser(GroupMemberActivity.this, selectedMembers, gidForInit, groupEntity.getG_name());

						//刷新头像
						MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().refreshGroupImageUpdateTimestamp(groupEntity);
					}
				}
				// 群主转让
				else if (sysActionConst == USED_FOR_TRANSFER) {
					GroupMemberEntity transferTo = getSingleSelectedUser();

					Log.e(TAG, "【转让群主-DEBUG-D】transferTo=" + transferTo);

					if (transferTo != null) {
						GroupEntity groupEntity = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidForInit);

						Log.e(TAG, "【转让群主-DEBUG-E】ge=" + groupEntity);
						if (groupEntity != null) {
							// The local group cache gets the new owner at once, so crowns and
							// owner checks follow it without reloading.
							groupEntity.setG_owner_user_uid(transferTo.getUser_uid());
							groupEntity.setG_owner_name(GroupsProvider.getNickNameInGroup(transferTo.getNickname(), transferTo.getNickname_ingroup()));

							// The local user is no longer owner, so owner-only handling in this
							// screen stops applying.
							isGroupOwnerForInit = false;

							// 群转让成功后，为本地用户添加一条系统消息
							GChatDataHelper.addSystenInfo_transferSucessForLocalUser(GroupMemberActivity.this, groupEntity.getG_owner_name(), gidForInit, groupEntity.getG_name());

							// 返回给调用者更新后的数据
							Intent intent = new Intent();
							intent.putExtra("__updatedGroupInfo__", groupEntity);
							GroupMemberActivity.this.setResult(Activity.RESULT_OK, intent);
							// Closes at once with the updated group in the "__updatedGroupInfo__"
							// extra.
							activityFinish();

							Log.e(TAG, "【转让群主-DEBUG-F】activityFinish了！");
						}
					}
				}
				// 群邀请
				else if (sysActionConst == USED_FOR_INVITE_MEMBERS) {
					// Invite success replaces the generic success text with its own message.
					showMsg = getString(R.string.invite_success);

					ArrayList<GroupMemberEntity> inviteToList = getSelectedItems();

					// server端成功后，更新群成员数
					updateCurrentGroupMemberGroupAfterSubmit(GroupMemberActivity.this, gidForInit, inviteToList.size());

					GroupEntity groupEntity = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidForInit);
					if (groupEntity != null) {
						// 群邀请成功后，为本地用户添加一条系统消息
						GChatDataHelper.addSystenInfo_inviteMembersSucessForLocalUser(GroupMemberActivity.this, inviteToList, gidForInit, groupEntity.getG_name());

						//刷新头像
						MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().refreshGroupImageUpdateTimestamp(groupEntity);
					}
				}
			}
			// 群转让失败时的提示信息
			else if (sysActionConst == USED_FOR_TRANSFER) {
				// On failure the generic text is used unless transfer gets "2" (caller no longer
				// owner) or "3" (chosen member has left the group).
				if ("2".equals(result)) {
					showMsg = "您已不是群主，本次转让失败！";
				} else if ("3".equals(result)) {
					GroupMemberEntity gme = getSingleSelectedUser();
					if (gme != null) {
						showMsg = GroupsProvider.getNickNameInGroup(gme.getNickname(), gme.getNickname_ingroup()) + "不在群内，本次转让失败！";
					}
				}
			}

			//如果是更新ok则直接退出否则提示失败信息
			if (updateSucess) {
				// Any success shows a toast and closes the screen; failures keep it open so the
				// user can retry.
				WidgetUtils.showToast(GroupMemberActivity.this, showMsg, WidgetUtils.ToastType.OK);

				activityFinish();
			}
			// 不成功时的提示
			else {
				WidgetUtils.showToast(GroupMemberActivity.this, showMsg, WidgetUtils.ToastType.WARN);
			}
		}

		/**
		 * Finishes the enclosing activity from inside the task.
		 */
		private void activityFinish() {
			GroupMemberActivity.this.finish();
		}

	}
}
