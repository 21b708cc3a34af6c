/*
 * Runs the nested Robolectric test class Launch through JUnitCore, prints the trace of each
 * failure and exits with 0 on success and 1 otherwise. Launch builds the splash from the launcher
 * Intent, then drives the main looper until an activity start is recorded, builds that activity
 * from its Intent, and prints the visible view tree of both screens through the two print
 * overloads.
 */
package com.renvovan.rainbowchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvovan.rainbowchat.logic.main.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.server.Servers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (not a test): starts the stand-in servers, launches the manifest's launcher
 * activity under Robolectric, runs the main looper and prints each screen that shows with its texts.
 * README says how to run it.
 */
public class StartExample {
	public static void main(String[] args) {
		// Set before runClasses so that the Robolectric runner sees the property when it starts.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			Servers.start();
			Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
			print(splash);
			Intent next = null;
			// Up to 100 rounds, each moving the looper clock by 100 ms, give about 10 s of looper
			// time; the loop stops at the first recorded start, and the real sleep gives
			// background threads time to post their results.
			for (int i = 0; i < 100 && next == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			if (next == null) {
				System.out.println("no screen followed the splash");
				return;
			}
			// The class is loaded by the name in the Intent's component, so whichever activity the
			// splash started is built.
			Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			print(shown);
		}

		private static void print(Activity activity) {
			System.out.println("== " + activity.getClass().getSimpleName());
			print(activity.getWindow().getDecorView());
		}

		private static void print(View view) {
			// A view that is not visible is skipped together with its whole subtree; the walk is
			// depth first and prints only non-empty texts.
			if (view.getVisibility() != View.VISIBLE)
				return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				System.out.println("   " + ((TextView) view).getText());
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					print(((ViewGroup) view).getChildAt(i));
		}
	}
}
