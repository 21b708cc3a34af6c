package com.renvovan.rainbowchat.logic.chat_root.impl;

import android.util.Log;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;

import java.util.HashMap;
import java.util.Map;

/**
 * Message revoking. A revoke is a type-91 message whose content is a {@link RevokedMeta}; it names
 * the revoked message by its fingerprint (the protocol one in friend and temp chats, the parent one
 * in groups). The revoking side registers each revoke command it sends ({@link #revokeStart}) and,
 * once the IM server has received the command ({@link #revokeSucess}), turns its own copy into the
 * revoke notice, as the receiving side does when the command arrives.
 */
public class MessageRevokingManager {
	private static final String TAG = MessageRevokingManager.class.getSimpleName();

	/** The revokes sent and not yet confirmed, by the fingerprint of their revoke command. */
	private final Map<String, MessageBeRevoke> revoking = new HashMap<>();

	public synchronized void revokeStart(String fpOfRevokeCmd, MessageBeRevoke messageBeRevoke) {
		revoking.put(fpOfRevokeCmd, messageBeRevoke);
	}

	/**
	 * The IM server confirmed the revoke command fpOfRevokeCmd: the message it revokes becomes the
	 * revoke notice in SQLite and in memory. False when no such revoke was started.
	 */
	public boolean revokeSucess(String fpOfRevokeCmd) {
		MessageBeRevoke mbr;
		synchronized (this) {
			mbr = revoking.remove(fpOfRevokeCmd);
		}
		if (mbr == null)
			return false;
		String fpForMessage = mbr.revokedMeta.getFpForMessage();
		updateSQLiteForMessage(mbr.chatType, 91, fpForMessage, mbr.revokedMeta.toString());
		return updateModelForMessage(mbr.revokedMeta, mbr.message, fpOfRevokeCmd, fpForMessage);
	}

	/**
	 * The revoke content that the local user sends to revoke the message fpForMessage;
	 * beRevokedUid/beRevokedNick name the message's author when it is someone else (a group owner
	 * revoking a member's message), else null. Null when no user is logged in or fpForMessage is null.
	 */
	public static RevokedMeta constructRevokedMetaForOperator(String fpForMessage, String beRevokedUid, String beRevokedNick) {
		RosterElementEntity me = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		if (fpForMessage == null || me == null)
			return null;
		return new RevokedMeta(fpForMessage, me.getUser_uid(), me.getNickname(), beRevokedUid, beRevokedNick);
	}

	/** Stores the message fp names (see the class) with the new type and text; the number of rows changed. */
	public static long updateSQLiteForMessage(int chatType, int newMsgType, String fpForMessage, String newText) {
		return ChatHistoryTable.getInstance(MyApplication.getInstance2()).updateForMessage(chatType, newMsgType, fpForMessage, newText);
	}

	/**
	 * Turns the message in memory into the revoke notice (type 91, the revoke content as its text)
	 * and tells the open chat screens (the broadcast BroadcastToolKits.revokeCMDRecieved, extras
	 * "fp_for_revoke_cmd" and "fp_for_message"). False when there is nothing to change.
	 */
	public static boolean updateModelForMessage(RevokedMeta revokedMeta, Message original, String fpOfRevokeCmd, String fpForMessage) {
		if (revokedMeta == null || original == null)
			return false;
		original.setMsgType(91);
		original.setText(revokedMeta.toString());
		Log.i(TAG, "Message " + fpForMessage + " revoked by the command " + fpOfRevokeCmd);
		BroadcastToolKits.revokeCMDRecieved_SEND(MyApplication.getInstance2(), fpOfRevokeCmd, fpForMessage);
		return true;
	}

	/** A message being revoked, in a chat of chatType (0 friend, 1 temp, 2 group), with the revoke content sent for it. */
	public static class MessageBeRevoke {
		private final int chatType;
		private final Message message;
		private final RevokedMeta revokedMeta;

		private MessageBeRevoke(int chatType, Message message, RevokedMeta revokedMeta) {
			this.chatType = chatType;
			this.message = message;
			this.revokedMeta = revokedMeta;
		}

		/** Null when the message cannot be revoked (no message, no fingerprint, nobody logged in). */
		public static MessageBeRevoke create(int chatType, Message message) {
			if (message == null)
				return null;
			boolean group = chatType == 2;
			String fp = group ? message.getFingerPrintOfParent() : message.getFingerPrintOfProtocal();
			boolean othersMessage = group && !message.isOutgoing();
			RevokedMeta meta = constructRevokedMetaForOperator(fp
					, othersMessage ? message.getSenderId() : null
					, othersMessage ? message.getSenderDisplayName() : null);
			return meta == null ? null : new MessageBeRevoke(chatType, message, meta);
		}
	}
}
