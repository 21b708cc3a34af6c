package com.renvovan.rainbowchat.logic.chat_guest.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.normerex.LanUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.im.Protocal;
import com.renvovan.rainbowchat.network.im.SendDataHelper;
import com.selsatec.android.widget.WidgetUtils;

import java.util.Observer;

/**
 * Sends and parses the messages of a temp chat, a chat with someone who is not a friend (IM typeu
 * 43). The body ({@link MsgBody4Guest}) carries the sender's nickname and avatar, which the receiver
 * has no roster entry for.
 */
public class TMessageHelper {
	private static final String TAG = TMessageHelper.class.getSimpleName();
	private static final int TYPEU_TEMP_CHAT = 43;

	/** Null when the data is not a temp-chat body. */
	public static MsgBody4Guest parseTempChatMsg_SERVER$TO$B_Message(String dataContent) {
		try {
			return new Gson().fromJson(dataContent, MsgBody4Guest.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	/** Sends the text, its sensitive words masked; once sent it is added to the chat. */
	public static void sendPlainTextMessageAsync(final Activity activity, final String toId, String toName, String text, final Observer sucessObs) {
		final String masked = maskShieldWords(text);
		final String fp = Protocal.genFingerPrint();
		sendMessageAsync(activity, 0, toId, toName, masked, fp, (o, arg) -> {
			TChatDataHelper.addChatMessageData_outgoing(activity, toId, MessageExt.createChatMsgEntity_OUTGO_TEXT(masked, fp));
			if (sucessObs != null)
				sucessObs.update(null, null);
		});
	}

	public static void sendContactMessageAsync(final Activity activity, final String toId, String toName, final ContactMeta contact, final Observer sucessObs) {
		final String fp = Protocal.genFingerPrint();
		sendMessageAsync(activity, 7, toId, toName, new Gson().toJson(contact), fp, (o, arg) -> {
			TChatDataHelper.addChatMessageData_outgoing(activity, toId, MessageExt.createChatMsgEntity_OUTGO_CONTACT(contact, fp));
			if (sucessObs != null)
				sucessObs.update(null, null);
		});
	}

	public static void sendLocationMessageAsync(final Activity activity, final String toId, String toName, final LocationMeta location, final Observer sucessObs) {
		final String fp = Protocal.genFingerPrint();
		sendMessageAsync(activity, 8, toId, toName, new Gson().toJson(location), fp, (o, arg) -> {
			TChatDataHelper.addChatMessageData_outgoing(activity, toId, MessageExt.createChatMsgEntity_OUTGO_LOCATION(location, fp));
			if (sucessObs != null)
				sucessObs.update(null, null);
		});
	}

	/** The revoke command, under its own fingerprint fpOfRevokeCmd. */
	public static void sendRevokeMessageAsync(Activity activity, String fpOfRevokeCmd, String toId, String toName, RevokedMeta revokedMeta, Observer sucessObs) {
		sendMessageAsync(activity, 91, toId, toName, new Gson().toJson(revokedMeta), fpOfRevokeCmd, sucessObs);
	}

	/** The file's message (the caller has already added it to the chat under fp). */
	public static void sendFileMessageAsync(Activity activity, String toId, String toName, FileMeta fileMeta, String fp, Observer sucessObs) {
		sendMessageAsync(activity, 5, toId, toName, new Gson().toJson(fileMeta), fp, sucessObs);
	}

	/** The short video's message (the caller has already added it to the chat under fp). */
	public static void sendShortVideoMessageAsync(Activity activity, String toId, String toName, FileMeta fileMeta, String fp, Observer sucessObs) {
		sendMessageAsync(activity, 6, toId, toName, new Gson().toJson(fileMeta), fp, sucessObs);
	}

	/**
	 * Sends content of message type msgType to toId in the background; once sent, tells sucessObs
	 * (if any) and puts the message in the temp chat's conversation entry (titled toName). A failure
	 * is shown as a toast.
	 */
	public static void sendMessageAsync(final Activity activity, final int msgType, final String toId, final String toName
			, final String content, final String fp, final Observer sucessObs) {
		if (toId == null || content == null || content.isEmpty())
			return;
		final RosterElementEntity me = MyApplication.getInstance(activity).getIMClientManager().getLocalUserInfo();
		if (me == null) {
			WidgetUtils.showToast(activity, activity.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
			return;
		}
		final String body = new Gson().toJson(MsgBody4Guest.construct(me.getUser_uid(), me.getNickname(), me.getUserAvatarFileName()
				, toId, content, msgType));
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return SendDataHelper.sendMessageImpl(activity, toId, body, true, fp, TYPEU_TEMP_CHAT);
			}

			@Override
			protected void onPostExecute(Integer code) {
				if (code == 0) {
					if (sucessObs != null)
						sucessObs.update(null, null);
					TChatDataHelper.addTempChatMessageAlarm(activity, toId, toName, null
							, MessageExt.parseMessageContentPreview(activity, content, msgType), 0);
				} else {
					Log.e(TAG, "Temp chat message to " + toId + " not sent, code=" + code);
					WidgetUtils.showToast(activity, activity.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
				}
			}
		}.execute();
	}

	/** Each word of the "shield" list (kept by LanUtil, "|"-separated) masked with as many "*". */
	private static String maskShieldWords(String text) {
		String words = LanUtil.getStringData(MyApplication.getInstance2(), "shield");
		if (text == null || words == null)
			return text;
		for (String w : words.split("\\|")) {
			if (!w.isEmpty() && text.contains(w)) {
				StringBuilder stars = new StringBuilder();
				for (int i = 0; i < w.length(); i++)
					stars.append('*');
				text = text.replace(w, stars);
			}
		}
		return text;
	}

	/** The body of a temp-chat message: MsgBodyRoot (cy 1) plus the sender's nickname and avatar file name. */
	public static class MsgBody4Guest extends MsgBodyRoot {
		private String nickName;
		private String avatar;

		public static MsgBody4Guest construct(String fromUid, String fromNickName, String fromAvatar, String toUid, String m, int ty) {
			MsgBody4Guest body = new MsgBody4Guest();
			body.cy = 1;
			body.f = fromUid;
			body.t = toUid;
			body.m = m;
			body.ty = ty;
			body.nickName = fromNickName;
			body.avatar = fromAvatar;
			return body;
		}

		public String getNickName() {
			return nickName;
		}

		public String getAvatar() {
			return avatar;
		}
	}
}
