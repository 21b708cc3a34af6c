/*
 * Static helpers that chat list adapters use to build and fill message rows.
 * inflateChattingListItemView picks a layout from the message type and direction.
 * setChatMessageItemContentValue then reads the message text for that type (a file name, a gift
 * identifier, JSON metadata or plain text) and writes it into the ChattingListViewHolder's views,
 * loading pictures through Glide or the supplied AsyncBitmapLoader. The three
 * process...OfSentForGetView methods turn a message's secondary send status (0 to 4) into
 * progress-view state. For image and voice messages in status 1, they also start the upload, whose
 * callback moves that status forward on the Message itself, so a later bind of the row reads the
 * new value.
 */
package com.renvovan.rainbowchat.logic.chat_root;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.selsatec.android.BitmapHelper;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.x.RoundedBitmapDrawableUtility;
import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.normerex.util.TimeToolKit;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsProvider;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftsMeta;
import com.renvovan.rainbowchat.logic.chat_root.face.EmojiUtil;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.RedPacket;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.SendFileHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendlocation.utils.LocationUtils;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.renvovan.rainbowchat.network.im.MsgType;

import java.io.File;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * 聊天消息列表中各类消息条目共用的静态方法。
 */
public class AbstractChattingListAdapterExt
{
	/**
	 * Log tag for inflation errors, missing gifts and location preview URLs.
	 */
	private static final String TAG = AbstractChattingListAdapterExt.class.getSimpleName();
	
	/**
	 * 初始化各种聊天消息类型对应的ListItem的view。
	 * 
	 * @param fromMine true表示该消息是自己发出的，否则是自自己之外的朋友给自己发来的
	 */
	static View inflateChattingListItemView(LayoutInflater mInflater, final int type, final boolean fromMine)
	{
		// An unknown type gets the text layout, as its content shows as text. Returns null when
		// inflation throws, so callers must handle a null view.
		View v = null;
		// Only inflation sits inside the try; any exception is logged and v stays null.
		try
		{
			// System-info, red-packet-notify and revoke layouts ignore fromMine; every other case
			// picks the right-hand layout when fromMine is true and the left-hand one otherwise.
			switch(type)
			{
				// Falls through to the next case, so both types share the system-info layout.
				case MsgType.TYPE_SYSTEAM$INFO: 	// 系统消息
				case MsgType.TYPE_REDPACKET$NOTIFY:
							v = mInflater.inflate(R.layout.chatting_list_item_systeminfo, null); break;
				case MsgType.TYPE_REVOKE: 	v = mInflater.inflate(R.layout.chatting_list_item_revoked, null); break;	// 撤回消息
				default:
				// The default label sits directly above TYPE_TEXT and falls through into it;
				// moving default elsewhere would leave unknown types with no layout.
				case MsgType.TYPE_TEXT: 	v = mInflater.inflate(fromMine ? R.layout.chatting_list_item_right: R.layout.chatting_list_item_left, null); break;	// 文本
				case MsgType.TYPE_IMAGE: 	v = mInflater.inflate(fromMine ? R.layout.chatting_list_item_right_image: R.layout.chatting_list_item_left_image, null); break;	// 图片
				case MsgType.TYPE_VOICE: 	v = mInflater.inflate(fromMine ? R.layout.chatting_list_item_right_voice: R.layout.chatting_list_item_left_voice, null); break;	// 语音
				case MsgType.TYPE_FILE:		v = mInflater.inflate(fromMine ? R.layout.chatting_list_item_right_file: R.layout.chatting_list_item_left_file, null); break;	// 文件
				case MsgType.TYPE_SHORTVIDEO:		v = mInflater.inflate(fromMine ? R.layout.chatting_list_item_right_shortvideo: R.layout.chatting_list_item_left_shortvideo, null); break;	// 短视频
				case MsgType.TYPE_LOCATION:		v = mInflater.inflate(fromMine ? R.layout.chatting_list_item_right_location: R.layout.chatting_list_item_left_location, null); break;	// 位置
				case MsgType.TYPE_CONTACT: 	v = mInflater.inflate(fromMine ? R.layout.chatting_list_item_right_contact: R.layout.chatting_list_item_left_contact, null); break;	// 名片
				case MsgType.TYPE_REDPACKET: 	v = mInflater.inflate(fromMine ? R.layout.chatting_list_item_right_packet: R.layout.chatting_list_item_left_packet, null); break;	// 红包
				case MsgType.TYPE_GIFT$SEND: 	v = mInflater.inflate(fromMine ? R.layout.chatting_list_item_right_gift4send: R.layout.chatting_list_item_left_gift4send, null); break;	// 送礼物
				case MsgType.TYPE_GIFT$GET: 	v = mInflater.inflate(fromMine ? R.layout.chatting_list_item_right_gift4get: R.layout.chatting_list_item_left_gift4get, null); break;	// 收礼物
			}
		}
		catch (Exception e)
		{
			// Only logged; the caller receives null.
			Log.w(TAG, e);
		}
		return v;
	}

	/**
	 * 【另】本方法跟本类中的processBigFileMessageOfSentForGetView()方法是姐妹方法。
	 * 处理图片/语音消息时，获取“进度/状态”一列view的view可见性和数据显示
	 * 
	 * @param observerForImageAndVoiceUploadProcessOK 准备上传的文件到文件服务器时（即二次发送状态为“准备中”时），
	 * 									该参数用于返回上传结果的观察者，可为null
	 * @param mMsgTypeForShowSendStatusSecondary 消息类型：1为图片，2为语音
	 */
	static void processImageOrVoiceMessageOfSentForGetView(final Context context, final Message entity, final View tvSendstatusSencondaryLayout, final TextView tvSendstatusSencondaryHintView, final Observer observerForImageAndVoiceUploadProcessOK, final int mMsgTypeForShowSendStatusSecondary)
	{
		// Status values handled here are 1 preparing, 2 sending, 3 success and 4 failed, with 0
		// treated like success. Any other value leaves both views as they were.
		switch(entity.getSendStatusSecondary())
		{
			// Status 1 both shows the pending hint and starts an upload. Until the callback's
			// processing() sets status 2, each call that sees status 1 starts another upload.
			case 1: // 准备中
				// 本地正在做上传相关的准备时，显示个“正在处理”的提示即可
				AbstractChattingListAdapterExt.setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_pending));
				
				// 文件上传处理
				if(entity.getText() != null)
					// 以回调匿名内部类的方式来实现上传处理
					{
						// Captured as finals so the callback can pass the file name and
						// fingerprint to the observer after the upload ends.
						final String imageOrVoiceFileName = entity.getText();
						final String fingerPring = entity.getFingerPrintOfProtocal();
						
						// The callback moves the entity's secondary status to 2 on processing, 3
						// on success and 4 on failure, and updates the views captured from this
						// call.
						Message.SendStatusSecondaryResult callback = new Message.SendStatusSecondaryResult()
						{
							@Override
							public void processing()
							{
								entity.setSendStatusSecondary(2);

								// 初始状态下的progressBar的显示
								AbstractChattingListAdapterExt.setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
							}

							@Override
							public void processFaild()
							{
								// Failure also sets the main send status to 2. No view changes
								// here; the failure hint shows the next time the row is bound
								// through case 4.
								entity.setSendStatusSecondary(4);
								entity.setSendStatus(2);
							}
	
							@Override
							public void processOk()
							{
								// Success hides the progress layout, leaving the hint text
								// unchanged. It then calls the observer with a null Observable and
								// an Object[] of {file name, fingerprint}.
								entity.setSendStatusSecondary(3);
								AbstractChattingListAdapterExt.setVisibleForImageAndVoiceMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, false);

								// 上传OK后将文件名和指纹码作为参数通知观察者
								if(observerForImageAndVoiceUploadProcessOK != null)
									observerForImageAndVoiceUploadProcessOK.update(null, new Object[]{imageOrVoiceFileName, fingerPring});
							}
						};
						
						// The upload helper is chosen by comparing the type argument with the
						// MsgType constants. Any other value shows the pending hint but starts no
						// upload.
						if(mMsgTypeForShowSendStatusSecondary == MsgType.TYPE_IMAGE)
							SendImageHelper.processImageUpload(context, imageOrVoiceFileName, callback, false);
						else if(mMsgTypeForShowSendStatusSecondary == MsgType.TYPE_VOICE)
							SendVoiceHelper.processVoiceUpload(context, imageOrVoiceFileName, callback, false);
					}
				break;
			case 4: // 失败
				// Failure keeps the layout visible and replaces the hint with the failure text.
				AbstractChattingListAdapterExt.setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, true, context.getString(R.string.sns_friend_info_form_info_say_hi_failure));
				break;
			case 2: // 发送中
				AbstractChattingListAdapterExt.setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
				break;
			// Status 0 and status 3 both hide the layout; the hint text stays as it was.
			case 0:
			case 3: // 成功
				AbstractChattingListAdapterExt.setVisibleForImageAndVoiceMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, false);
				break;
		}
	}
	
	/**
	 * 【另】本方法跟本类中的processImageOrVoiceMessageOfSentForGetView()方法是姐妹方法。
	 * 
	 * 处理普通文件数据包时，获取“进度/状态”一列view的view可见性和数据显示
	 */
	static void processBigFileMessageOfSentForGetView(Message entity, ChattingListViewHolder holder)
	{
		// Counterpart for plain files. It drives a progress bar instead of hint text, and a
		// failure hides the whole layout.
		switch(entity.getSendStatusSecondary())
		{
			case 1: // 准备中
				// 本地正在做上传相关的准备时，显示个“正在处理”的提示即可
				holder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				break;
			case 4: // 失败
				holder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				break;
			case 2: // 发送中
				holder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				// The bar shows the percentage-style value stored on the entity; this method only
				// reads it.
				holder.evProgressBar.setProgress(entity.getSendStatusSecondaryProgress()); 
				break;
			case 3: // 成功
				// On success the bar gets the last stored value before the layout hides. The
				// stored progress is then reset to 0, which status 0 also does.
				holder.evProgressBar.setProgress(entity.getSendStatusSecondaryProgress());
				holder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				entity.setSendStatusSecondaryProgress(0);
				break;
			case 0:
				holder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				entity.setSendStatusSecondaryProgress(0);
				break;
		}
	}
	
	/**
	 * 【另】本方法跟本类中的processBigFileMessageOfSentForGetView()方法是姐妹方法。
	 * 注意：本方法以文字形式显示文件发送进度。
	 */
	static void processShortVideoMessageOfSentForGetView(Message entity, ChattingListViewHolder holder)
	{
		// Short videos show progress as text: "%" followed by the stored number, so a stored 42
		// shows "%42".
		switch(entity.getSendStatusSecondary())
		{
			case 1: // 准备中
				// 本地正在做上传相关的准备时，显示个“正在处理”的提示即可
				holder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				// 中心进度条的信息显示
				holder.evSendstatusSencondaryHintView.setText("%0");
				break;
			case 4: // 失败
				holder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				break;
			case 2: // 发送中
				holder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				// Reads the progress from the entity on each bind; no progress bar is touched.
				holder.evSendstatusSencondaryHintView.setText("%"+entity.getSendStatusSecondaryProgress()); 
				break;
			case 0:
			case 3: // 成功
				holder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				// Clearing the text on success or status 0 keeps an old percentage from showing
				// once the layout is made visible again.
				holder.evSendstatusSencondaryHintView.setText("");
				break;
		}
	}
	
	/**
	 * 参见：setVisibleForImageMessageSecondaryProgress(...)
	 */
	static void setVisibleForImageAndVoiceMessageSecondaryProgress(View tvSendstatusSencondaryLayout, TextView tvSendstatusSencondaryHintView, final boolean visiable)
	{
		// Passes a null hint, so hiding or showing leaves the current hint text as it is.
		setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, visiable, null);
	}

	/**
	 * 图片/语音消息二次发送状态的进度显示设置。
	 * 
	 * @param tvSendstatusSencondaryLayout 进度显示的布局
	 * @param evSendstatusSencondaryHintView 进度提示文本的view
	 * @param visiable true表示可见，否则不可见
	 * @param progressHintText 不为null时设置为进度提示的描述信息
	 */
	static void setVisibleForImageMessageSecondaryProgress(View tvSendstatusSencondaryLayout, TextView evSendstatusSencondaryHintView, final boolean visiable, String progressHintText)
	{
		// Null views are skipped, so callers may pass layouts that lack the progress layout or the
		// hint view.
		if(tvSendstatusSencondaryLayout != null)
		{
			if(visiable)
			{
				tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				tvSendstatusSencondaryLayout.setVisibility(View.GONE);
			}
		}
		
		if(evSendstatusSencondaryHintView != null)
		{
			// A null hint leaves the previous text in place instead of clearing it.
			if(progressHintText != null)
				evSendstatusSencondaryHintView.setText(progressHintText);
		}
	}


	/**
	 * Fills a row's content views from msg, the message text. For image and voice it is a file
	 * name; for gifts, an identifier; for file, short video, location, contact and red packet,
	 * JSON; otherwise, display text. vh.mvContent is cast to ImageView or TextView by type, so the
	 * holder must come from the layout that inflateChattingListItemView chose for that type.
	 */
	static void setChatMessageItemContentValue(final Context context, final BaseAdapter listAdapter, final ChattingListViewHolder vh, String msg, int type, AsyncBitmapLoader imageLoader, final boolean fromMine)
	{
		switch(type)
		{
			// A null msg skips both the image load and the adapter refresh.
			case MsgType.TYPE_IMAGE: // 图片
				if(msg != null)
				{
					if(fromMine)
					{
						// Outgoing images use msg as given, both for the download URL and for the
						// local file lookup.
						loadImageForMessage(context, (ImageView)vh.mvContent, SendImageHelper.getImageDownloadURL(context, msg, false), msg);
					}
					else
					{
						// Incoming images add the "th_" prefix to both the URL name and the local
						// lookup name.
						loadImageForMessage(context, (ImageView)vh.mvContent, SendImageHelper.getImageDownloadURL(context, "th_"+msg, false), "th_"+msg);
					}
					listAdapter.notifyDataSetChanged();
				}
				break;
			case MsgType.TYPE_VOICE: // 语音
				if(msg != null)
				{
					// The duration comes from the file name and shows as seconds followed by two
					// apostrophes, for example 7 becomes 7''.
					int seconds = SendVoiceHelper.getDurationFromVoiceFileName(msg);
					((TextView)vh.mvContent).setText(seconds+"''");
				}
				break;
			case MsgType.TYPE_GIFT$SEND: // 送礼物
			case MsgType.TYPE_GIFT$GET: // 收礼物
				final String giftIdent = msg;
				// If the gift metadata is already loaded, the views are set at once. If not, an
				// async task loads it and the observer fills the views later. An unknown
				// identifier is logged only on the async path.
				final GiftsMeta gm = GiftsProvider.getIntance().getGiftsMeta(false);
				if(gm.isHasLoaded())
				{
					Gift g = gm.getGift(giftIdent);
					if(g != null)
					{
						GiftsMeta.showGiftDrawable(context, (ImageView)vh.mvContent, g.getRes_drawable_id());
						// Dialogue text applies only to received gifts and price only to sent
						// gifts; a null view is skipped.
						if(vh.evDialogueForGiftView != null && type == MsgType.TYPE_GIFT$GET)
							vh.evDialogueForGiftView.setText(g.getRes_dialogue());
						// 显示礼物价格
						if(vh.evPriceForSendView != null && type == MsgType.TYPE_GIFT$SEND)
							vh.evPriceForSendView.setText(String.valueOf(g.getPrice()));
					}
				}
				else
				{
					// The observer receives the loaded GiftsMeta as arg and looks up the same
					// identifier captured before the task started.
					new GiftsProvider.LoadGiftsMetaAsyncTask(context).setShowProgress(false).execute(gm, new Observer(){
					@Override
					public void update(Observable o, Object arg)
					{
						GiftsMeta gm = (GiftsMeta)arg;
						Gift g = gm.getGift(giftIdent);
						if(g != null)
						{
							GiftsMeta.showGiftDrawable(context, (ImageView)vh.mvContent, g.getRes_drawable_id());
							
							if(vh.evDialogueForGiftView != null && type == MsgType.TYPE_GIFT$GET)
								vh.evDialogueForGiftView.setText(g.getRes_dialogue());
							if(vh.evPriceForSendView != null && type == MsgType.TYPE_GIFT$SEND)
								vh.evPriceForSendView.setText(String.valueOf(g.getPrice()));
						}
						else
						{
							Log.w(TAG, "gm.getGift(giftIdent) is null!!!!");
						}
					}});
				}
				break;
			case MsgType.TYPE_FILE: // 普通数据文件
			{
				// If fromJSON returns null, the row's file views keep whatever they showed before.
				FileMeta fm = FileMeta.fromJSON(msg);
				if(fm != null)
				{
					String fileName = fm.getFileName();
					String fileMd5 = fm.getFileMd5();
					long fileLength = fm.getFileLength();
					// 显示文件名
					((TextView)vh.mvContent).setText(fileName);
					// 显示文件大小
					vh.ev_chatcontent_filesize_forFile.setText(CommonUtils.getConvenientFileSize(fileLength, 2));
		
					// 设置文件对应的显示图标
					vh.ev_chatcontent_fileicon_forFile.setImageDrawable(context.getResources().getDrawable(SendFileHelper.getFileIconDrawableId(fileName)));
		
				}
				break;
			}
			case MsgType.TYPE_SHORTVIDEO: // 短视频
			{
				FileMeta fm2 = FileMeta.fromJSON(msg);

				// fm2可以用来获得：文件名、文件md5
				if(fm2 != null)
				{
					final String fileName = fm2.getFileName();
					final String fileMd5 = fm2.getFileMd5();
					final long fileLength = fm2.getFileLength();

					// 视频时长（从文件名中解析）
					if(fileName != null)
					{
						// Short-video duration is parsed from the file name with the voice-file
						// parser, then formatted as minute and second text.
						final String durationFormatedStr = TimeToolKit.getMMSSFromSS(SendVoiceHelper.getDurationFromVoiceFileName(fileName));
						((TextView)vh.mvContent).setText(durationFormatedStr);
					}
					
					// 根据文件名拼成缩略图名
					final String prewviewFileName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);
					
					// Outgoing videos pass a null URL, so only the local thumbnail name is used.
					// Incoming ones also get a download URL built from the thumbnail name and the
					// MD5.
					if(fromMine)
					{
						// 发出的短视频消息不需要下载预览图，直接由发出时生成的缩略图来显示即可
						loadThumbImageForShortVideo(context, listAdapter, vh.ev_chatcontent_previewimg_forShorVideo, null, prewviewFileName, imageLoader);
					}
					else
					{
						// 图片预览
						loadThumbImageForShortVideo(context, listAdapter, vh.ev_chatcontent_previewimg_forShorVideo
								, ReceivedShortVideoHelper.getShortVideoThumbDownloadURL(context, prewviewFileName, fileMd5)
								, prewviewFileName, imageLoader);
					}
				}
				break;
			}
			case MsgType.TYPE_LOCATION: // 位置
				// A null parse result leaves every location view unchanged.
				LocationMeta lm = LocationMeta.fromJSON(msg);
				if(lm != null)
				{
					// 数据解析
					final String locationTitle = lm.getLocationTitle();
					// An empty title falls back to a string resource. An empty content falls back
					// to text built from the longitude and latitude.
					final String locationContent = lm.getLocationContent();
					final String prewviewFileName = lm.getPrewviewImgFileName();
					double longitude = lm.getLongitude();
					double latitude = lm.getLatitude();

					// 显示定位标题
					((TextView)vh.mvContent).setText(CommonUtils.isStringEmpty(locationTitle, true)?context.getResources().getString(R.string.general_location_desc): locationTitle);
					// 显示定位内容
					vh.ev_chatcontent_desc_forLocation.setText(CommonUtils.isStringEmpty(locationContent, true)?"经度:"+longitude+" 纬度:"+latitude: locationContent);

					// 地理位置预览图的显示
					if(fromMine)
					{
						// 发出的位置消息不需要下载预览图，直接由发出时生成的预览图来显示即可
						loadPreviewImgForLocation(context, listAdapter, vh.ev_chatcontent_previewimg_forLocation, null, prewviewFileName, imageLoader);
					}
					else
					{
						// With no preview file name, the preview URL is built from the
						// coordinates; otherwise it is built from the file name. Glide shows the
						// default preview until the load finishes.
						String url = null;
						if(CommonUtils.isStringEmpty(prewviewFileName))
							url = LocationUtils.getPreviewImageDownloadURL2(context, longitude, latitude);
						else
							url = LocationUtils.getPreviewImageDownloadURL(context, prewviewFileName, false);

						// Debug output of the chosen preview URL.
						Log.d(TAG, "[AAAAAAAAAAAA]httpURL=" + url);
						Glide.with(context)
								.load(url)
								.placeholder(R.drawable.chatting_location_preview_default)
								.into(vh.ev_chatcontent_previewimg_forLocation);
					}
				}
				break;
			case MsgType.TYPE_CONTACT: // 名片
				// A missing nickname or uid gets fixed placeholder text. The head icon is loaded
				// by uid, and a null uid keeps the default icon.
				ContactMeta cm = ContactMeta.fromJSON(msg);
				if(cm != null)
				{
					final TextView nickNameTV = ((TextView)vh.mvContent);
					final TextView uidTV = vh.ev_chatcontent_desc_forContact;
					final ImageView headIcon = vh.ev_chatcontent_headicon_forContact;
					
					final String uid = cm.getUid();
					final String nickName = cm.getNickName();
					
					// 显示昵称
					nickNameTV.setText(CommonUtils.isStringEmpty(nickName)?"昵称未定义":nickName);
					// 显示uid
					uidTV.setText(uid==null?"未定义":uid);
					// 头像预览
					loadHeadIconForContact(context, uid, listAdapter, headIcon, imageLoader);
				}
				
				break;
			case MsgType.TYPE_REDPACKET: // 红包
				// Gson maps the JSON onto RedPacket, and only its notes are shown.
				RedPacket packet = new Gson().fromJson(msg, RedPacket.class);
				// Empty content parses to null and shows no notes.
				vh.tvRedPacket.setText(packet == null ? null : packet.getNotes());
				break;
			// Every type without its own case lands here, and its msg goes through emoticon
			// replacement before display.
			default: // 文本及其它
				// 表情转换
				SpannableString spannableString = EmojiUtil.replaceEmoticons(context, msg, 50, 50, 0);
				((TextView)vh.mvContent).setText(spannableString);
				break;
		}
	}
	
	/**
	 * 加载聊天图片消息中的图片显示。
	 * 
	 * @param imageView
	 * @param path 图片的下载URL，本地已存在该图片文件时改用本地文件路径
	 * @param fileName 图片文件名，用于查找本地保存的图片文件
	 */
	public static void loadImageForMessage(Context context, ImageView imageView, String path, String fileName)
	{
		// A file of this name in the local send-picture directory takes precedence over the
		// download URL.
		File sendPicFile = new File(SendImageHelper.getSendPicSavedDirHasSlash(context)+fileName);
		boolean sendPicFileExist = sendPicFile.exists();
		if (sendPicFileExist) {
			path = sendPicFile.getPath();
		}
		// The upper-case check with Locale.ROOT makes ".gif" match in any case, whatever the
		// device locale. GIF paths have every "th_" removed, so "th_a.gif" loads as "a.gif". Both
		// branches request 450 by 450.
		if (path.toUpperCase(Locale.ROOT).contains(".GIF")) {
			String replace = path.replace("th_", "");
			Glide.with(context).asGif().load(replace).override(450, 450).into(imageView);
		} else {
			Glide.with(context).load(path).override(450, 450).into(imageView);
		}
	}

	/**
	 * Same name rule as the image case in setChatMessageItemContentValue, but it uses
	 * entity.isOutgoing() for direction and does not refresh any adapter.
	 */
	public static void loadImage(Context context, ImageView imageView, Message entity) {
		String imageName;
		if (entity.isOutgoing()) {
			imageName = entity.getText();
		} else {
			imageName = "th_" + entity.getText();
		}
		loadImageForMessage(context, imageView, SendImageHelper.getImageDownloadURL(context, imageName, false), imageName);
	}

	/**
	 * Unlike the short-video case above, this always loads from the download URL, even for
	 * outgoing messages. It shows the default thumbnail on error and does nothing when the
	 * metadata does not parse.
	 */
	public static void loadVideoThumb(Context context, ImageView imageView, Message entity) {
		FileMeta fm2 = FileMeta.fromJSON(entity.getText());
		if (fm2 != null) {
			final String fileName = fm2.getFileName();
			final String fileMd5 = fm2.getFileMd5();
			// 根据文件名拼成缩略图名
			final String prewviewFileName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);
			Glide.with(context).load(ReceivedShortVideoHelper.getShortVideoThumbDownloadURL(context, prewviewFileName, fileMd5)).override(450, 450).error(R.drawable.common_default_short_video_thumb_120dp_3x).into(imageView);
		}
	}

	/**
	 * “聊天列表”中短视频缩略图的加载（带默认图和圆角处理）。
	 *  
	 * @param context
	 * @param imageView 图片显示的预览控件
	 * @param url 图片本来下载所在的服务器位置URL
	 * @param imgName 本地缓存用的图片名
	 * @param imgLoader 图片异步下载器
	 */
	private static void loadThumbImageForShortVideo(final Context context, final BaseAdapter listAdapter
			, final ImageView imageView, final String url, final String imgName
			, final AsyncBitmapLoader imgLoader)
	{
		// 做了默认图并圆角处理
		AbstractChattingListAdapterExt.loadImageForCommon(context, listAdapter, imageView, url, imgName, imgLoader
				, R.drawable.common_default_short_video_thumb_120dp_3x, R.drawable.common_default_short_video_thumb_120dp_3x
				, 14, 1, R.color.white);
	}
	
	/**
	 * 加载聊天栏Message地理位置消息要显示的缩略图。
	 * 
	 * @param context
	 * @param imageView 图片显示的预览控件
	 * @param url 图片本来下载所在的服务器位置URL
	 * @param imgName 本地缓存用的图片名
	 * @param imgLoader 图片异步下载器
	 */
	private static void loadPreviewImgForLocation(Context context, BaseAdapter listAdapter
			, ImageView imageView, String url, String imgName, AsyncBitmapLoader imgLoader)
	{
		// A radius of -1 turns off rounding, so the stroke arguments are not used.
		AbstractChattingListAdapterExt.loadImageForCommon(context, listAdapter, imageView, url, imgName, imgLoader
				, R.drawable.chatting_location_preview_default, R.drawable.chatting_location_preview_default
				, -1, -1, -1);
		
	}


	/**
	 * 通用的图片异步加载显示。
	 *  
	 * @param context
	 * @param imageView 图片显示的预览控件
	 * @param url 图片本来下载所在的服务器位置URL
	 * @param imgName 本地缓存用的图片名
	 * @param imgLoader 图片异步下载器
	 * @param drawableID 当未能立即取到图片时显示的默认图id，为-1表示不显示
	 * @param defaultDrawableID 图片加载失败时显示的图片id，为-1表示不显示
	 * @param radiusInDP 要圆角的dp值，为-1表示不需要圆角功能
	 * @param strokeWidthInDP 要边线的宽度值dp，当值<=0时表示无边线效果
	 * @param strokeColorResID 要边线的颜色ID
	 */
	private static void loadImageForCommon(final Context context, final BaseAdapter listAdapter
			, ImageView imageView, String url, String imgName
			, AsyncBitmapLoader imgLoader, int drawableID, final int defaultDrawableID
			, final int radiusInDP, final int strokeWidthInDP, final int strokeColorResID)
	{
		// loadBitmap either returns a bitmap at once or returns null and later reports through the
		// callback. Both paths below apply the same rounding rule.
		Bitmap b = imgLoader.loadBitmap(imageView// 加载的图片将要显示到的ImageView控件
				, url
				, imgName
				, new AsyncBitmapLoader.ImageCallBack() 
				{
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap)
					{
						// 如果radiusInDP传的是-1就不要做圆角处理
						if(radiusInDP > 0)
						{
							// The dp radius is converted to pixels before rounding; any radius of
							// 0 or less skips rounding.
							RoundedBitmapDrawableUtility.toRound(context, bitmap
									, imageView, WidgetUtils.dip2px(context, radiusInDP), strokeWidthInDP, strokeColorResID);
						}
						else
						{
							imageView.setImageBitmap(bitmap);
						}
						
						// The adapter is refreshed only after an async load completes, not when
						// the bitmap came back at once.
						listAdapter.notifyDataSetChanged();
					}

					@Override
					public void imageLoadFaild(ImageView imageView)
					{
						// On failure, -1 leaves the view as it is; otherwise the default drawable
						// is shown, rounded when a radius is set.
						if(defaultDrawableID != -1)
						{
							// 如果radiusInDP传的是-1就不要做圆角处理
							if(radiusInDP > 0)
							{
								RoundedBitmapDrawableUtility.toRound(context, defaultDrawableID
										, imageView, WidgetUtils.dip2px(context, radiusInDP), strokeWidthInDP, strokeColorResID);
							}
							else
							{
								imageView.setImageResource(defaultDrawableID);
							}
						}
					}
				});

		// 异步加载未立即返回图片时，先显示默认图
		if(b == null)
		{
			// While the load is pending, the placeholder shows unless drawableID is -1, using the
			// rounded variant when a radius is set.
			if(drawableID != -1)
			{
				if(radiusInDP > 0)
				{
					RoundedBitmapDrawableUtility.toRound(context, defaultDrawableID
							, imageView, WidgetUtils.dip2px(context, radiusInDP), strokeWidthInDP, strokeColorResID);
				}
				else
				{
					imageView.setImageResource(drawableID);
				}
			}
		}
		// 异步加载接口立即获取到了图片，那就将它直接显示
		else
		{
			// A bitmap returned at once is shown directly, with the same rounding rule as the
			// callback.
			if(radiusInDP > 0)
			{
				RoundedBitmapDrawableUtility.toRound(context, b
						, imageView, WidgetUtils.dip2px(context, radiusInDP), strokeWidthInDP, strokeColorResID);
			}
			else
			{
				imageView.setImageBitmap(b);
			}
		}
	}


	/**
	 * 加载头像显示。
	 * 
	 * @param context
	 * @param uid 用户uid，为null时只显示默认头像
	 * @param adpter 列表adapter
	 * @param imageView 头像显示控件
	 * @param asyncLoaderUtilForImageMessage 图片异步下载器
	 */
	private static void loadHeadIconForContact(Context context, final String uid, BaseAdapter adpter, ImageView imageView, AsyncBitmapLoader asyncLoaderUtilForImageMessage)
	{
		// A null imageView makes the call do nothing.
		if(imageView != null)
		{
			// Clearing the view's Glide request first stops an earlier avatar load from landing on
			// this view after it is reset.
			Glide.with(context).clear(imageView);
			// 先设置为默认图片
			imageView.setImageResource(R.drawable.main_alarms_chat_message_icon);
			if(uid != null)
			{
				// The default icon is also passed to the avatar loader as its fallback drawable.
				ImageCacheLoader.loadAvatarImgWithGlide(context, uid, null, imageView, 0
						, R.drawable.main_alarms_chat_message_icon, true, false);
			}
		}
	}
	
	/**
	 * Converts the drawable resource to a bitmap and skips rounding when that conversion gives
	 * null.
	 */
	private static void toRound4ImageMessage(Context context, int BitmapReourceID
			, ImageView targetIcon)
	{
		Bitmap scanButtonBitmapND = BitmapHelper.drawableToBitmap(context, BitmapReourceID);
		if(scanButtonBitmapND != null)
			toRound4ImageMessage(context, scanButtonBitmapND, targetIcon);
	}

	/**
	 * Rounds with a fixed 14 dp radius, a stroke width of 1 and a white stroke colour, the same
	 * values the short-video thumbnails use.
	 */
	private static void toRound4ImageMessage(Context context, Bitmap srcBmp
			, ImageView targetIcon)
	{
		RoundedBitmapDrawableUtility.toRound(context, srcBmp
				, targetIcon, WidgetUtils.dip2px(context, 14.0F), 1
				, R.color.white);
	}
}
