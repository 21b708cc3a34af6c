package com.renvovan.rainbowchat.cache;

import android.content.Context;

import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;
import com.selsatec.android.ArrayListObservable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

/**
 * The messages of the friend and temp chats, one observable list a conversation (keyed by the
 * peer's uid), loaded from SQLite on first use (the newest Const.SQLITE_CHAT_MESSAGE_SOTRE_RANGE)
 * and written through to it.
 */
public class MessagesProvider {
	/** The chatType the conversations are kept under in ChatHistoryTable. */
	protected final int chatType;
	private final Map<String, ArrayListObservable<Message>> conversations = new HashMap<>();

	public MessagesProvider() {
		this(0);
	}

	protected MessagesProvider(int chatType) {
		this.chatType = chatType;
	}

	/** The conversation's list, shared by everyone who shows or changes it. */
	public synchronized ArrayListObservable<Message> getMessages(Context context, String id) {
		ArrayListObservable<Message> list = conversations.get(id);
		if (list == null) {
			list = new ArrayListObservable<>();
			ArrayList<Message> rows = table(context).queryBefore(chatType, id, Long.MAX_VALUE, Const.SQLITE_CHAT_MESSAGE_SOTRE_RANGE);
			markTopTimes(null, rows);
			list.putDataList(rows, false);
			conversations.put(id, list);
		}
		return list;
	}

	/** A new list of the stored messages that sqlWhereAndOrder selects (see ChatHistoryTable.query). */
	public ArrayListObservable<Message> getMessages(Context context, String id, String sqlWhereAndOrder) {
		ArrayListObservable<Message> list = new ArrayListObservable<>();
		list.putDataList(table(context).query(chatType, sqlWhereAndOrder), false);
		return list;
	}

	/**
	 * Appends the message to the conversation, stores it and tells the list's observers (an add with
	 * the message). False, with nothing done, when the conversation already has a message with the
	 * same protocol fingerprint.
	 */
	public synchronized boolean putMessage(Context context, String id, Message message) {
		if (id == null || message == null)
			return false;
		ArrayListObservable<Message> list = getMessages(context, id);
		if (isStored(context, id, list.getDataList(), message.getFingerPrintOfProtocal()))
			return false;
		ArrayList<Message> rows = list.getDataList();
		markTopTime(rows.isEmpty() ? null : rows.get(rows.size() - 1), message);
		if (message.isOutgoing() && ackedBeforeStored.remove(message.getFingerPrintOfProtocal()))
			message.setSendStatus(1);
		table(context).insert(chatType, id, message);
		list.add(message, true);
		return true;
	}

	/** The message with this protocol fingerprint, or null (see findMessageByFingerPrintX). */
	public synchronized Message findMessageByFingerPrint(String id, String fingerPrint) {
		return findMessageByFingerPrintX(id, fingerPrint).getMessage();
	}

	/**
	 * The message with this protocol fingerprint in the loaded conversation and its index (null and -1
	 * if none); one stored but older than the loaded ones is loaded with the history back to it.
	 */
	public synchronized FindResult findMessageByFingerPrintX(String id, String fingerPrint) {
		ArrayListObservable<Message> list = conversations.get(id);
		int index = list == null ? -1 : indexOf(list.getDataList(), fingerPrint);
		if (index < 0 && list != null && fingerPrint != null && table(MyApplication.getInstance2()).exists(chatType, id, fingerPrint)) {
			for (int size = -1; index < 0 && size < list.getDataList().size(); index = indexOf(list.getDataList(), fingerPrint)) {
				size = list.getDataList().size();
				loadHistory(MyApplication.getInstance2(), list, id, null);
			}
		}
		return new FindResult(index < 0 ? null : list.get(index), index);
	}

	/**
	 * Puts the stored messages older than the first of list (at most
	 * Const.SQLITE_CHAT_MESSAGE_SOTRE_RANGE) at its front, without telling its observers; then tells
	 * loaded (if not null) how many were added.
	 */
	public synchronized void loadHistory(Context context, ArrayListObservable<Message> list, String id, Observer loaded) {
		ArrayList<Message> rows = list.getDataList();
		long before = rows.isEmpty() ? Long.MAX_VALUE : rows.get(0).getDate();
		ArrayList<Message> older = new ArrayList<>();
		for (Message m : table(context).queryBefore(chatType, id, before, Const.SQLITE_CHAT_MESSAGE_SOTRE_RANGE)) {
			if (indexOf(rows, m.getFingerPrintOfProtocal()) < 0)
				older.add(m);
		}
		if (!older.isEmpty()) {
			markTopTimes(null, older);
			if (!rows.isEmpty())
				markTopTime(older.get(older.size() - 1), rows.get(0));
			rows.addAll(0, older);
		}
		if (loaded != null)
			loaded.update(null, older.size());
	}

	/** Receipts that came before their message was stored: putMessage marks that message sent. */
	private final Set<String> ackedBeforeStored = new HashSet<>();

	/** Marks the loaded outgoing message with this protocol fingerprint as sent (also in SQLite) and tells its list's observers; false when none. */
	public synchronized boolean markSent(String fingerPrint) {
		for (Map.Entry<String, ArrayListObservable<Message>> c : conversations.entrySet()) {
			Message m = findMessageByFingerPrint(c.getKey(), fingerPrint);
			if (m != null && m.isOutgoing()) {
				m.setSendStatus(1);
				table(MyApplication.getInstance2()).updateSendStatus(chatType, c.getKey(), fingerPrint, 1);
				c.getValue().putDataList(c.getValue().getDataList(), true);
				return true;
			}
		}
		ackedBeforeStored.add(fingerPrint);
		return false;
	}

	/** Removes the loaded message with this protocol fingerprint from the list and from SQLite. */
	public synchronized RemoveResult removeMessage(Context context, String id, String fingerPrint, boolean notifyObservers) {
		ArrayListObservable<Message> list = getMessages(context, id);
		ArrayList<Message> rows = list.getDataList();
		int index = indexOf(rows, fingerPrint);
		if (index < 0)
			return new RemoveResult(false, false, null, null, null);
		Message previous = index > 0 ? rows.get(index - 1) : null;
		Message behind = index + 1 < rows.size() ? rows.get(index + 1) : null;
		table(context).delete(chatType, id, fingerPrint);
		Message deleted = list.remove(index, notifyObservers);
		return new RemoveResult(true, behind == null, previous, deleted, behind);
	}

	protected synchronized ArrayListObservable<Message> loadedMessages(String id) {
		return conversations.get(id);
	}

	protected static ChatHistoryTable table(Context context) {
		return ChatHistoryTable.getInstance(context);
	}

	/** Whether fingerPrint (if not null) is in rows or stored in the conversation. */
	protected boolean isStored(Context context, String id, List<Message> rows, String fingerPrint) {
		return fingerPrint != null && (indexOf(rows, fingerPrint) >= 0 || table(context).exists(chatType, id, fingerPrint));
	}

	/** The index of the message with this protocol fingerprint, -1 if none or fingerPrint is null. */
	protected static int indexOf(List<Message> rows, String fingerPrint) {
		if (fingerPrint != null) {
			for (int i = 0; i < rows.size(); i++) {
				if (fingerPrint.equals(rows.get(i).getFingerPrintOfProtocal()))
					return i;
			}
		}
		return -1;
	}

	/** The time header shows above a message that follows previous (or nothing) by more than the interval. */
	protected static void markTopTime(Message previous, Message message) {
		message.setShowTopTime(previous == null || message.getDate() - previous.getDate() > Const.CHATTING_MESSAGE_SHOW_TIME_INTERVAL);
	}

	protected static void markTopTimes(Message previous, List<Message> rows) {
		for (Message m : rows) {
			markTopTime(previous, m);
			previous = m;
		}
	}

	public static class FindResult {
		private final Message message;
		private final int index;

		public FindResult(Message message, int index) {
			this.message = message;
			this.index = index;
		}

		public Message getMessage() {
			return message;
		}

		public int getIndex() {
			return index;
		}
	}

	/**
	 * The outcome of a removal: the removed message, the ones just before and behind it (null at
	 * the ends), and whether it was the last of the conversation.
	 */
	public static class RemoveResult {
		private final boolean deletedSucess;
		private final boolean last;
		private final Message previousDeletedMessage;
		private final Message deletedMessage;
		private final Message behindDeletedMessage;

		public RemoveResult(boolean deletedSucess, boolean last, Message previousDeletedMessage, Message deletedMessage, Message behindDeletedMessage) {
			this.deletedSucess = deletedSucess;
			this.last = last;
			this.previousDeletedMessage = previousDeletedMessage;
			this.deletedMessage = deletedMessage;
			this.behindDeletedMessage = behindDeletedMessage;
		}

		public boolean isDeletedSucess() {
			return deletedSucess;
		}

		public boolean isLast() {
			return last;
		}

		public Message getPreviousDeletedMessage() {
			return previousDeletedMessage;
		}

		public Message getDeletedMessage() {
			return deletedMessage;
		}

		public Message getBehindDeletedMessage() {
			return behindDeletedMessage;
		}
	}
}
