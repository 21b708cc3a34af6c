/*
 * Fills the three views from the provider's world channel entry when built and on onParentResume,
 * or from an entry the caller passes to refreshData. A tap on the row opens the group chat screen
 * for it.
 */
package com.renvovan.rainbowchat.logic.alarm.impl;

import android.view.View;
import android.widget.TextView;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.epc.common.util.CommonUtils;

/**
 * The world channel's row above the conversation list: its last message and unread count; a tap
 * opens the channel.
 */
public class BBSAlarmUIWrapper {
	private final AlarmsFragment fragment;
	private final TextView viewTitle;
	private final TextView viewMsg;
	private final TextView viewFlagNum;

	public BBSAlarmUIWrapper(AlarmsFragment fragment, View root) {
		this.fragment = fragment;
		viewTitle = root.findViewById(R.id.main_alarms_list_bbs_titleView);
		viewMsg = root.findViewById(R.id.main_alarms_list_bbs_msgView);
		viewFlagNum = root.findViewById(R.id.main_alarms_list_bbs_flagNumView);
		// The world channel is opened as group id "-1", titled with whatever the title view shows
		// at tap time.
		root.findViewById(R.id.main_alarms_list_bbsLL).setOnClickListener(v -> fragment.startActivity(
				IntentFactory.createGroupChatIntent(fragment.getActivity(), "-1", viewTitle.getText().toString())));
		onParentResume();
	}

	public void onParentResume() {
		refreshData(MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getBBSAlarmData().getAlarmDto());
	}

	public void refreshData(AlarmDto alarm) {
		viewTitle.setText(alarm.getTitle());
		// Null content shows as empty text.
		viewMsg.setText(alarm.getAlarmContent() == null ? "" : alarm.getAlarmContent());
		// The badge shows only for a count above zero, but its text is always set.
		viewFlagNum.setVisibility(CommonUtils.getIntValue(alarm.getFlagNum()) > 0 ? View.VISIBLE : View.GONE);
		viewFlagNum.setText(alarm.getFlagNum());
	}
}
