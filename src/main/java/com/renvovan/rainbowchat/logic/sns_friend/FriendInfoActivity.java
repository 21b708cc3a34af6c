/*
 * Shows a user's profile page, for a roster friend or for a stranger, built from a
 * RosterElementEntity carried in the launch intent. initDataFromIntent stores that entity in
 * friendInfoForInit. initViews picks the friend or stranger layout through isFriend, renders the
 * entity with refreshToView and starts PreviewPhotosAsyncTask. initListeners then wires the
 * buttons, and it relies on the views found in initViews. Friends can open a chat, edit remarks
 * (the result comes back through onActivityResult) and be deleted through MorePopWindow and
 * DeleteFriendAsync; strangers go through the add-friend chain SendLoverRequestUIWrapper, then
 * sendAddFriendRequest, then a background server call. isFriend queries the cached roster on every
 * call, so its answer follows the roster at that moment.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.selsatec.android.NewAsyncTask;
import com.selsatec.android.widget.ChoiceItemPopWindow;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.normerex.network.ErrorCode;
import com.normerex.util.TimeToolKit;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.FriendsListProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.logic.profile.ProfileHelper;
import com.renvovan.rainbowchat.logic.profile.photo.UploadPhotoHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.HttpServiceFactory4AJASONImpl;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * 好友信息界面（也作为临时聊天陌生人信息界面）。
 */
public class FriendInfoActivity extends DataLoadableActivity {
// --------------------------------------------------------------------------------------- Static Fields begin
	private static String TAG = "FriendInfoActivity";

	/** 去修改好友备注RequestCode */
	public final int REQUEST_CODE_FOR_GO_TO_REMARK_EDIT = 1;
// --------------------------------------------------------------------------------------- Static Fields end

// --------------------------------------------------------------------------------------- Instance Fields begin
	private Button btnMore = null;
	/**
	 * Recreated on every showMenuWindow call; the item listener dismisses whichever instance is
	 * current.
	 */
	private MorePopWindow menuWindow = null;
	private ViewGroup layoutOfPhotos = null;
	private ViewGroup layoutOfPVoices = null;
	private TextView viewPhotosCount = null;
	private TextView viewPVoicesCount = null;

	private TextView viewNickname = null;
	private TextView viewOriginalNickname = null;
	private TextView viewUid = null;
	private TextView viewRegisterTime = null;
	private TextView viewStatus = null;
	private TextView viewLatestLoginTime = null;
	private TextView viewGuestFlag = null;
	private TextView viewWhatsup = null;
	private TextView viewOtherCaption = null;
	private ImageView viewAvadar = null;
	private TextView btnBottomRight = null;
	private TextView btnBottomLeft = null;

	private ViewGroup layoutRemark = null;
	private ViewGroup layoutMobileNum = null, layoutMoreDesc = null;
	private ViewGroup llBtn = null;
	private View viewMobileNumHSeperator = null;
	private View viewMoreDescHSeperator = null;
	private Button btnRemark = null;
	private Button btnMobileNum = null;
	private Button btnMoreDesc = null;

	private TextView viewMobileNum = null;
	private TextView viewMoreDesc = null;

	/**
	 * The profile being shown, taken from the launch intent; views, listeners and background tasks
	 * all read it. It may be null, which refreshToView reports with a dialog and several listeners
	 * guard against.
	 */
	private RosterElementEntity friendInfoForInit = null;
// --------------------------------------------------------------------------------------- Instance Fields end

// --------------------------------------------------------------------------------------- Override(DataLoadableActivity) Methods begin
	@Override
	protected void initDataFromIntent()
	{
		// Takes the first element of the list parsed from the intent and casts it, so that element
		// must be a RosterElementEntity.
		friendInfoForInit = (RosterElementEntity) IntentFactory.parseFriendInfoIntent(getIntent()).get(0);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.sns_friend_info_form_titleBar;
		setContentView(R.layout.sns_friend_info);

		viewNickname = (TextView) this.findViewById(R.id.sns_friend_info_form_nickNameView);
		viewOriginalNickname = (TextView) this.findViewById(R.id.sns_friend_list_form_item_originalNickNameView);
		viewUid = (TextView) this.findViewById(R.id.sns_friend_info_form_uidView);
		viewRegisterTime = (TextView) this.findViewById(R.id.sns_friend_info_form_registerTimeView);
		viewLatestLoginTime = (TextView) this.findViewById(R.id.sns_friend_info_form_latestLoginTimeView);
		viewGuestFlag = (TextView) this.findViewById(R.id.sns_friend_info_form_guestFlagView);
		btnBottomRight = (TextView) this.findViewById(R.id.sns_friend_info_form_addFriendBtn);
		btnBottomLeft = (TextView) this.findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn);
		viewAvadar = (ImageView) this.findViewById(R.id.sns_friend_info_form_friendAdavarImageView);
		viewStatus = (TextView) this.findViewById(R.id.sns_friend_list_form_item_status);
		viewWhatsup = (TextView) this.findViewById(R.id.sns_friend_list_form_item_whatsupView);
		viewOtherCaption = (TextView) this.findViewById(R.id.sns_friend_list_form_item_othercaptionView);
		layoutOfPhotos = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_photos_LL);
		layoutOfPVoices = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_profilevoices_LL);
		viewPhotosCount = (TextView) this.findViewById(R.id.sns_friend_list_form_item_photos_count);
		viewPVoicesCount = (TextView) this.findViewById(R.id.sns_friend_list_form_item_pvoices_count);

		layoutRemark = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_layout_remark);
		layoutMobileNum = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_mobileNumLayout);
		layoutMoreDesc = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_moreDescLayout);
		viewMobileNumHSeperator = this.findViewById(R.id.sns_friend_list_form_item_mobileNumHSeperator);
		viewMoreDescHSeperator = this.findViewById(R.id.sns_friend_list_form_item_moreDescHSeperator);
		btnRemark = (Button) this.findViewById(R.id.sns_friend_list_form_item_setRemarkBtn);
		btnMobileNum = (Button) this.findViewById(R.id.sns_friend_list_form_item_mobileNumBtn);
		btnMoreDesc = (Button) this.findViewById(R.id.sns_friend_list_form_item_moreDescBtn);
		viewMobileNum = (TextView) this.findViewById(R.id.sns_friend_list_form_item_mobileNum_text);
		viewMoreDesc = (TextView) this.findViewById(R.id.sns_friend_list_form_item_update_moreDesc_text);

		// Friend layout: the right button gets a video chat label and icon but is hidden, the left
		// button opens a normal chat, the guest flag is hidden and the remark area is shown.
		if(isFriend())
		{
			btnBottomRight.setText($$(R.string.sns_friend_info_form_info_friend_video_chat));
			btnBottomRight.setVisibility(View.GONE);
			btnBottomRight.setTextColor(getResources().getColor(R.color.common_list_light_blue_for_text));

			WidgetUtils.setDrawLeft(this, R.drawable.sns_friend_info_form_video_ico, btnBottomRight);

			btnBottomLeft.setText($$(R.string.sns_friend_info_form_info_friend_chat));
			viewGuestFlag.setVisibility(View.GONE);
			layoutRemark.setVisibility(View.VISIBLE);
		}
		else
		{
			// Stranger layout: the right button adds a friend, the temporary chat button is
			// hidden, and the remark area is hidden.
			btnBottomRight.setText($$(R.string.sns_friend_info_form_info_add_friend));
			WidgetUtils.setDrawLeft(this, R.drawable.sns_friend_info_form_add_ico, btnBottomRight);

			btnBottomLeft.setText($$(R.string.sns_friend_info_form_info_temporay_chat_ex));
			btnBottomLeft.setVisibility(View.GONE);

			layoutRemark.setVisibility(View.GONE);	// 非好友不显示备注区域
			// A null entity or a non-admin uid falls through to the generic guest text from
			// resources.
			viewGuestFlag.setText(this.friendInfoForInit != null && ToolKits.isSystemAdmin(this.friendInfoForInit.getUser_uid())?"\u7ba1\u7406\u5458"
					:$$(R.string.sns_friend_info_form_info_guest_flag));		// 系统管理员显示比较特别的管理员标识
		}

		if(isFriend())
		{
			// The more button is only created for friends, and it is visible only when the service
			// setting del_friend_state equals 1. For strangers btnMore stays null, so
			// initListeners touches it only under the same isFriend check.
			btnMore = getCustomeTitleBar().getRightGeneralButton(R.drawable.common_title_btn_more);
			btnMore.setVisibility(MyApplication.serviceSetting.getDel_friend_state() == 1 ? View.VISIBLE : View.GONE );

		}

		setTitle(R.string.sns_friend_info_form_title);

		// 设置本界面不需要在onCreate()方法里直接请求数据
		this.setLoadDataOnCreate(false);

		// Data comes straight from the intent entity: loading on create is turned off and
		// queryData returns null.
		this.refreshToView(this.friendInfoForInit);

		// Photo thumbnails load in their own task, separate from the count query that
		// refreshToView starts.
		new PreviewPhotosAsyncTask(this).execute();
	}

	@Override
	protected void initListeners()
	{
		if(isFriend())
		{
			// The more button exists only if initViews found this user in the roster.
			this.btnMore.setOnClickListener(v -> showMenuWindow());
		}

		// “+好友”按钮事件监听器
		this.btnBottomRight.setOnClickListener(v ->
		{
			// The self check is on, but the friend check is off. Friends never see this button
			// anyway, since it is hidden for them. Without an entity there is no one to add.
			if(this.friendInfoForInit == null || !this.checkValidForTempChat(true, false))
			{
				return;
			}

			// 取不到本地用户信息时，最大好友数默认为1
			int defaultMaxAllowedNum = 1;

			// The friend limit comes from the local user's maxFriend. In sendAddFriendRequest a
			// value of 0 or less means no limit; for example, a limit of 1 with one friend already
			// cached blocks the request with a dialog.
			RosterElementEntity localUserInfo = MyApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getLocalUserInfo();
			if(localUserInfo != null)
			{
				defaultMaxAllowedNum = CommonUtils.getIntValue(localUserInfo.getMaxFriend());
			}

			// 开始正式发送添加好友请求
			sendAddFriendRequestWidthDialog(FriendInfoActivity.this, FriendInfoActivity.this.friendInfoForInit.getUser_uid(), FriendInfoActivity.this.friendInfoForInit.getNickname(), defaultMaxAllowedNum);
		});

		// 进入聊天界面
		this.btnBottomLeft.setOnClickListener(v ->
		{
			// Only the self check applies here, because the branches below handle friends and
			// strangers separately.
			if(!this.checkValidForTempChat(true, false))
			{
				return;
			}

			// Friends get the normal chat screen; strangers get a temporary chat keyed by uid and
			// nickname.
			if(isFriend())
			{
				// 是好友：进入正式聊天界面
				startActivity(IntentFactory.createChatIntent(this, FriendInfoActivity.this.friendInfoForInit.getUser_uid()));
			}
			else
			{
				// 非好友：进入临时会话聊天界面
				startActivity(IntentFactory.createTempChatIntent(this
						, FriendInfoActivity.this.friendInfoForInit.getUser_uid()
						, FriendInfoActivity.this.friendInfoForInit.getNickname()));
			}
		});

		// 查看头像
		this.findViewById(R.id.sns_friend_info_form_friendAdavarImageView).setOnClickListener(v -> {
			// 目前管理员没有头像
			if(this.friendInfoForInit == null)
			{
				return;
			}
			// System admin uids have no avatar, so a warning toast is shown instead of opening the
			// viewer.
			if(ToolKits.isSystemAdmin(this.friendInfoForInit.getUser_uid()))
			{
				WidgetUtils.showToastLong(self(), "\u7cfb\u7edf\u8d26\u53f7\uff0c\u6ca1\u6709\u5934\u50cf\u53ef\u770b\u54e6\uff01", WidgetUtils.ToastType.WARN);
			}
			else
			{
				// The viewer opens only when the entity names an avatar file; otherwise a toast
				// explains there is none.
				if(!CommonUtils.isStringEmpty(this.friendInfoForInit.getUserAvatarFileName()))
				{
					AvatarHelper.showAvatarImage(self(), this.friendInfoForInit.getUser_uid(), null);
				}
				else
				{
					WidgetUtils.showToastLong(self(), $$(R.string.user_info_avatar_image_not_exists), WidgetUtils.ToastType.WARN);
				}
			}
		});

		// Opens the photo viewer for this uid; nothing happens when the entity is null.
		this.layoutOfPhotos.setOnClickListener(v -> {
			if(this.friendInfoForInit != null)
			{
				startActivity(IntentFactory.createPhotosViewActivityIntent(this
						, this.friendInfoForInit.getUser_uid()
						, false));
			}
		});

		// Same as the photos row, but for profile voices.
		this.layoutOfPVoices.setOnClickListener(v -> {
			if(this.friendInfoForInit != null)
			{
				startActivity(IntentFactory.createPVoiceViewActivityIntent(this
						, this.friendInfoForInit.getUser_uid()
						, false));
			}
		});

		// 仅当界面上需要显示好友特有信息控件时才需要设该监听器
		if(isFriend())
		{
			// One listener serves the remark, mobile number and more-description buttons, and each
			// opens the remark edit screen for this uid. The result returns through
			// onActivityResult with REQUEST_CODE_FOR_GO_TO_REMARK_EDIT.
			View.OnClickListener l = v -> startActivityForResult(IntentFactory.createFriendRemarkEditIntent(this, FriendInfoActivity.this.friendInfoForInit.getUser_uid()), REQUEST_CODE_FOR_GO_TO_REMARK_EDIT);

            this.btnRemark.setOnClickListener(l);
			this.btnMobileNum.setOnClickListener(l);
			this.btnMoreDesc.setOnClickListener(l);
		}
	}

	/**
	 * 检查本次操作是否合法，不合法时会以Toast提示用户。
	 *
	 * @param doTempSendCheck 是否检查对方是否为本人（不可与自已发起聊天）
	 * @param errorIfForFriend 为true时，如对方已经是好友，则本次操作不允许
	 * @return true表示检验通过，否则已显示了Toast提示
	 */
	private boolean checkValidForTempChat(boolean doTempSendCheck, boolean errorIfForFriend)
	{
		// 对方不能是本人
		if(doTempSendCheck == true)
		{
			// When no local user info is available, localUserUid is null; equals then returns
			// false and the self check passes.
			RosterElementEntity userInfoForLocal = lu();
			String localUserUid = userInfoForLocal == null ? null : userInfoForLocal.getUser_uid();
			// This dereferences friendInfoForInit, so callers must ensure it is non-null first.
			if (this.friendInfoForInit.getUser_uid().equals(localUserUid))
			{
				// 不可将自已添加为陌生人聊天
				WidgetUtils.showToastLong(this, $$(R.string.sns_friend_info_form_tempchat_self_tip), WidgetUtils.ToastType.WARN);

				return false;
			}
		}

		// 对方已经是好友时，以下必须要满足才能让操作继续下去
		if(errorIfForFriend && isFriend())
		{
			// 因为是好友，所以可告之如不能发起临时聊天，而只能正常聊天了
			WidgetUtils.showToastLong(this, com.selsatec.android.ToolKits.i18n(this, R.string.sns_friend_info_form_tempchat_hasadd_tip, this.friendInfoForInit.getNickname()), WidgetUtils.ToastType.WARN);

			return false;
		}

		return true;
	}

	private boolean isFriend()
	{
		// Returns false when the entity or the roster provider is missing; otherwise it looks up
		// the uid in the cached roster.
		FriendsListProvider flp = MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider();

		return this.friendInfoForInit != null && flp != null && flp.isUserInRoster2(this.friendInfoForInit.getUser_uid());
	}

	@Override
	protected void refreshToView(Object data)
	{
		// 防止崩跨
		if(data != null && data instanceof RosterElementEntity)
		{
			RosterElementEntity user = (RosterElementEntity)data;

			// The title shows the remark-aware name; the second line always shows the raw nickname
			// after a fixed label.
			viewNickname.setText(user.getNickNameWithRemark());
			viewOriginalNickname.setText("\u6635\u79f0\uff1a" + user.getNickname());

			viewUid.setText(user.getUser_mail());
			viewRegisterTime.setText(user.getRegister_time());

			// An empty last-login value shows a fixed text; any other value is converted by
			// getLatestLoginTimeStr into the default time zone.
			viewLatestLoginTime.setText(CommonUtils.isStringEmpty(user.getLatest_login_time()) ? "\u4ece\u672a\u767b\u9646" : getLatestLoginTimeStr(user.getLatest_login_time()));

			CardView cardView = (CardView) findViewById(R.id.cvOnline);
			// The online indicator color switches on isOnline.
			cardView.setCardBackgroundColor(user.isOnline()?0xFF42C958:0xFFE7B880);

			// A blank (after trim) whats-up leaves whatever text the layout already holds.
			if(!CommonUtils.isStringEmpty(user.getWhatsUp(), true))
			{
				viewWhatsup.setText(user.getWhatsUp());
			}

			// A blank description shows "-" so the row is not left empty.
			if(!CommonUtils.isStringEmpty(user.getUserDesc(), true))
			{
				viewOtherCaption.setText(user.getUserDesc());
			}
			else
			{
				viewOtherCaption.setText("-");
			}

			//==============================================================================================
			final int statusImgResId = user.isMan()?R.drawable.sns_friend_list_form_item_male_img:R.drawable.sns_friend_list_form_item_female_img;

			// setCompoundDrawables draws using the drawable's current bounds, so the bounds must
			// be set to its minimum size first or the gender icon would not show.
			Drawable drawable = getResources().getDrawable(statusImgResId);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			viewStatus.setCompoundDrawables(null, null, drawable, null);
			//==============================================================================================

			// 未设置头像时就不显示一个暂位图来了
			if(!CommonUtils.isStringEmpty(this.friendInfoForInit.getUserAvatarFileName()))
			{
				ImageCacheLoader.loadAvatarImgWithGlide(this
						, this.friendInfoForInit.getUser_uid()
						, this.friendInfoForInit.getUserAvatarFileName()
						, viewAvadar
						, 35
						, R.drawable.default_avatar_yuan_70_3x
						, true, true);
			}

			// 刷新备注
			refreshToViewForRemark(user);
		}
		else
		{
			// Null data, or data of another type, is logged and shown in a warning toast instead
			// of being rendered.
			Log.w(TAG, "dateToView="+data);

			WidgetUtils.showToast(FriendInfoActivity.this, "dateToView="+data, WidgetUtils.ToastType.WARN);
		}

		// 防御性编程，在数据异常时给用户一个明确的提示信息，因为如果不做者拦截android系统弹出的错误信息
		// 是不好理解它想表达什么意思的
		if(this.friendInfoForInit == null)
		{
			// A null entity ends with an error dialog and returns before the count query below,
			// which needs the uid.
			new AlertDialog.Builder(FriendInfoActivity.this)
					.setTitle("\u63d0\u793a")
					.setMessage("APP\u51fa\u73b0\u4e86\u672a\u77e5\u5f02\u5e38\uff0c\u8bf7\u9000\u51fa\u540e\u518d\u91cd\u65b0\u542f\u52a8\u5e94\u7528\uff01")
					.setPositiveButton($$(R.string.general_ok), null)
					.show();
			return;
		}

		// 尝试请求更新照片及语音的数量显示
		new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(FriendInfoActivity.this, this.friendInfoForInit.getUser_uid()) {
			@Override
			protected void onPostExecute_findPhotoCount(int count) {
				if(count > 0) {
					layoutOfPhotos.setVisibility(View.VISIBLE);
					viewPhotosCount.setVisibility(View.VISIBLE);
					viewPhotosCount.setText(String.valueOf(count));
				}
				else {
					viewPhotosCount.setVisibility(View.GONE);
				}
			}

			@Override
			protected void onPostExecute_findPVoiceCount(int count) {
				if(count > 0) {
					layoutOfPVoices.setVisibility(View.VISIBLE);
					viewPVoicesCount.setVisibility(View.VISIBLE);
					viewPVoicesCount.setText(String.valueOf(count));
				}
				else {
					viewPVoicesCount.setVisibility(View.GONE);
				}
			}
		}
		.execute();
	}

	private void refreshToViewForRemark(RosterElementEntity user)
	{
		// The nickname is set again because onActivityResult calls this method on its own with the
		// cached entity. For non-friends only the nickname changes.
		viewNickname.setText(user.getNickNameWithRemark());

		// 动态显示还是隐藏备注控件
		if(isFriend())
		{
			// 有备注时昵称才显示
			if(!CommonUtils.isStringEmpty(user.getFriendRemark()))
				viewOriginalNickname.setVisibility(View.VISIBLE);
			else
				viewOriginalNickname.setVisibility(View.GONE);

			// Texts are set even when blank; the checks below decide whether those rows are
			// visible.
			viewMobileNum.setText(user.getFriendMobileNum());
			viewMoreDesc.setText(user.getFriendMoreDesc());

			// 手机号
			if(!CommonUtils.isStringEmpty(user.getFriendMobileNum(), true)) // true 代表先对字符串trim
			{
				// A row and its separator are shown or hidden together, so a hidden row never
				// leaves a stray line.
				layoutMobileNum.setVisibility(View.VISIBLE);
				viewMobileNumHSeperator.setVisibility(View.VISIBLE);
			}
			else
			{
				layoutMobileNum.setVisibility(View.GONE);
				viewMobileNumHSeperator.setVisibility(View.GONE);	// 用户未填写mob_num时，此控件就会显示一个空水平线很无心感，故一起隐藏之
			}

			// 更多备注
			if(!CommonUtils.isStringEmpty(user.getFriendMoreDesc(), true)) // true 代表先对字符串trim
			{
				layoutMoreDesc.setVisibility(View.VISIBLE);
				viewMoreDescHSeperator.setVisibility(View.VISIBLE);
			}
			else
			{
				layoutMoreDesc.setVisibility(View.GONE);
				viewMoreDescHSeperator.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected DataFromServer queryData(String... extraParams)
	{
		// Nothing is queried: loading on create is disabled and the entity comes from the intent.
		return null;
	}

// --------------------------------------------------------------------------------------- Override(DataLoadableActivity) Methods end

// --------------------------------------------------------------------------------------- Override(ToolbarActivity) Methods begin
	public void showMenuWindow()
	{
		View.OnClickListener itemsOnClick = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The popup closes before the tapped item is handled.
				menuWindow.dismiss();
				int id = v.getId();

				if(id == R.id.sns_friend_info_popmenu_dialog_btn_delete)
				{
					// Deletion needs confirmation first; on OK a DeleteFriendAsync runs with the
					// current entity.
					new AlertDialog.Builder(self())
							.setTitle(R.string.roster_list_delete_title)
							.setMessage(MessageFormat.format($$(R.string.roster_list_delete_confirm_message), friendInfoForInit.getNickNameWithRemark()))
							.setPositiveButton(R.string.general_ok, (arg0, arg1) ->
							{
								DeleteFriendAsync task = new DeleteFriendAsync(self());
								task.execute(friendInfoForInit);
							})
							.setNegativeButton(R.string.general_cancel, null)
							.show();
				}
			}
		};

		/* 实例化更多菜单弹窗 */
		menuWindow = new MorePopWindow(this, itemsOnClick);

		/* 设置弹窗位置 */
		menuWindow.showAtLocation(findViewById(R.id.sns_friend_info_MainLL), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results other than OK return early, so super.onActivityResult is skipped for them too.
		if(resultCode != RESULT_OK)
			return;

		if(requestCode == REQUEST_CODE_FOR_GO_TO_REMARK_EDIT)
		{
			// 再尝试重新加载该好友信息，以让信息更新显示（例如：从备注编辑界面返回时进行调用，即可实时显示最新的备注值）
			if(this.friendInfoForInit != null)
			{
				FriendsListProvider flp = MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider();

				// The remark values come from the roster cache entry for this uid, not from
				// friendInfoForInit. If the uid is no longer cached, the view stays as it was.
				RosterElementEntity _friendInfoCached = flp.getFriendInfoByUid2(this.friendInfoForInit.getUser_uid());
				if(_friendInfoCached != null)
				{
					refreshToViewForRemark(_friendInfoCached);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 更多菜单弹窗（含删除好友） */
	private class MorePopWindow extends ChoiceItemPopWindow
	{
		/**
		 * Delete is routed to the listener passed in by showMenuWindow; cancel uses the base
		 * class's cancel listener.
		 */
		private Button btnDelete = null;
		private Button btnCancel = null;

		public MorePopWindow(Activity context, View.OnClickListener itemsOnClick)
		{
			super(context, itemsOnClick, R.layout.sns_friend_info_popmenu_dialog, R.id.sns_friend_info_popmenu_dialog_pop_layout);
		}

		@Override
		protected void initContentViewComponents(View mMenuView)
		{
			btnDelete = (Button) mMenuView.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete);
			btnCancel = (Button) mMenuView.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_cancel);

			// 取消按钮
			btnCancel.setOnClickListener(createCancelClickListener());
			// 设置按钮监听
			btnDelete.setOnClickListener(mItemsOnClick);
		}
	}
// --------------------------------------------------------------------------------------- Override(ToolbarActivity) Methods end

// --------------------------------------------------------------------------------------- Methods begin
	private static String getLatestLoginTimeStr(String loginTimestr)
	{
		// Formats the login timestamp string with the pattern yyyy-MM-dd HH:mm after converting it
		// to the default time zone.
		return TimeToolKit.convertTimstampToDefaultTimeZone(loginTimestr
				, "yyyy-MM-dd HH:mm");
	}

	/**
	 * Static, so other activities can use it. It only opens the message dialog, and every check in
	 * sendAddFriendRequest runs after the user presses submit.
	 */
	public static void sendAddFriendRequestWidthDialog(final Activity activity, final String friendUserUid, final String friendUserNickName, final int maxDefaultFriend)
	{
		// 需要让用户写一些想向好友说的话，所以此处需用对话框提问方式进行
		SendLoverRequestUIWrapper uil = new SendLoverRequestUIWrapper(activity, friendUserNickName){
			@Override
			protected void sendRequest(String saySomethingToHim)
			{
				// 开始正式发送添加好友请求
				sendAddFriendRequest(activity, friendUserUid, friendUserNickName, maxDefaultFriend, saySomethingToHim);
			}
		};

		uil.show();
	}

	public static void sendAddFriendRequest(final Activity activity, final String friendUserUid, final String friendNickName, final int defaultMaxAllowedNum, final String saySomethingToHim)
	{
		// Checks run in this order: null uid, self, already a friend, friend limit. Each failure
		// returns without contacting the server.
		if(friendUserUid == null)
			return;

		// 判断下用户是否添加自已为好友（取不到本地用户信息时不做此判断，由服务端拒绝）
		RosterElementEntity localUserInfo = MyApplication.getInstance(activity).getIMClientManager().getLocalUserInfo();
		if(localUserInfo != null && friendUserUid.equals(localUserInfo.getUser_uid()))
		{
			WidgetUtils.showToastLong(activity, activity.getString(R.string.sns_friend_info_form_add_self_tip), WidgetUtils.ToastType.WARN);
			return;
		}

		// 好友已经是您的好友，不要重复添加
		if(MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider().isUserInRoster2(friendUserUid))
		{
			WidgetUtils.showToastLong(activity, MessageFormat.format(activity.getString(R.string.sns_friend_info_form_has_friend_tip), friendNickName), WidgetUtils.ToastType.WARN);
			return;
		}

		// 小于等于0表示不限制最大好友数，如果用户已经达到了最大数量，则本次不允许再请求
		if(defaultMaxAllowedNum > 0 && MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider().size() >= defaultMaxAllowedNum) // 用户名好友数量超限
		{
			new AlertDialog.Builder(activity)
					.setTitle(MessageFormat.format(activity.getString(R.string.sns_friend_info_form_info_more_than_one_hint_title), defaultMaxAllowedNum))
					.setMessage(MessageFormat.format(activity.getString(R.string.sns_friend_info_form_info_more_than_one_hint_msg), defaultMaxAllowedNum))
					.setPositiveButton(R.string.general_ok, null).show();
			return;
		}

		// 干完上面例行公事的检查后，正式向服务器发送好友申请
		new DataLoadingAsyncTask2<String, Integer, DataFromServer>(activity) {
			@Override
			protected void onPostExecuteImpl(Object success) {
				int returnCode = Integer.parseInt((String) success);
				if(returnCode == 0)
				{
					ToolKits.showCommonTosat(activity, true, R.string.sns_friend_info_form_request_success, Toast.LENGTH_SHORT);
				}
				else
				{
					// 显示错误码对应的错误描述
					String errorMsg = ErrorCode.Companion.getErrorDesc(returnCode);
					ToolKits.showCommonTosat(activity, true, errorMsg, Toast.LENGTH_SHORT);
				}

				// 如果Activity还存在，则再返回上个界面
				if(!activity.isFinishing())
					activity.finish();
			}

			@Override
			protected DataFromServer doInBackground(String... params) {
				// The JSON body holds the target uid, the local uid (null when local info is
				// missing) and the typed message.
				Map<String, String> dto = new HashMap<>();
				dto.put("friendUserUid", friendUserUid);
				dto.put("localUserUid", localUserInfo == null ? null : localUserInfo.getUser_uid());
				dto.put("desc", saySomethingToHim);

				DataFromClient requestFS = DataFromClient.n()
						.setProcessorId(1008)
						.setJobDispatchId(3)
						.setActionId(24)
						.setNewData(new Gson().toJson(dto));

				// The request goes through the shared default HTTP service and returns the
				// server's reply.
				return HttpServiceFactory4AJASONImpl.getInstance().getDefaultService().sendObjToServer(requestFS);
			}
		}.execute();
	}
// --------------------------------------------------------------------------------------- Methods end

// --------------------------------------------------------------------------------------- Inner Classes begin

	private static class DeleteFriendAsync extends NewAsyncTask<RosterElementEntity, Integer, DataFromServer>
	{
		private final Context context;
		private RosterElementEntity friendInfoForInit = null;

		public DeleteFriendAsync(Context context)
		{
			this.context = context;
		}

		@Override
		protected DataFromServer doInBackground(RosterElementEntity... params)
		{
			if (params != null && params.length > 0)
			{
				// Only the first parameter is used; an empty call returns null, which
				// onPostExecute treats as a failure.
				this.friendInfoForInit = params[0];
				return deleteSelectedFriend(this.friendInfoForInit);
			}

			return null;
		}

		@Override
		protected void onPostExecute(DataFromServer result)
		{
			try
			{
				// On success, the alarm matching this uid is found with getAlarmIndex and removed.
				// Then the friend is dropped from the in-memory roster, with a toast only if the
				// removal succeeds, and the main screen is started.
				if (result != null && result.isSuccess())
				{
					// 删除添加此好友的信息通知
					int position = MyApplication.getInstance(this.context).getIMClientManager().getAlarmsProvider().getAlarmIndex(4, this.friendInfoForInit.getUser_uid());
					MyApplication.getInstance(this.context).getIMClientManager().getAlarmsProvider().removeAlarm(context, position, true, true, true);

					FriendsListProvider friendsListProvider = MyApplication.getInstance(this.context).getIMClientManager().getFriendsListProvider();
					if(friendsListProvider != null)
					{
						// 删除内存中的好友信息
						if(friendsListProvider.remove(this.friendInfoForInit.getUser_uid()))
						{
							WidgetUtils.showToast(this.context, MessageFormat.format(this.context.getString(R.string.roster_list_delete_return_success), this.friendInfoForInit.getNickNameWithRemark()), WidgetUtils.ToastType.OK);
						}
					}

					// 返回主界面
					Intent intent = new Intent(this.context.getPackageName() + ".main");
					this.context.startActivity(intent);
				}
				else
				{
					// On failure, the toast shows the friend's name and the server return value,
					// or "-" when there was no result.
					WidgetUtils.showToast(this.context, MessageFormat.format(this.context.getString(R.string.roster_list_delete_return_failure), this.friendInfoForInit.getNickNameWithRemark(), result == null ? "-" : result.getReturnValue()), WidgetUtils.ToastType.WARN);
				}
			}
			catch(Exception eee)
			{
				// Any exception here is only logged; the user sees nothing further.
				Log.w(TAG, eee);
			}
		}

		private DataFromServer deleteSelectedFriend(RosterElementEntity selectedFriend)
		{
			if(selectedFriend != null)
			{
				// The local uid comes from the IM client manager's local user info. A null
				// selectedFriend returns null, which onPostExecute reports as a failure.
				return HttpRestHelper.submitDeleteFriendToServer(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid(), selectedFriend.getUser_uid());
			}

			return null;
		}
	}

	/**
	 * 发送加好友请求的输入界面（可输入想对对方说的话）.
	 */
	private static abstract class SendLoverRequestUIWrapper
	{
		/**
		 * The dialog body is inflated in the constructor, so it is ready before show is called.
		 * Subclasses supply sendRequest.
		 */
		private View layout = null;

		private Activity activity;
		private String nickNameOfFriend;
		private TextView editSaySomething = null;

		public SendLoverRequestUIWrapper(Activity aThis, String nickNameOfFriend)
		{
			this.activity = aThis;
			this.nickNameOfFriend = nickNameOfFriend;

			initViews();
		}

		private void initViews()
		{
			LayoutInflater factory = this.activity.getLayoutInflater();
			this.layout = factory.inflate(R.layout.sns_friend_request_send_form,
					(ViewGroup)this.activity.findViewById(R.id.sns_friend_request_send_form_LL));

			editSaySomething = (TextView) layout.findViewById(R.id.sns_friend_request_send_form_editSaySomthing);
			// The hint is formatted with the target's nickname.
			editSaySomething.setHint(MessageFormat.format(this.activity.getString(R.string.sns_friend_request_send_form_request_saysomething_hint), this.nickNameOfFriend));
		}

		public void show()
		{
			new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.sns_friend_info_form_info_add_friend))
					.setView(layout)
					.setPositiveButton(activity.getString(R.string.sns_friend_request_send_form_submit_btn_txt), ((dialog, whichButton) -> {
						// TextView text is converted with String.valueOf, so an empty field gives
						// an empty string, never null.
						String saySomethingToHim = String.valueOf(editSaySomething.getText());
						sendRequest(saySomethingToHim);
					}))
					.setNegativeButton(activity.getString(R.string.general_cancel), (dialog, whichButton) -> dialog.dismiss())
					.show();
		}

		/**
		 * Called from the positive button only; cancel just dismisses.
		 */
		protected abstract void sendRequest(String saySomething);
	}

	/**
	 * 预览用户照片：显示用户照片的小缩略图。
	 */
	public class PreviewPhotosAsyncTask extends AsyncTask<Object, Integer, DataFromServer>
	{
		/**
		 * This is a non-static inner class, so it reads friendInfoForInit and calls findViewById
		 * on the enclosing activity.
		 */
		private Context parentActivity = null;

		public PreviewPhotosAsyncTask(Context _parentActivity)
		{
			this.parentActivity = _parentActivity;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// A null entity gives a null result, so no previews are shown.
			return friendInfoForInit == null ? null : HttpRestHelper.queryPhotosPreviewListFromServer(friendInfoForInit.getUser_uid());
		}

		@Override
		protected void onPostExecute(DataFromServer result)
		{
			if(result != null && result.isSuccess())
			{
				try
				{
					// 解析返回结果
					Gson g = new Gson();
					// The return value is JSON for a list of rows. Each row's first element is a
					// photo file name, and its thumbnail is requested with the "th_" prefix.
					Vector plist = g.fromJson((String)result.getReturnValue(), new TypeToken<Vector<Vector>>(){}.getType());
					if(plist.size() > 0)
					{
						ViewGroup forViewGroup = (ViewGroup) findViewById(R.id.sns_friend_list_form_item_photos_previewLL);
						// There are four preview slots; rows fill them in order, so the first row
						// goes into the first view.
						ImageView[] forViews = new ImageView[] {(ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview1View)
								, (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview2View)
								, (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview3View)
								, (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview4View)};

						// The preview strip is shown only when at least one row came back.
						forViewGroup.setVisibility(View.VISIBLE);

						int viewIndex = 0;
						for(Vector v : (Vector<Vector>)plist)
						{
							String tmpFileName = (String)v.get(0);

							ImageView iv = forViews[viewIndex];
							iv.setVisibility(View.VISIBLE);

							ImageCacheLoader.loadImgWithGlide(parentActivity
									, UploadPhotoHelper.getPhotoDownloadURL(parentActivity, "th_"+tmpFileName)
									, null
									, iv
									, 6
									, R.drawable.common_default_img_no_border_50dp_3x_r18px
									, -1
									, false
									, false);
							viewIndex++;
						}
					}
				}
				catch (Exception e)
				{
					// Parse or load errors are logged; any slots already filled stay visible.
					Log.w(PreviewPhotosAsyncTask.class.getSimpleName(), e.getMessage(), e);
				}
			}
		}
	}
// --------------------------------------------------------------------------------------- Inner Classes end
}
