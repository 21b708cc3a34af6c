package com.renvovan.rainbowchat.cache;

import android.app.Activity;
import android.content.Context;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.epc.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Observable;

/**
 * The conversation list ("alarms"): one {@link AlarmDto} per conversation or reminder, pinned ones
 * first, the others newest first. Changes are told to the observers of {@link #getAlarmsData()};
 * the world channel's entry is kept apart in {@link #getBBSAlarmData()}.
 */
public class AlarmsProvider {
	private final ArrayListObservable<AlarmDto> alarmsData = new ArrayListObservable<>();
	private final BBSAlarmData bbsAlarmData = new BBSAlarmData();

	/** Friend-request reminders, help and Q&A, which the user cannot delete. */
	public static boolean isSystemDefineAlarm(int alarmType) {
		return alarmType == 1 || alarmType == 6 || alarmType == 7;
	}

	/** The friend-chat entry after the local user sent rawContent (of message type ty) to uid. */
	public static void addChatMsgAlarmForLocal(Activity activity, int ty, String uid, String nickNameWithRemark, String rawContent) {
		provider(activity).addChatMessageAlarm(activity, uid, nickNameWithRemark
				, MessageExt.parseMessageContentPreview(activity, rawContent, ty), 0);
	}

	/** The group-chat entry after the local user sent rawContent (of message type ty) to gid. */
	public static void addAGroupChatMsgAlarmForLocal(Activity activity, int ty, String gid, String gname, String rawContent) {
		provider(activity).addAGroupChatMsgAlarm(ty, gid, gname, null, rawContent, 0, 0);
	}

	/** Pins or unpins the entry, creating it (with this title) when pinning one that is not listed. */
	public static void doSetAlwaysTopNow(Activity activity, boolean alwaysTop, int alarmType, String dataId, String title) {
		AlarmsProvider p = provider(activity);
		AlarmDto a = p.getAlarmDto(alarmType, dataId);
		if (a == null) {
			if (!alwaysTop)
				return;
			a = p.create(alarmType, dataId);
			a.setTitle(title);
		}
		p.setAlwaysTop(activity, alwaysTop, a);
	}

	public ArrayListObservable<AlarmDto> getAlarmsData() {
		return alarmsData;
	}

	public BBSAlarmData getBBSAlarmData() {
		return bbsAlarmData;
	}

	/** The position of the entry in the list, -1 when there is none. */
	public int getAlarmIndex(int alarmType, String dataId) {
		ArrayList<AlarmDto> list = alarmsData.getDataList();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getAlarmType() == alarmType && Objects.equals(list.get(i).getDataId(), dataId))
				return i;
		}
		return -1;
	}

	public AlarmDto getAlarmDto(int alarmType, String dataId) {
		int i = getAlarmIndex(alarmType, dataId);
		return i == -1 ? null : alarmsData.get(i);
	}

	/** The entry's extraString1 (a temp chat's avatar file name), or null. */
	public String getExtra1String(int alarmType, String dataId) {
		AlarmDto a = getAlarmDto(alarmType, dataId);
		return a == null ? null : a.getExtraString1();
	}

	public boolean isAlwaysTop(int alarmType, String dataId) {
		AlarmDto a = getAlarmDto(alarmType, dataId);
		return a != null && a.isAlwaysTop();
	}

	/** A new message in the chat with friend uid: its preview becomes the entry's content. */
	public void addChatMessageAlarm(Context context, String uid, String title, String previewText, int unreadIncrement) {
		AlarmDto a = getOrCreate(4, uid);
		a.setTitle(title);
		a.setAlarmContent(previewText);
		a.setDate(System.currentTimeMillis());
		addFlagNum(a, unreadIncrement);
		place(a);
		notifyAlarms();
	}

	/**
	 * A new message of type ty in group gid, sent by senderNick (null for the local user); time 0 or
	 * less means now.
	 */
	public void addAGroupChatMsgAlarm(int ty, String gid, String gname, String senderNick, String rawContent, long time, int unreadIncrement) {
		AlarmDto a = getOrCreate(9, gid);
		if (gname != null)
			a.setTitle(gname);
		a.setAlarmContent(groupPreview(ty, senderNick, rawContent));
		a.setDate(time > 0 ? time : System.currentTimeMillis());
		addFlagNum(a, unreadIncrement);
		place(a);
		notifyAlarms();
	}

	/** A new message in the world channel. */
	public void setBBSMsgAlarm(MsgBody4Group body, int unreadIncrement) {
		AlarmDto a = bbsAlarmData.alarm;
		a.setAlarmContent(groupPreview(body.getTy(), body.getNickName(), body.getM()));
		a.setDate(System.currentTimeMillis());
		addFlagNum(a, unreadIncrement);
		bbsAlarmData.changed();
	}

	/**
	 * All friend requests share one entry; each new one (time: when it was sent, 0 or less for now)
	 * becomes its content and adds unreadIncrement to its count. moveToTop puts the entry in its
	 * place by the new time.
	 */
	public void addAddFriendReqMergeAlarm(String uid, String nickname, long time, int unreadIncrement, boolean moveToTop, boolean notifyObservers) {
		Context c = MyApplication.getInstance2();
		AlarmDto a = getOrCreate(1, null);
		a.setTitle(c.getString(R.string.cache_alarm_friend_req_title));
		a.setAlarmContent(c.getString(R.string.cache_alarm_friend_req_content, nickname));
		a.setExtraString1(uid);
		a.setDate(time > 0 ? time : System.currentTimeMillis());
		addFlagNum(a, unreadIncrement);
		if (moveToTop)
			place(a);
		if (notifyObservers)
			notifyAlarms();
	}

	/** The friend-chat entry that greets a new friend. */
	public void addChatMsgAlarmForAddSuccess(Context context, String uid, String nickname) {
		addChatMessageAlarm(context, uid, nickname, context.getString(R.string.cache_alarm_add_friend_success_content), 0);
	}

	/** The reminder that uid declined the local user's friend request. */
	public void addAddFriendBeRejectAlarm(String uid, String nickname) {
		AlarmDto a = getOrCreate(2, uid);
		a.setTitle(nickname);
		a.setAlarmContent(MyApplication.getInstance2().getString(R.string.cache_alarm_add_friend_rejected_content));
		a.setDate(System.currentTimeMillis());
		addFlagNum(a, 1);
		place(a);
		notifyAlarms();
	}

	public void updateAlarmTitle(int alarmType, String dataId, String title, boolean notifyObservers) {
		AlarmDto a = getAlarmDto(alarmType, dataId);
		if (a == null)
			return;
		a.setTitle(title);
		if (notifyObservers)
			notifyAlarms();
	}

	/** Replaces the entry's content and time (as after its last message was deleted); the position stays. */
	public void updateAlarmContentAndTime(int alarmType, String dataId, String content, long time, boolean notifyObservers) {
		AlarmDto a = getAlarmDto(alarmType, dataId);
		if (a == null)
			return;
		a.setAlarmContent(content);
		a.setDate(time);
		if (notifyObservers)
			notifyAlarms();
	}

	public void resetFlagNum(int alarmType, String dataId, int flagNum, boolean notifyObservers) {
		AlarmDto a = getAlarmDto(alarmType, dataId);
		if (a == null)
			return;
		a.setFlagNum(String.valueOf(flagNum));
		if (notifyObservers)
			notifyAlarms();
	}

	/** Marks the entry read (no unread count) or unread (at least one); the observers are not told. */
	public void setupReadOrUnread(Context context, AlarmDto alarm, boolean hasRead) {
		if (alarm == null)
			return;
		if (hasRead)
			alarm.setFlagNum("0");
		else if (flagNum(alarm) <= 0)
			alarm.setFlagNum("1");
	}

	public void setAlwaysTop(Context context, boolean alwaysTop, AlarmDto alarm) {
		if (alarm == null)
			return;
		alarm.setAlwaysTop(alwaysTop);
		place(alarm);
		notifyAlarms();
	}

	public void removeGroupChatMessageAlarm(String gid) {
		removeAlarm(null, getAlarmIndex(9, gid), true);
	}

	/** Removes the entry at the position; an invalid position (such as -1) is ignored. */
	public void removeAlarm(Context context, int index, boolean notifyObservers) {
		removeAlarm(context, index, notifyObservers, false, false);
	}

	/**
	 * Removes the entry at the position, as removeAlarm(Context, int, boolean), and with
	 * resetChatMsgTone turns the conversation's message tone back on, and with removeOthersOfSameId
	 * also removes the other entries of the same id (such as a declined-request reminder).
	 */
	public void removeAlarm(Context context, int index, boolean notifyObservers, boolean resetChatMsgTone, boolean removeOthersOfSameId) {
		if (index < 0 || index >= alarmsData.getDataList().size())
			return;
		AlarmDto removed = alarmsData.getDataList().remove(index);
		String dataId = removed.getDataId();
		if (resetChatMsgTone && context != null && dataId != null)
			PreferencesToolkits.setChatMsgToneOpen(context, true, dataId);
		if (removeOthersOfSameId && dataId != null) {
			for (Iterator<AlarmDto> it = alarmsData.getDataList().iterator(); it.hasNext(); ) {
				AlarmDto a = it.next();
				if (dataId.equals(a.getDataId()) && !isSystemDefineAlarm(a.getAlarmType()))
					it.remove();
			}
		}
		if (notifyObservers)
			notifyAlarms();
	}

	private static AlarmsProvider provider(Context context) {
		return MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider();
	}

	private AlarmDto getOrCreate(int alarmType, String dataId) {
		AlarmDto a = getAlarmDto(alarmType, dataId);
		return a != null ? a : create(alarmType, dataId);
	}

	private AlarmDto create(int alarmType, String dataId) {
		AlarmDto a = new AlarmDto();
		a.setAlarmType(alarmType);
		a.setDataId(dataId);
		a.setFlagNum("0");
		return a;
	}

	/** Puts the entry (listed or not) among the pinned or the other entries, before the older ones. */
	private void place(AlarmDto alarm) {
		ArrayList<AlarmDto> list = alarmsData.getDataList();
		list.remove(alarm);
		int i = 0;
		while (i < list.size() && list.get(i).isAlwaysTop() && !alarm.isAlwaysTop())
			i++;
		while (i < list.size() && list.get(i).isAlwaysTop() == alarm.isAlwaysTop() && list.get(i).getDate() > alarm.getDate())
			i++;
		list.add(i, alarm);
	}

	private void notifyAlarms() {
		alarmsData.putDataList(alarmsData.getDataList(), true);
	}

	private static int flagNum(AlarmDto alarm) {
		return CommonUtils.isStringEmpty(alarm.getFlagNum(), true) ? 0 : Integer.parseInt(alarm.getFlagNum().trim());
	}

	private static void addFlagNum(AlarmDto alarm, int increment) {
		alarm.setFlagNum(String.valueOf(flagNum(alarm) + increment));
	}

	private static String groupPreview(int ty, String senderNick, String rawContent) {
		String preview = MessageExt.parseMessageContentPreview(MyApplication.getInstance2(), rawContent, ty);
		return ty >= 90 || CommonUtils.isStringEmpty(senderNick, true) ? preview : senderNick + ": " + preview;
	}

	/**
	 * The world channel's entry (type 9, id "-1"). Its observers are told of each change with the
	 * entry as the argument.
	 */
	public static class BBSAlarmData extends Observable {
		private final AlarmDto alarm = new AlarmDto();

		BBSAlarmData() {
			alarm.setAlarmType(9);
			alarm.setDataId("-1");
			alarm.setTitle(MyApplication.getInstance2().getString(R.string.cache_world_chat_name));
			alarm.setFlagNum("0");
		}

		public AlarmDto getAlarmDto() {
			return alarm;
		}

		/** Clears the unread count. */
		public void resetFlagNum(boolean notifyObservers) {
			alarm.setFlagNum("0");
			if (notifyObservers)
				changed();
		}

		void changed() {
			setChanged();
			notifyObservers(alarm);
		}
	}
}
