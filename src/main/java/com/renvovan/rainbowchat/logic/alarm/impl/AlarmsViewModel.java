/*
 * Turns the alarms provider's observable data and the IM link status into LiveData for the
 * conversations tab. The constructor registers three callbacks, each callback posts to its own
 * LiveData, and onCleared removes them again. postValue is used throughout, so the callbacks may
 * arrive on any thread.
 */
package com.renvovan.rainbowchat.logic.alarm.impl;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;

import java.util.List;
import java.util.Observer;

/**
 * The conversations tab's data: the conversation list, the world channel's entry and the IM link
 * state, each told through its LiveData whenever the caches or the link change.
 */
public class AlarmsViewModel extends ViewModel {
	private final MutableLiveData<List<AlarmDto>> alarmsLiveData = new MutableLiveData<>();
	private final MutableLiveData<Object> netConnectionChangeLiveData = new MutableLiveData<>();
	private final MutableLiveData<AlarmDto> bbsAlarmLiveData = new MutableLiveData<>();

	private final IMClientManager imc;
	private final AlarmsProvider alarmsProvider;
	/**
	 * Whatever changed, the whole current list is posted again rather than the callback's
	 * argument.
	 */
	private final Observer alarmsObserver = (o, arg) -> postAlarms();
	private final Observer bbsAlarmObserver = (o, arg) -> bbsAlarmLiveData.postValue((AlarmDto) arg);
	/**
	 * The link status argument is forwarded as it is.
	 */
	private final Observer networkStatusObserver = (o, arg) -> netConnectionChangeLiveData.postValue(arg);
	private boolean loaded = false;

	public AlarmsViewModel() {
		imc = MyApplication.getInstance2().getIMClientManager();
		alarmsProvider = imc.getAlarmsProvider();
		alarmsProvider.getAlarmsData().addObserver(alarmsObserver);
		alarmsProvider.getBBSAlarmData().addObserver(bbsAlarmObserver);
		// The listener is given this observer through a setter, and onCleared sets it back to
		// null.
		imc.getBaseEventListener().setNetworkStatusObserver(networkStatusObserver);
	}

	public MutableLiveData<List<AlarmDto>> getAlarmsLiveData() {
		return alarmsLiveData;
	}

	public MutableLiveData<Object> getNetConnectionChangeLiveData() {
		return netConnectionChangeLiveData;
	}

	public MutableLiveData<AlarmDto> getBbsAlarmLiveData() {
		return bbsAlarmLiveData;
	}

	/** Tells the observers the current list and world channel entry. */
	public void loadAlarmsData() {
		// Set first, so a later loadAlarmsDataOnce skips even while these posts are still pending.
		loaded = true;
		postAlarms();
		bbsAlarmLiveData.postValue(alarmsProvider.getBBSAlarmData().getAlarmDto());
	}

	/** loadAlarmsData(), unless it has run already. */
	public void loadAlarmsDataOnce() {
		if (!loaded)
			loadAlarmsData();
	}

	/** Marks every conversation and the world channel read. */
	public void clearAllAlarmsAndBBSUnread() {
		// Each row is marked read one by one, and the list is posted once at the end.
		for (AlarmDto a : alarmsProvider.getAlarmsData().getDataList())
			alarmsProvider.setupReadOrUnread(MyApplication.getInstance2(), a, true);
		alarmsProvider.getBBSAlarmData().resetFlagNum(true);
		postAlarms();
	}

	private void postAlarms() {
		alarmsLiveData.postValue(alarmsProvider.getAlarmsData().getDataList());
	}

	@Override
	protected void onCleared() {
		alarmsProvider.getAlarmsData().deleteObserver(alarmsObserver);
		alarmsProvider.getBBSAlarmData().deleteObserver(bbsAlarmObserver);
		// Unregistering here stops the provider from holding this ViewModel through its lambdas.
		imc.getBaseEventListener().setNetworkStatusObserver(null);
	}
}
