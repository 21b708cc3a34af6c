package com.renvovan.rainbowchat.cache;

import android.content.Context;

import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.selsatec.android.ArrayListObservable;

import java.util.ArrayList;
import java.util.List;

/** The messages of the group chats, one observable list a group (keyed by gid); see MessagesProvider. */
public class GroupsMessagesProvider extends MessagesProvider {
	public GroupsMessagesProvider() {
		super(2);
	}

	/**
	 * Appends the messages not yet in the group's conversation (by protocol fingerprint), stores them
	 * and, if any, tells the list's observers once.
	 */
	public synchronized void putMessages(Context context, String gid, List<Message> messages) {
		ArrayListObservable<Message> list = getMessages(context, gid);
		ArrayList<Message> rows = list.getDataList();
		ArrayList<Message> added = new ArrayList<>();
		Message previous = rows.isEmpty() ? null : rows.get(rows.size() - 1);
		for (Message m : messages) {
			if (m == null || indexOf(added, m.getFingerPrintOfProtocal()) >= 0 || isStored(context, gid, rows, m.getFingerPrintOfProtocal()))
				continue;
			markTopTime(previous, m);
			previous = m;
			added.add(m);
		}
		if (added.isEmpty())
			return;
		table(context).insert(chatType, gid, added);
		rows.addAll(added);
		list.putDataList(rows, true);
	}

	/** The loaded message of the group whose parent fingerprint is parentFp, or null. */
	public synchronized Message findMessageByParentFingerPrint(String gid, String parentFp) {
		ArrayListObservable<Message> list = loadedMessages(gid);
		if (list != null && parentFp != null) {
			for (Message m : list.getDataList()) {
				if (parentFp.equals(m.getFingerPrintOfParent()))
					return m;
			}
		}
		return null;
	}
}
