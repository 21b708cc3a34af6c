/*
 * Renders a conversation's messages as rows of a ListView and handles taps on them. The data comes
 * from the subclass through getChattingDatas(). getView picks a layout and a
 * ChattingListViewHolder by message type and direction. Revoked, system-info and red-packet-notice
 * rows return early with only time and text. Every other row gets content, avatar and send-failed
 * click listeners, created once per inflated view and rebound to the current position on each
 * bind. A scroll listener records whether the last row is visible, and notifyDataSetChanged uses
 * that to keep the list pinned to the bottom. Voice playback state is shared with an anonymous
 * VoicePlayerWrapper through _currentVoicePlayingCME, and the owner must call forParentDestraoy to
 * release it.
 */
package com.renvovan.rainbowchat.logic.chat_root;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.IntentFactory;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.normerex.activity.wallet.PacketInfoActivity;
import com.normerex.view.PacketPopup;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.impl.VoicePlayerWrapper;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.logic.chat_root.model.RedPacket;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.network.im.MsgType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * 聊天界面的聊天记录列表的Adapter：
 * 1) 普通聊天时可直接使用;
 * 2) 如果需要处理个性化交互，可重写本Adapter;
 */
public abstract class AbstractChattingListAdapter extends AListAdapter2<Message> {
	/**
	 * Log tag, shared by the static onMessageClick and the inner listeners.
	 */
	private final static String TAG = AbstractChattingListAdapter.class.getSimpleName();

	/**
	 * May be null; the scroll listener is only installed when it is set, and showLastItem scrolls
	 * this view.
	 */
	protected ListView theListView = null;
	/** 用户界面列表是否滑动到底部了的标识 */
	private boolean lastItemVisible = true;
	/** 当前界面聊天的对象UID（好友UID、群ID均在此） */
	protected String friendUID = null;
	/** 图片内容动态下载器，用于当收到对方发过来的图片消息时，根据相应的http地址自动从网络获得对应图片的功能 */
	protected AsyncBitmapLoader asyncLoader = null;

	/** 语音播放包装类 */
	private VoicePlayerWrapper voicePlayerWrapper = null;
	/** 实现VoicePlayerWrapper中的抽象方法的本地成员变量 */
	private Message _currentVoicePlayingCME = null;

	/** 是否启动写点击的消息到缓存机制的标识，true写，false不写 */
	private boolean needDump = true;

	/**
	 * When true, tapping an incoming sender's avatar does nothing; tapping your own avatar still
	 * opens UserActivity.
	 */
	private boolean onlyChat;
	/** 群成员身份标识（按uid）：1为管理员，其它为群主 */
	private Map<String, Integer> mapTag = new HashMap<>();

	/**
	 * 通知数据集内容有改动了（用户在列表底部时滚动到最后一行）。
	 */
	@Override
	public void notifyDataSetChanged() {
		// The base refresh runs first so the list's count already includes new rows when
		// selectionLastLine jumps to count - 1.
		super.notifyDataSetChanged();
		// Only scrolls if the user was already at the bottom, so someone reading older history is
		// not pulled down by an incoming message.
		selectionLastLine();
	}

	/**
	 * 构造方法。
	 *
	 * @param context Context上下文
	 * @param theListView 安卓界面上的消息展示ListView的视图实例
	 * @param friendUID 当前聊天的对象uid
	 * @param needDump	true表示需要执行消息缓存，否则本次将不执行消息缓存
	 */
	public AbstractChattingListAdapter(Activity context, ListView theListView, String friendUID, boolean needDump) {
		super(context, -1);

		this.theListView = theListView;
		this.friendUID = friendUID;
		// Copied into every ContentOnClickListener that getView creates.
		this.needDump = needDump;

		/** 生成当前界面对应的图片动态加载器：对方发过来的图片消息，图片将根据相应的http链接动态加载 */
		this.asyncLoader = new AsyncBitmapLoader(SendImageHelper.getSendPicSavedDirHasSlash(context));

		// voice播放准备
		voicePlayerWrapper = new VoicePlayerWrapper(context, this)
		{
			/**
			 * 获得当前正在播放音频的消息实体（保存在外围Adapter的成员变量中）。
			 *
			 * @return
			 */
			@Override
			protected Message getCurrentVoicePlayingCME()
			{
				// The playing message lives in the adapter field, so the wrapper and
				// setupPlayStatusForVoiceView see the same state.
				return _currentVoicePlayingCME;
			}

			/**
			 * 设置当前正在播放音频的消息实体（保存在外围Adapter的成员变量中）。
			 *
			 * @param currentVoicePlayingCME
			 */
			@Override
			protected void setCurrentVoicePlayingCME(Message currentVoicePlayingCME)
			{
				// The wrapper writes the playing message back here; getView then reflects it on
				// the next refresh.
				_currentVoicePlayingCME = currentVoicePlayingCME;
			}
		};

		/*-------------------------------------------------------------------------------- begin创建当前聊天列表的OnScrollListener监听器 */
		if(this.theListView != null)
		{
			// A ListView holds a single OnScrollListener, so this replaces any listener installed
			// earlier on the same view.
			this.theListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				// Latest values from onScroll. onScrollStateChanged does not receive
				// firstVisibleItem, so it reads the copy stored here.
				int firstVisibleItem, lastVisibleIndex, totalItemCount;

				/**
				 * 滑动状态变化时的回调函数
				 */
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Only the idle state acts, so onScrollToTop fires once scrolling stops at the
					// top, not repeatedly during a fling.
					switch (scrollState) {
						// 当不滚动时
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							// Uses the firstVisibleItem saved by the last onScroll; 0 means the
							// first row is at least partly on screen.
							if (firstVisibleItem == 0) {
								onScrollToTop();
							}
							break;

						default:
							break;
					}
				}

				/**
				 * 本scroll时的回调函数
				 */
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// n is the index just past the last visible row. Example: first 10, 8 visible,
					// 18 total gives n = 18, which equals the total, so the bottom is showing. An
					// empty list (0 + 0 == 0) also counts as the bottom.
					int n = firstVisibleItem + visibleItemCount;
					if (n == totalItemCount) {
						setLastItemVisible(true);
						// onScroll fires many times while the bottom stays visible, so
						// onScrollToBottom can be called repeatedly and overrides must tolerate
						// that. In the example above, lastVisibleIndex becomes 17.
						onScrollToBottom();
					} else {
						setLastItemVisible(false);
					}
					lastVisibleIndex = n - 1;
					this.totalItemCount = totalItemCount;

					// The parameter shadows the field, so this. is needed to store it.
					this.firstVisibleItem = firstVisibleItem;
				}

			});
		}
		/*-------------------------------------------------------------------------------- end创建当前聊天列表的OnScrollListener监听器 */
	}

	/**
	 * The single source of rows. getItemViewType, createListData and getView all index it by
	 * position, so its order must match what the list shows.
	 */
	protected abstract ArrayListObservable<Message> getChattingDatas();
	/**
	 * 发送图片、语音消息的动作实现（真正发送动作由子类实现）。
	 *
	 * @param msgType	图片、语音或其它类型消息的标识int
	 * @param localDatas true表示本消息（图片或语音）是本地内容
	 * @param uploadUseFileName 要上传的文件的文件名（含扩展名的完整文件名）
	 * @param httpsoftlink 服务器http上要"引用"上传文件时的链接地址url
	 */
	protected abstract void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean localDatas, String uploadUseFileName, String httpsoftlink);
	/**
	 * 发送失败的消息的重发实现。
	 *
	 * @param itemEntity 待重发消息的条目实体
	 */
	protected abstract void reSendImpl(Message itemEntity);

	/**
	 * 是否需要显示群昵称
	 */
	protected boolean isShowNickName() {
		// Default false hides sender names and role badges on incoming rows; returning true lets
		// getView show them.
		return false;
	}

	/**
	 * 列表滚动到底部时的回调，子类可按需重写。
	 */
	protected void onScrollToBottom() {
	}

	/**
	 * 列表滚动到顶部且停止滚动时的回调，子类可按需重写。
	 */
	protected void onScrollToTop() {
	}

	/**
	 * Starts true, so the first notifyDataSetChanged before any scrolling jumps to the last
	 * message.
	 */
	public boolean isLastItemVisible() {
		return lastItemVisible;
	}
	/**
	 * Only the scroll listener changes this, from onScroll.
	 */
	private void setLastItemVisible(boolean lastItemVisible) {
		this.lastItemVisible = lastItemVisible;
	}

	/**
	 * Read by HeadIconOnClickListener at tap time, so a change applies to rows that are already
	 * shown.
	 */
	public void setOnlyChat(boolean onlyChat){
		this.onlyChat=onlyChat;
	}

	/**
	 * Replaces the map reference used by getView. Value 1 shows the manager badge, any other value
	 * shows the owner badge, and a uid that is absent hides the badge.
	 */
	public void setMapTag(Map<String, Integer> mapTag){
		this.mapTag=mapTag;
	}

	/**
	 * The view type combines message type and direction, so a recycled convertView only ever comes
	 * from a row with the same layout. This is what makes the holder cast in getView valid.
	 * getViewTypeCount must cover every value returned here.
	 */
	@Override
	public int getItemViewType(int position) {
		Message entity = getChattingDatas().get(position);
		return ChattingListItemTypeManager.getInstance().getItemViewType(entity.getMsgType(), entity.isOutgoing());
	}
	/**
	 * 返回聊天列表中所有消息的类型个数
	 *
	 * @see com.selsatec.android.widget.AListAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return ChattingListItemTypeManager.getInstance().getViewTypeCount();
	}

	@Override
	protected ArrayList<Message> createListData() {
		// The base adapter's items come from getChattingDatas(), which getView and getItemViewType
		// also index by position.
		return getChattingDatas().getDataList();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// getItem in the listeners and this lookup must resolve the same position to the same
		// message.
		final Message entity = getChattingDatas().get(position);//获得列表数据实体

		final int itemType = entity.getMsgType();
		final boolean isOutgoing = entity.isOutgoing();

		ChattingListViewHolder holder = null;
		// New rows inflate a type and direction specific layout and build their holder and
		// listeners once. Recycled rows reuse both and only update positions below.
		if (convertView == null) {
			convertView =
					AbstractChattingListAdapterExt.inflateChattingListItemView(this.layoutInflater, itemType, isOutgoing);
			// An inflation that throws yields no view, and null is returned for that row.
			if (convertView == null) {
				return null;
			}

			// render content的M-V-C模式的holderView
			if (itemType == MsgType.TYPE_SYSTEAM$INFO)
			{
				// System-info, red-packet-notice and revoked rows hold only time and content views
				// and no listeners, which is why their rendering returns before the listener
				// rebinding.
				final ChattingListViewHolder h = new ChattingListViewHolder();
				h.mvSendTime_v2020 = convertView.findViewById(R.id.mv_sendtime2020);
				h.mvContent = convertView.findViewById(R.id.mv_chatcontent);
				holder = h;
			} else if (itemType == MsgType.TYPE_REDPACKET$NOTIFY) // 红包通知消息显示
			{
				final ChattingListViewHolder h = new ChattingListViewHolder();
				h.mvSendTime_v2020 = convertView.findViewById(R.id.mv_sendtime2020);
				h.mvContent = convertView.findViewById(R.id.mv_chatcontent);
				holder = h;
			} else if (itemType == MsgType.TYPE_REVOKE) // 消息被撤回显示
			{
				final ChattingListViewHolder h = new ChattingListViewHolder();
				h.mvSendTime_v2020 = convertView.findViewById(R.id.mv_sendtime2020);
				h.mvContent = convertView.findViewById(R.id.mv_chatcontent);
				holder = h;
			} else {
				final ChattingListViewHolder h = new ChattingListViewHolder();

				// Every other type shares one holder shape; views a layout lacks simply come back
				// null from findViewById.
				h.msgType = itemType;
				h.mvSendTime_v2020 = convertView.findViewById(R.id.mv_sendtime2020);
				h.mvContentMainLayout = convertView.findViewById(R.id.mv_chatcontent_main_layout);
				h.mvContent = convertView.findViewById(R.id.mv_chatcontent);
				h.mvChatSendFaild = convertView.findViewById(R.id.mv_chat_send_faild);
				h.mvUserHead = convertView.findViewById(R.id.mv_userhead);
				h.mvUserName = convertView.findViewById(R.id.mv_username);
				h.tvIdentify=convertView.findViewById(R.id.tvIdentify);
				h.evSendstatusSencondaryLayout = convertView.findViewById(R.id.ev_sendstatus_sencondary_ll);
				h.evSendstatusSencondaryHintView = convertView.findViewById(R.id.ev_sendstatus_sencondary_viewHint);
				h.evContent_playStatus = convertView.findViewById(R.id.ev_chatcontent_playStatus_for_voice);
				h.evGiftRotateEfectView = convertView.findViewById(R.id.ev_chatcontent_gift_rotate_efectView);
				h.evDialogueForGiftView = convertView.findViewById(R.id.ev_chatcontent_dialogue_4getgift);
				h.evPriceForSendView = convertView.findViewById(R.id.ev_chatcontent_price_4sendgift);
				h.ev_chatcontent_fileicon_forFile = convertView.findViewById(R.id.ev_chatcontent_fileicon_forFile);
				h.ev_chatcontent_filesize_forFile = convertView.findViewById(R.id.ev_chatcontent_filesize_forFile);
				h.ev_chatcontent_previewimg_forShorVideo = convertView.findViewById(R.id.ev_chatcontent_previewimg_forShortVideo);
				h.ev_chatcontent_headicon_forContact = convertView.findViewById(R.id.ev_chatcontent_headicon_forContact);
				h.ev_chatcontent_desc_forContact = convertView.findViewById(R.id.ev_chatcontent_desc_forContact);
				h.ev_chatcontent_previewimg_forLocation = convertView.findViewById(R.id.ev_chatcontent_previewimg_forLocation);
				h.ev_chatcontent_desc_forLocation = convertView.findViewById(R.id.ev_chatcontent_desc_forLocation);
				h.tvRedPacket = convertView.findViewById(R.id.tvRedPacket);

				// Listeners are stored in the holder so a recycled row can be re-pointed to a new
				// position without allocating new ones.
				h.evProgressBar = convertView.findViewById(R.id.ev_chatcontent_Progress);
				ContentOnClickListener rol = new ContentOnClickListener(this.needDump);
				h.mvContentMainLayout.setOnClickListener(rol);
				h.contentOnClickListener = rol;

				HeadIconOnClickListener hioc = new HeadIconOnClickListener();
				h.mvUserHead.setOnClickListener(hioc);
				h.headIconOnClickListener = hioc;

				// Some layouts have no send-failed icon, so this listener may be absent; the
				// rebinding below repeats the same null check.
				if (h.mvChatSendFaild != null) {
					SendFailedImageOnClickListener sfioc = new SendFailedImageOnClickListener();
					h.mvChatSendFaild.setOnClickListener(sfioc);
					h.sendFialedOnClickListener = sfioc;
				}

				holder = h;

			}

			// The tag carries the holder to the recycle path below.
			convertView.setTag(holder);
		} else {
			holder = (ChattingListViewHolder) convertView.getTag();
		}


		// Revoked, system-info and red-packet-notice rows are handled first and return, since
		// their holders have no listeners to rebind.
		if(itemType == MsgType.TYPE_REVOKE)// 消息被撤回显示逻辑
		{
			// 显示聊天消息的发生时间UI
			holder.mvSendTime_v2020.setText(entity.getDateHuman());
			holder.mvSendTime_v2020.setVisibility(entity.isShowTopTime() ? View.VISIBLE : View.GONE);

			// For a revoked row, the text holds a RevokedMeta JSON that is turned into a readable
			// sentence.
			String desc = MessageExt.getMessageContentPreviewForRevoked(context, RevokedMeta.fromJSON(entity.getText()));
			((TextView)holder.mvContent).setText(desc);

			return convertView;
		}
		if(itemType == MsgType.TYPE_SYSTEAM$INFO) {
			// 显示聊天消息的发生时间UI
			holder.mvSendTime_v2020.setText(entity.getDateHuman());
			holder.mvSendTime_v2020
					.setVisibility(entity.isShowTopTime() ? View.VISIBLE : View.GONE);

			String desc = entity.getText();

			((TextView)holder.mvContent).setText(desc);

			return convertView;
		}
		if(itemType == MsgType.TYPE_REDPACKET$NOTIFY) {
			// 显示聊天消息的发生时间UI
			holder.mvSendTime_v2020.setText(entity.getDateHuman());
			holder.mvSendTime_v2020
					.setVisibility(entity.isShowTopTime() ? View.VISIBLE : View.GONE);

			// The text is parsed as RedPacket JSON. A src or dest name equal to the local user's
			// nickname is replaced by the localized "you" string before both are formatted into
			// packet_notify, src first.
			RedPacket packet=new Gson().fromJson(entity.getText(),RedPacket.class);
			if(packet.getSrc_user().equals(MyApplication.user.getNickname())){
				packet.setSrc_user(context.getString(R.string.you));
			}
			if(packet.getDest_user().equals(MyApplication.user.getNickname())){
				packet.setDest_user(context.getString(R.string.you));
			}
			String desc = context.getString(R.string.packet_notify,packet.getSrc_user(),packet.getDest_user());
			((TextView)holder.mvContent).setText(desc);

			return convertView;

		}


		// Positions are reset on every bind because a recycled view now shows a different message;
		// a stale position would act on the wrong row.
		final ContentOnClickListener rol = (ContentOnClickListener)holder.contentOnClickListener;
		rol.setPosition(position);
		final HeadIconOnClickListener hioc = (HeadIconOnClickListener)holder.headIconOnClickListener;
		hioc.setPosition(position);
		if (holder.mvChatSendFaild != null) {
			final SendFailedImageOnClickListener sfioc = (SendFailedImageOnClickListener)holder.sendFialedOnClickListener;
			sfioc.setPosition(position);
		}



		// 显示聊天消息的发生时间UI
		holder.mvSendTime_v2020.setText(entity.getDateHuman());
		holder.mvSendTime_v2020
				.setVisibility(entity.isShowTopTime() ? View.VISIBLE : View.GONE);

		// Outgoing rows never show a name.
		if (isOutgoing) {
			// 作为自已发出的消息，消息的"发送者"肯定是自已，不需要显示昵称
			holder.mvUserName.setVisibility(View.GONE);
		} else {
			// 显示发送者昵称
			if(isShowNickName() && !CommonUtils.isStringEmpty(entity.getSenderDisplayName(), true)){
				holder.mvUserName.setVisibility(View.VISIBLE);
				holder.mvUserName
						.setText(entity.getSenderDisplayName());

				// Badge per sender uid: value 1 shows "manager" tinted opaque green, any other
				// value shows "owner" tinted opaque yellow.
				if(mapTag.containsKey(entity.getSenderId())){
					holder.tvIdentify.setVisibility(View.VISIBLE);
					if(mapTag.get(entity.getSenderId())== 1) {
						//管理员
						holder.tvIdentify.setText(R.string.manager);
						holder.tvIdentify.setBackgroundTintList(ColorStateList.valueOf(0xFF0BCA67));
					}
					else {
						//群主
						holder.tvIdentify.setText(R.string.owner);
						holder.tvIdentify.setBackgroundTintList(ColorStateList.valueOf(0xFFF4BF20));
					}
				}else {
					holder.tvIdentify.setVisibility(View.GONE);
				}

			}
			else
			{
				holder.mvUserName.setVisibility(View.GONE);
				holder.tvIdentify.setVisibility(View.GONE);
			}
		}

		// These helpers run on every bind because recycled views still carry the previous row's
		// icons, animation and progress.
		setupSendStatusForGetView(entity, holder.mvChatSendFaild);
		setupPlayStatusForVoiceView(entity, holder.evContent_playStatus);
		setupDownloadStatusForVoiceView(entity, holder.evProgressBar);

		// 处理聊天记录中的（具体）消息内容展现
		AbstractChattingListAdapterExt.setChatMessageItemContentValue(this.context, this
				, holder, entity.getText(), entity.getMsgType(), this.asyncLoader, isOutgoing);

		// 图片或语音消息时的文件上传进度显示
		if(isOutgoing && (entity.getMsgType() == MsgType.TYPE_IMAGE || entity.getMsgType() == MsgType.TYPE_VOICE)) {
			// For outgoing images and voice clips, upload progress is shown. The observer created
			// here sends the message once the upload completes.
			AbstractChattingListAdapterExt.processImageOrVoiceMessageOfSentForGetView(this.context, entity,
					holder.evSendstatusSencondaryLayout, holder.evSendstatusSencondaryHintView,
					createObserverForImageOrVoiceUploadProcessOK(entity.getMsgType()),
					entity.getMsgType());
		}

		// 文件发送整体进度显示
		if(isOutgoing && entity.getMsgType() == MsgType.TYPE_FILE) {
			// Outgoing files and short videos, below, each have their own whole-transfer progress
			// display.
			AbstractChattingListAdapterExt.processBigFileMessageOfSentForGetView(entity, holder);
		}

		// 短视频发送整体进度显示
		if(isOutgoing && entity.getMsgType() == MsgType.TYPE_SHORTVIDEO) {
			AbstractChattingListAdapterExt.processShortVideoMessageOfSentForGetView(entity, holder);
		}

		// 聊天每个item中头像的更新显示：统一的在此更新免得各itemtype都要准备一份代码
		setupHeadIconForGetView(entity, holder.mvUserHead);

		// Only incoming gift rows animate; the frame animation in the background must be started
		// explicitly.
		if(!isOutgoing && entity.getMsgType() == MsgType.TYPE_GIFT$SEND) {
			((AnimationDrawable)holder.evGiftRotateEfectView.getBackground()).start();
		}

		// 需要高亮一次的消息条目在此处理
		if (entity.isHighlightOnce()) {
			// Rows flagged highlight-once are passed to WidgetUtils with their view.
			WidgetUtils.highlightOnceMessageteItem(entity, convertView);
		}


		return convertView;
	}

	/**
	 * A playing voice row gets an animated icon facing its side (right for outgoing, left for
	 * incoming), started here. Otherwise it gets the static icon, which also resets a recycled
	 * view that was animating.
	 */
	protected void setupPlayStatusForVoiceView(Message entity, ImageView iconView) {
		final boolean isOutgoing = entity.isOutgoing();
		if(entity.getMsgType() == MsgType.TYPE_VOICE) {
			if (voicePlayerWrapper.isEntityVoicePlaying(entity)) {
				int toSetValue = 0;
				if (isOutgoing) {
					toSetValue = R.drawable.chatting_voice_playing_anim_r;
				} else {
					toSetValue = R.drawable.chatting_voice_playing_anim_l;
				}
				if (toSetValue != 0) {
					iconView.setImageResource(toSetValue);
					((AnimationDrawable) iconView.getDrawable()).start();
				}
			} else {
				iconView.setImageResource(isOutgoing ? R.drawable.chatting_voice_normal_r : R.drawable.chatting_voice_normal_l);
			}
		}
	}
	/**
	 * For incoming voice, download status 1 shows the bar with the current progress, and 0, 2 and
	 * 3 hide it. Any other value leaves the bar as it was.
	 */
	protected void setupDownloadStatusForVoiceView(Message entity, ProgressBar progressBar) {
		final boolean isOutgoing = entity.isOutgoing();
		if (!isOutgoing) {
			if (entity.getMsgType() == MsgType.TYPE_VOICE) {
				final int status = entity.getDownloadStatus().getStatus();
				switch (status) {
					case 0:
					case 2: {
						progressBar.setVisibility(View.GONE);
						break;
					}
					case 1: {
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setProgress(entity.getDownloadStatus().getProgress());
						break;
					}
					case 3: {
						progressBar.setVisibility(View.GONE);
						break;
					}
				}
			}
		}
	}




	/**
	 * 创建图片或语音文件上传完成后的观察者：上传完成后继续发送对应的消息。
	 */
	protected Observer createObserverForImageOrVoiceUploadProcessOK(int msgType) {
		// Expects data to be an Object[] with the file name at [0] and the http link at [1]. It
		// always sends with localDatas true, using the msgType captured when getView created it.
		return (observable, data) -> {
			Object[] result = (Object[])data;
			sendImageOrVoiceMessageAsyncImpl(msgType, true, (String) result[0], (String) result[1]);
		};
	}

	/**
	 * 根据消息的发送状态设置发送状态图标。
	 *
	 * @param cme
	 * @param mIvChatSendFaild
	 */
	protected void setupSendStatusForGetView(Message cme, ImageView mIvChatSendFaild)
	{
		// Rows without the icon view are skipped. Status 2 shows the error icon, 1 hides the icon,
		// and any other value shows the small loading icon.
		if (cme.isOutgoing() && mIvChatSendFaild != null) {
			int sendStatus = cme.getSendStatus();
			if (sendStatus == 2)
			{
				mIvChatSendFaild.setImageResource(R.drawable.chatting_list_view_item_msg_send_error);
				mIvChatSendFaild.setVisibility(View.VISIBLE);
			}
			else if (sendStatus == 1)
			{
				mIvChatSendFaild.setImageDrawable(null);
				mIvChatSendFaild.setVisibility(View.GONE);
			}
			else
			{
				mIvChatSendFaild.setImageResource(R.drawable.common_loading_small1);
				mIvChatSendFaild.setVisibility(View.VISIBLE);
			}

			// 图标为帧动画时需要手动启动
			if(mIvChatSendFaild.getDrawable() != null && mIvChatSendFaild.getDrawable() instanceof AnimationDrawable) {
				((AnimationDrawable) mIvChatSendFaild.getDrawable()).start();
			}
		}
	}
	/**
	 * The pending Glide load is cleared and the default avatar set first, so a recycled row never
	 * shows the previous sender while the new image loads.
	 */
	protected void setupHeadIconForGetView(Message entity, ImageView mvUserHead) {
		if (mvUserHead == null)
			return;

		// 先清除并重置为默认头像，避免列表重用view时头像错乱
		Glide.with(context)
				.clear(mvUserHead);
		mvUserHead.setImageResource(R.drawable.default_avatar_for_chattingui_40_3x);

		String senderId = null;
		boolean isStranger = true;
		String userAvatarFileName = null;
		// Outgoing rows use the local user's avatar. Incoming rows use the friend list; a sender
		// not on it is treated as a stranger and the avatar name comes from the alarms provider
		// extra keyed by 8 and the sender id.
		if(entity.isOutgoing()) {
			isStranger = false;
			senderId = entity.getSenderId();
			RosterElementEntity myInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
			userAvatarFileName = myInfo != null?myInfo.getUserAvatarFileName():null;
		} else {
			senderId = entity.getSenderId();
			RosterElementEntity senderInfo = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(senderId);
			if(senderInfo == null) {
				isStranger = true;
				userAvatarFileName = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getExtra1String(8, senderId);
			} else {
				isStranger = false;
				userAvatarFileName = senderInfo.getUserAvatarFileName();
			}
		}
		ImageCacheLoader.loadAvatarImgWithGlide(
				getContext()
				, senderId
				, userAvatarFileName
				, mvUserHead, 20, R.drawable.default_avatar_for_chattingui_40_3x, isStranger, false);
	}


	/**
	 * Called after every full refresh, so the list stays pinned only when it was already at the
	 * bottom.
	 */
	protected void selectionLastLine() {
		if (isLastItemVisible()) {
			showLastItem();
		}
	}

	/**
	 * Selects the final row, which scrolls it into view.
	 */
	public void showLastItem() {
		theListView.setSelection(theListView.getCount() - 1);
	}

	/**
	 * 当需要处理析构时需要手动调用本方法（释放语音播放资源）。
	 */
	public void forParentDestraoy() {

		// The adapter has no lifecycle of its own, so the owning screen must call this to free
		// voice playback.
		voicePlayerWrapper.release();
	}
	/**
	 * 通知数据集内容有改动了，不滚动到聊天列表底部。
	 */
	public void notifyDataSetChangedNotSelectLastLine() {
		// Refreshes without the bottom-pinning step in notifyDataSetChanged.
		super.notifyDataSetChanged();
	}

	public static void onMessageClick(final Context context, final Message cme) {
		// Passing no player means voice messages do nothing when tapped through this overload.
		onMessageClick(context, cme, null);
	}

	public static void onMessageClick(
			final Context context, final Message cme
			, final VoicePlayerWrapper finalVoicePlayerWrapper) {
		final boolean isOutgoing = cme.isOutgoing();

		// An outgoing image opens from the local send directory plus its file name. An incoming
		// image opens from the same directory if already cached there; otherwise it opens from its
		// download URL, saving into that directory.
		if(cme.getMsgType() == MsgType.TYPE_IMAGE) {
			if(isOutgoing) {
				String itemText = cme.getText();
				if(itemText != null) {// 非空保护
					// 启动图片预览界面
					context.startActivity(
							IntentFactory.createImageViewActivityIntent_fromFile(
									context
									, SendImageHelper.getSendPicSavedDirHasSlash(context) + itemText));
				}
			}
			else {
				String servername = cme.getText();
				if(servername != null) {// 非空保护
					File directory = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + servername);
					if(directory.exists()) {// 已缓存就直接显示之
						context.startActivity(
								IntentFactory.createImageViewActivityIntent_fromFile(
										context
										, directory.getAbsolutePath()));
					} else {// 未缓存就从网络加载显示之
						context.startActivity(
								IntentFactory.createImageViewActivityIntent_fromUrl(
										context
										, SendImageHelper.getImageDownloadURL(context, servername, false)
										, SendImageHelper.getSendPicSavedDir(context)));
					}
				}
			}
		} else if(cme.getMsgType() == MsgType.TYPE_VOICE && finalVoicePlayerWrapper != null) {
			// Tapping the message that is playing stops it. Otherwise the row is marked playing
			// first, and the mark is cleared again if playback fails to start. Without a player
			// (the two-argument overload) a voice message does not play.
			if(finalVoicePlayerWrapper.isEntityVoicePlaying(cme)) {
				// 正在播放的再次点击就停止播放
				finalVoicePlayerWrapper.stopVoice();
				// Returning here keeps a stop tap from starting playback again.
				return;
			} else {
				// 设置本entity的状态为开始播放
				finalVoicePlayerWrapper.setPlayingStatus(cme, true);
			}
			if(!finalVoicePlayerWrapper.playVoice(cme, false)) {
				// 启动播放失败
				finalVoicePlayerWrapper.clearPlayingStatus(true);
			}
		} else if(cme.getMsgType() == MsgType.TYPE_FILE) {
			// Opens the file viewer on the parent directory of the stored path. Only incoming
			// files are marked for download. Any exception, such as a path with no parent, is
			// logged and the tap is ignored.
			FileMeta fileMeta = (FileMeta)cme.getTextObject();
			if(fileMeta != null) {
				try {
					String fileName = fileMeta.getFileName();
					String fileMd5 = fileMeta.getFileMd5();
					long fileLen = fileMeta.getFileLength();
					String filePath = fileMeta.getFilePath();

					boolean needDownload = !isOutgoing;// 自已发的就直接显示，不需要从服务器下载

					context.startActivity(
							com.renvovan.rainbowchat.utils.IntentFactory.createBigFileViewerIntent(
									context
									, fileName
									, new File(filePath).getParentFile().getAbsolutePath()
									, fileMd5
									, fileLen
									, needDownload));
				} catch (Exception eee) {
					Log.w(TAG, eee);
				}
			}
		}
		else if(cme.getMsgType() == MsgType.TYPE_SHORTVIDEO) {
			// Plays locally only when the file exists and its length equals the recorded length.
			// Example: 1000 bytes on disk of a 2000-byte video opens the URL player, which saves
			// into the same directory.
			FileMeta fileMeta = (FileMeta)cme.getTextObject();
			if(fileMeta != null) {
				try {
					String fileName = fileMeta.getFileName();
					String fileMd5 = fileMeta.getFileMd5();
					long fileLen = fileMeta.getFileLength();
					final String filePath = fileMeta.getFilePath();

					File curFile = new File(filePath);
					String videoFileSavedDir = curFile.getParentFile().getAbsolutePath();
					if(curFile.exists() && curFile.length() == fileLen) {
						Log.d(TAG, "点击的视频文件："+fileName+"已经存在，直接播放之！");
						context.startActivity(IntentFactory.createShortVideoPlayerActivityIntent_fromFile(context, filePath));
					} else {
						Log.d(TAG, "点击的视频文件："+fileName+"不存在或不完整，播放前可能需要下载哦。。。");
						context.startActivity(
								IntentFactory.createShortVideoPlayerActivityIntent_fromUrl(context
										, ReceivedShortVideoHelper.getShortVideoDownloadURL(context, fileName, fileMd5)
										, videoFileSavedDir));
					}
				} catch (Exception eee) {
					Log.w(TAG, eee);
				}
			}
		} else if(cme.getMsgType() == MsgType.TYPE_CONTACT) {
			// Requires the context to be an Activity, as does the red-packet branch.
			ContactMeta contactMeta = (ContactMeta)cme.getTextObject();
			if(contactMeta != null) {
				QueryFriendInfo.gotoWatchUserInfo((Activity) context, contactMeta.getUid(), null);
			}
		} else if(cme.getMsgType() == MsgType.TYPE_LOCATION) {
			LocationMeta locaMeta = (LocationMeta)cme.getTextObject();
			if(locaMeta != null) {
				context.startActivity(com.renvovan.rainbowchat.utils.IntentFactory.createViewLocationActivityIntent(context, locaMeta));
			}
		} else if(cme.getMsgType() == MsgType.TYPE_REDPACKET) {
			Activity activity=(Activity)context;
			RedPacket redPacket=new Gson().fromJson(cme.getText(),RedPacket.class);
			// 根据红包状态决定弹出领取窗口还是查看红包详情
			// Empty content parses to null: there is nothing to open.
			if(redPacket == null)
				return;
			// Opens the claim popup unless the status is 1 or this is your own packet with
			// chat_type 0. Those cases open the packet details instead.
			if(redPacket.getStatus() != 1&&!(cme.isOutgoing() && redPacket.getChat_type() == 0)) {
				PacketPopup packetPopup=new PacketPopup(activity,cme);

				// Centered on the activity's root content view.
				packetPopup.showAtLocation(activity.findViewById(android.R.id.content), Gravity.CENTER,  0, 0);
			} else {

				PacketInfoActivity.Companion.startActivity(context, redPacket.getReb_packet_id());
			}

		}
	}

	/**
	 * 聊天记录列表的单条消息被点击的监听器处理
	 */
	private class ContentOnClickListener implements View.OnClickListener
	{
		/**
		 * Updated by getView on every bind; it starts at 0 until the first bind.
		 */
		private int position = 0;

		/** 是否启动写点击的消息到缓存机制的标识，true写，false不写 */
		private boolean needDump;

		public ContentOnClickListener(boolean needDump)
		{
			this.needDump = needDump;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Looks up the message for the position set at the last bind, then runs the shared
			// type-based click handling with this adapter's voice player.
			Message cme = (Message) getItem(position);
			AbstractChattingListAdapter.onMessageClick(context, cme, voicePlayerWrapper);
		}
	}

	/**
	 * 聊天记录列表每条消息的头像被点击的监听器处理
	 */
	private class HeadIconOnClickListener implements View.OnClickListener
	{
		private int position = 0;

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View view) {

			// Your own avatar opens UserActivity; another sender's opens their profile unless
			// onlyChat is set.
			Message cme = (Message) getItem(position);
			if(cme.isOutgoing()) {
				Intent intent = new Intent(context, UserActivity.class);
				context.startActivity(intent);
			} else {
				if(!onlyChat){
					QueryFriendInfo.gotoWatchUserInfo((Activity) context, cme.getSenderId(), null);
				}
			}
		}
	}


	/**
	 * 聊天记录列表每条消息的发送失败图标被点击的监听器处理
	 */
	private class SendFailedImageOnClickListener implements View.OnClickListener
	{
		private int position = 0;

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Resending happens only after the user confirms in a dialog and is delegated to
			// reSendImpl. Taps on incoming rows do nothing.
			final Message entity = (Message) getItem(position);

			if(entity != null)
			{
				if(entity.isOutgoing())
				{
					new AlertDialog.Builder(context).setTitle(
							context
									.getResources()
									.getString(R.string.chat_resend_prompt_title))
							.setMessage(
									context
											.getResources()
											.getString(
													R.string.chat_resend_prompt_msg))
							.setPositiveButton(
									context
											.getResources()
											.getString(R.string.general_ok),
									(dialog, whichButton) -> {

										reSendImpl(entity);
									}).setNegativeButton(
									context
											.getResources()
											.getString(R.string.general_cancel),
									null).show();
				}
			}
			else
			{
				Log.w(TAG,"entity是null，消息重发不能继续哦。");
			}
		}
	}
}
