/*
 * Singleton registry of open activities, kept in one static stack that every method guards by
 * synchronizing on the stack itself. finishAllActivity copies and clears the stack under the lock,
 * then finishes each activity outside it. AppExit then kills the process.
 */
package com.selsatec.android;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import java.util.ArrayList;
import java.util.Stack;

/** The stack of open activities, the last added on top. */
public class AppManager {
	private static final AppManager INSTANCE = new AppManager();
	private static final Stack<Activity> activityStack = new Stack<>();

	public static AppManager getAppManager() {
		return INSTANCE;
	}

	/** The activity on top of the stack, or null when none is registered. */
	public static Activity currentActivity() {
		synchronized (activityStack) {
			return activityStack.isEmpty() ? null : activityStack.peek();
		}
	}

	public void addActivity(Activity activity) {
		synchronized (activityStack) {
			activityStack.push(activity);
		}
	}

	public void removeActivity(Activity activity) {
		synchronized (activityStack) {
			activityStack.remove(activity);
		}
	}

	public void finishAllActivity() {
		ArrayList<Activity> activities;
		synchronized (activityStack) {
			// Finishing outside the lock lets a removeActivity call during finish run without
			// blocking. On the cleared stack that call does nothing.
			activities = new ArrayList<>(activityStack);
			activityStack.clear();
		}
		for (Activity activity : activities) {
			if (!activity.isFinishing())
				activity.finish();
		}
	}

	public void AppExit(Context context) {
		finishAllActivity();
		// Ends the whole process once the activities have been asked to finish.
		Process.killProcess(Process.myPid());
	}
}
