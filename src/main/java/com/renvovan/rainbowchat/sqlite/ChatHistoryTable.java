package com.renvovan.rainbowchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.search.model.MsgDetailSearchResult;
import com.renvovan.rainbowchat.logic.search.model.MsgSummarySearchResult;
import com.renvovan.rainbowchat.network.im.MsgType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * The chat messages kept on the device, one row a message, for the logged-in user (luid). chatType 0
 * rows (friend and temp chats) name the peer in _uid, chatType 2 rows (group chats) name the group
 * in _gid. date is in milliseconds. The upload state of a message (sendStatusSecondary) is not kept.
 */
public class ChatHistoryTable {
	private static final String DB_NAME = "chat.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "chat_msg";

	private static ChatHistoryTable instance;

	private final SQLiteOpenHelper helper;

	private ChatHistoryTable(Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, luid TEXT NOT NULL"
						+ ", chatType INTEGER NOT NULL, _uid TEXT, _gid TEXT, senderId TEXT, senderDisplayName TEXT"
						+ ", date INTEGER NOT NULL, text TEXT, msgType INTEGER NOT NULL, sendStatus INTEGER NOT NULL"
						+ ", fingerPrintOfProtocal TEXT, fingerPrintOfParent TEXT)");
				db.execSQL("CREATE INDEX chat_msg_uid ON " + TABLE + " (luid, _uid, date)");
				db.execSQL("CREATE INDEX chat_msg_gid ON " + TABLE + " (luid, _gid, date)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized ChatHistoryTable getInstance(Context context) {
		if (instance == null)
			instance = new ChatHistoryTable(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		return instance;
	}

	public synchronized void open() {
		helper.getWritableDatabase();
	}

	/** Closes the database; the next call opens it again. */
	public synchronized void close() {
		helper.close();
	}

	public synchronized long insert(int chatType, String dataId, Message m) {
		return helper.getWritableDatabase().insert(TABLE, null, values(chatType, dataId, m));
	}

	public synchronized void insert(int chatType, String dataId, List<Message> messages) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Message m : messages)
				db.insert(TABLE, null, values(chatType, dataId, m));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Whether the conversation holds a message with this protocol fingerprint. */
	public synchronized boolean exists(int chatType, String dataId, String fingerPrintOfProtocal) {
		try (Cursor c = helper.getReadableDatabase().query(TABLE, new String[]{"_id"}
				, "luid=? AND chatType=? AND " + idColumn(chatType) + "=? AND fingerPrintOfProtocal=?"
				, new String[]{localUid(), type(chatType), dataId, fingerPrintOfProtocal}, null, null, null, "1")) {
			return c.moveToFirst();
		}
	}

	/** The newest limit messages of the conversation older than beforeDate, oldest first. */
	public synchronized ArrayList<Message> queryBefore(int chatType, String dataId, long beforeDate, int limit) {
		ArrayList<Message> list = read(helper.getReadableDatabase().query(TABLE, null
				, "luid=? AND chatType=? AND " + idColumn(chatType) + "=? AND date<?"
				, new String[]{localUid(), type(chatType), dataId, String.valueOf(beforeDate)}
				, null, null, "date DESC, _id DESC", String.valueOf(limit)));
		Collections.reverse(list);
		return list;
	}

	/**
	 * The messages of chatType that sqlWhereAndOrder selects: a condition on the columns, which may
	 * end with an ORDER BY, e.g. "_uid='x' and msgType=5 order by date desc"; args are the values of its "?"s.
	 */
	public synchronized ArrayList<Message> query(int chatType, String sqlWhereAndOrder, String... args) {
		return read(helper.getReadableDatabase().rawQuery("SELECT * FROM " + TABLE + " WHERE luid=? AND chatType=? AND "
				+ sqlWhereAndOrder, Stream.concat(Stream.of(localUid(), type(chatType)), Stream.of(args)).toArray(String[]::new)));
	}

	/** Deletes every message of the conversation. */
	public synchronized int delete(int chatType, String dataId) {
		return helper.getWritableDatabase().delete(TABLE, "luid=? AND chatType=? AND " + idColumn(chatType) + "=?"
				, new String[]{localUid(), type(chatType), dataId});
	}

	public synchronized int delete(int chatType, String dataId, String fingerPrintOfProtocal) {
		return helper.getWritableDatabase().delete(TABLE, "luid=? AND chatType=? AND " + idColumn(chatType) + "=? AND fingerPrintOfProtocal=?"
				, new String[]{localUid(), type(chatType), dataId, fingerPrintOfProtocal});
	}

	/** Sets the send status of the conversation's message with this protocol fingerprint. */
	public synchronized int updateSendStatus(int chatType, String dataId, String fingerPrintOfProtocal, int sendStatus) {
		ContentValues v = new ContentValues();
		v.put("sendStatus", sendStatus);
		return helper.getWritableDatabase().update(TABLE, v, "luid=? AND chatType=? AND " + idColumn(chatType) + "=? AND fingerPrintOfProtocal=?"
				, new String[]{localUid(), type(chatType), dataId, fingerPrintOfProtocal});
	}

	/**
	 * Sets the type and text of the message fp names: in chatType 0 or 1 its protocol fingerprint,
	 * in chatType 2 its parent fingerprint. Returns the number of rows changed.
	 */
	public synchronized long updateForMessage(int chatType, int msgType, String fp, String text) {
		boolean group = chatType == 2;
		ContentValues v = new ContentValues();
		v.put("msgType", msgType);
		v.put("text", text);
		return helper.getWritableDatabase().update(TABLE, v
				, "luid=? AND chatType=? AND " + (group ? "fingerPrintOfParent" : "fingerPrintOfProtocal") + "=?"
				, new String[]{localUid(), type(chatType), fp});
	}

	/**
	 * The conversations whose text messages contain keyword (ignoring ASCII case), the one with the
	 * newest hit first, at most limit of them (0 for all); for a conversation with a single hit, that
	 * message's fingerprint, date and text.
	 */
	public synchronized List<MsgSummarySearchResult> searchMessagesSummery(String keyword, int limit) {
		List<MsgSummarySearchResult> list = new ArrayList<>();
		if (keyword == null)
			return list;
		try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT chatType, CASE WHEN chatType=2 THEN _gid ELSE _uid END AS dataId"
				+ ", COUNT(*) AS hits, MAX(date) AS lastDate, fingerPrintOfProtocal, text FROM " + TABLE
				+ " WHERE luid=? AND msgType=? AND text LIKE ? ESCAPE '\\' GROUP BY chatType, dataId ORDER BY lastDate DESC LIMIT ?"
				, new String[]{localUid(), String.valueOf(MsgType.TYPE_TEXT), likePattern(keyword), String.valueOf(limit > 0 ? limit : -1)})) {
			while (c.moveToNext()) {
				int hits = c.getInt(2);
				list.add(new MsgSummarySearchResult(c.getInt(0), c.getString(1), hits
						, hits == 1 ? c.getString(4) : null, c.getLong(3), hits == 1 ? c.getString(5) : null));
			}
		}
		return list;
	}

	/** The text messages of one conversation that contain keyword (ignoring ASCII case), newest first. */
	public synchronized List<MsgDetailSearchResult> searchMessagesDetail(int chatType, String dataId, String keyword) {
		List<MsgDetailSearchResult> list = new ArrayList<>();
		if (keyword == null || dataId == null)
			return list;
		try (Cursor c = helper.getReadableDatabase().query(TABLE
				, new String[]{"fingerPrintOfProtocal", "date", "text", "senderId", "senderDisplayName"}
				, "luid=? AND chatType=? AND " + idColumn(chatType) + "=? AND msgType=? AND text LIKE ? ESCAPE '\\'"
				, new String[]{localUid(), type(chatType), dataId, String.valueOf(MsgType.TYPE_TEXT), likePattern(keyword)}
				, null, null, "date DESC, _id DESC")) {
			while (c.moveToNext())
				list.add(new MsgDetailSearchResult(c.getString(0), c.getLong(1), c.getString(2), c.getString(3), c.getString(4)));
		}
		return list;
	}

	/** A LIKE pattern, with backslash escapes, for the texts that contain keyword. */
	private static String likePattern(String keyword) {
		return "%" + keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
	}

	/** Friend and temp chats are both kept as chatType 0. */
	private static String type(int chatType) {
		return chatType == 2 ? "2" : "0";
	}

	private static String idColumn(int chatType) {
		return chatType == 2 ? "_gid" : "_uid";
	}

	private static ContentValues values(int chatType, String dataId, Message m) {
		ContentValues v = new ContentValues();
		v.put("luid", localUid());
		v.put("chatType", chatType == 2 ? 2 : 0);
		v.put(idColumn(chatType), dataId);
		v.put("senderId", m.getSenderId());
		v.put("senderDisplayName", m.getSenderDisplayName());
		v.put("date", m.getDate());
		v.put("text", m.getText());
		v.put("msgType", m.getMsgType());
		v.put("sendStatus", m.getSendStatus());
		v.put("fingerPrintOfProtocal", m.getFingerPrintOfProtocal());
		v.put("fingerPrintOfParent", m.getFingerPrintOfParent());
		return v;
	}

	private static ArrayList<Message> read(Cursor c) {
		ArrayList<Message> list = new ArrayList<>();
		try {
			while (c.moveToNext()) {
				list.add(new Message(c.getString(c.getColumnIndexOrThrow("senderId"))
						, c.getString(c.getColumnIndexOrThrow("senderDisplayName"))
						, c.getLong(c.getColumnIndexOrThrow("date"))
						, c.getString(c.getColumnIndexOrThrow("text"))
						, c.getInt(c.getColumnIndexOrThrow("msgType"))
						, 0
						, c.getInt(c.getColumnIndexOrThrow("sendStatus"))
						, c.getString(c.getColumnIndexOrThrow("fingerPrintOfProtocal"))
						, c.getString(c.getColumnIndexOrThrow("fingerPrintOfParent"))));
			}
		} finally {
			c.close();
		}
		return list;
	}

	private static String localUid() {
		RosterElementEntity me = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		return me != null && me.getUser_uid() != null ? me.getUser_uid() : "";
	}
}
