package com.renvovan.rainbowchat.logic.chat_root.model;

import com.normerex.util.TimeToolKit;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

/**
 * A chat message as shown in a conversation and kept in SQLite.
 * <p>
 * sendStatus: 0 sending, 1 sent, 2 failed. sendStatusSecondary (the upload of the file the message
 * names): 0 none, 1 preparing, 2 uploading, 3 done, 4 failed.
 */
public class Message {
	private String senderId;
	private String senderDisplayName;
	private long date;
	private String text;
	private int msgType;
	private int sendStatus;
	private int sendStatusSecondary;
	private int sendStatusSecondaryProgress;
	private String fingerPrintOfProtocal;
	private String fingerPrintOfParent;
	private boolean showTopTime;
	private boolean highlightOnce;
	private final DownloadStatus downloadStatus = new DownloadStatus();

	public Message(String senderId, String senderDisplayName, long date, String text, int msgType) {
		this(senderId, senderDisplayName, date, text, msgType, 0);
	}

	public Message(String senderId, String senderDisplayName, long date, String text, int msgType, int sendStatusSecondary) {
		this(senderId, senderDisplayName, date, text, msgType, sendStatusSecondary, 0);
	}

	public Message(String senderId, String senderDisplayName, long date, String text, int msgType, int sendStatusSecondary, int sendStatus) {
		this(senderId, senderDisplayName, date, text, msgType, sendStatusSecondary, sendStatus, null);
	}

	public Message(String senderId, String senderDisplayName, long date, String text, int msgType, int sendStatusSecondary, int sendStatus
			, String fingerPrintOfProtocal) {
		this(senderId, senderDisplayName, date, text, msgType, sendStatusSecondary, sendStatus, fingerPrintOfProtocal, null);
	}

	public Message(String senderId, String senderDisplayName, long date, String text, int msgType, int sendStatusSecondary, int sendStatus
			, String fingerPrintOfProtocal, String fingerPrintOfParent) {
		this.senderId = senderId;
		this.senderDisplayName = senderDisplayName;
		this.date = date;
		this.text = text;
		this.msgType = msgType;
		this.sendStatusSecondary = sendStatusSecondary;
		this.sendStatus = sendStatus;
		this.fingerPrintOfProtocal = fingerPrintOfProtocal;
		this.fingerPrintOfParent = fingerPrintOfParent;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getSenderDisplayName() {
		return senderDisplayName;
	}

	public long getDate() {
		return date;
	}

	public String getDateHuman() {
		return TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(date), true, false);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** The text parsed for its type: FileMeta (5, 6), ContactMeta (7), LocationMeta (8), else the text itself. */
	public Object getTextObject() {
		switch (msgType) {
			case 5:
			case 6:
				return FileMeta.fromJSON(text);
			case 7:
				return ContactMeta.fromJSON(text);
			case 8:
				return LocationMeta.fromJSON(text);
			default:
				return text;
		}
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	/** True when the user logged in to the IM server sent it (as MessageExt names the sender of outgoing messages). */
	public boolean isOutgoing() {
		return senderId != null && senderId.equals(ClientCoreSDK.getInstance().getCurrentLoginUserId());
	}

	/** System notices, revokes, read receipts and red-packet notices: neither deleted nor revoked by the user. */
	public boolean isControl() {
		return msgType >= 90;
	}

	public int getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}

	public int getSendStatusSecondary() {
		return sendStatusSecondary;
	}

	public void setSendStatusSecondary(int sendStatusSecondary) {
		this.sendStatusSecondary = sendStatusSecondary;
	}

	public int getSendStatusSecondaryProgress() {
		return sendStatusSecondaryProgress;
	}

	public void setSendStatusSecondaryProgress(int sendStatusSecondaryProgress) {
		this.sendStatusSecondaryProgress = sendStatusSecondaryProgress;
	}

	public String getFingerPrintOfProtocal() {
		return fingerPrintOfProtocal;
	}

	public void setFingerPrintOfProtocal(String fingerPrintOfProtocal) {
		this.fingerPrintOfProtocal = fingerPrintOfProtocal;
	}

	public String getFingerPrintOfParent() {
		return fingerPrintOfParent;
	}

	public void setFingerPrintOfParent(String fingerPrintOfParent) {
		this.fingerPrintOfParent = fingerPrintOfParent;
	}

	/** Whether the time header shows above this message. */
	public boolean isShowTopTime() {
		return showTopTime;
	}

	public void setShowTopTime(boolean showTopTime) {
		this.showTopTime = showTopTime;
	}

	public boolean isHighlightOnce() {
		return highlightOnce;
	}

	public void setHighlightOnce(boolean highlightOnce) {
		this.highlightOnce = highlightOnce;
	}

	/** The download of an incoming voice file. */
	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}

	/** status: 0 none, 1 downloading, 2 done, 3 failed; progress 0-100. */
	public static class DownloadStatus {
		private int status;
		private int progress;

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public int getProgress() {
			return progress;
		}

		public void setProgress(int progress) {
			this.progress = progress;
		}
	}

	/** The result of preparing and uploading the file a message names. */
	public interface SendStatusSecondaryResult {
		void processing();

		void processOk();

		void processFaild();
	}

	@Override
	public String toString() {
		return "Message{senderId=" + senderId + ", date=" + date + ", msgType=" + msgType + ", text=" + text
				+ ", fingerPrintOfProtocal=" + fingerPrintOfProtocal + ", fingerPrintOfParent=" + fingerPrintOfParent + "}";
	}
}
