package com.renvovan.rainbowchat.logic.chat_group.impl;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * Flood control of the group chats, one checker a group: sending more than
 * {@link ProhibitSpeechChecker#MAX_SENDS} messages within {@link ProhibitSpeechChecker#WINDOW_MILLIS}
 * starts a {@link ProhibitSpeechChecker#PROHIBIT_SECONDS}-second countdown. The checker's observer
 * gets, on the main thread, an int[2]: {0, seconds} when the countdown starts, {2, secondsLeft} each
 * second, {1, 0} when it ends.
 */
public class ProhibitSpeechCheckerProvider {
	private static ProhibitSpeechCheckerProvider instance;

	private final Map<String, ProhibitSpeechChecker> checkers = new HashMap<>();

	public static synchronized ProhibitSpeechCheckerProvider getInstance() {
		if (instance == null)
			instance = new ProhibitSpeechCheckerProvider();
		return instance;
	}

	public synchronized ProhibitSpeechChecker getChecker(String gid) {
		ProhibitSpeechChecker checker = checkers.get(gid);
		if (checker == null) {
			checker = new ProhibitSpeechChecker();
			checkers.put(gid, checker);
		}
		return checker;
	}

	public static class ProhibitSpeechChecker {
		public static final int MAX_SENDS = 5;
		public static final long WINDOW_MILLIS = 10000;
		public static final int PROHIBIT_SECONDS = 30;

		private final Handler handler = new Handler(Looper.getMainLooper());
		private final ArrayDeque<Long> sends = new ArrayDeque<>();
		private Observer prohibitObserver;
		private int secondsLeft = 0;

		private final Runnable tick = new Runnable() {
			@Override
			public void run() {
				secondsLeft--;
				if (secondsLeft > 0) {
					tell(2, secondsLeft);
					handler.postDelayed(this, 1000);
				} else {
					sends.clear();
					tell(1, 0);
				}
			}
		};

		public void setProhibitObserver(Observer prohibitObserver) {
			this.prohibitObserver = prohibitObserver;
		}

		/** A message was sent (called on the main thread). */
		public void updateForSend() {
			long now = System.currentTimeMillis();
			sends.addLast(now);
			while (!sends.isEmpty() && now - sends.peekFirst() > WINDOW_MILLIS)
				sends.pollFirst();
			if (secondsLeft <= 0 && sends.size() > MAX_SENDS) {
				secondsLeft = PROHIBIT_SECONDS;
				tell(0, secondsLeft);
				handler.postDelayed(tick, 1000);
			}
		}

		private void tell(int what, int value) {
			if (prohibitObserver != null)
				prohibitObserver.update(null, new int[]{what, value});
		}
	}
}
