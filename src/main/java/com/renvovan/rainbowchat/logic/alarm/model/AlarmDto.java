package com.renvovan.rainbowchat.logic.alarm.model;

import com.normerex.util.TimeToolKit;

/**
 * One row of the conversation list. alarmType: 1 friend-request reminders, 2 add-friend rejected,
 * 4 friend chat, 6 help, 7 Q&amp;A, 8 temp chat, 9 group chat; dataId: the friend's uid or the gid;
 * flagNum: the unread count as text; extraString1: for a temp chat, the stranger's avatar file name.
 */
public class AlarmDto {
	private int alarmType;
	private String dataId;
	private String title;
	private String alarmContent;
	private long date;
	private String flagNum;
	private String extraString1;
	private boolean alwaysTop;

	public int getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(int alarmType) {
		this.alarmType = alarmType;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlarmContent() {
		return alarmContent;
	}

	public void setAlarmContent(String alarmContent) {
		this.alarmContent = alarmContent;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getDateHuman() {
		return date <= 0 ? "" : TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(date), false, false);
	}

	public String getFlagNum() {
		return flagNum;
	}

	public void setFlagNum(String flagNum) {
		this.flagNum = flagNum;
	}

	public String getExtraString1() {
		return extraString1;
	}

	public void setExtraString1(String extraString1) {
		this.extraString1 = extraString1;
	}

	public boolean isAlwaysTop() {
		return alwaysTop;
	}

	public void setAlwaysTop(boolean alwaysTop) {
		this.alwaysTop = alwaysTop;
	}
}
