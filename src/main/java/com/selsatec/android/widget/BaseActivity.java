/*
 * Base for the app's screens, keeping AppManager's activity list in step with the lifecycle and
 * styling the status bar once on create.
 */
package com.selsatec.android.widget;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selsatec.android.AppManager;

/** Registers itself with AppManager while alive and gives the status bar dark icons. */
public class BaseActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		configStatusBarTextColorDark();
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	public String $$(int resId) {
		return getString(resId);
	}

	protected void configStatusBarTextColorDark() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View decor = getWindow().getDecorView();
			// The light-status-bar flag exists from API 23 (M); it is OR-ed into the current flags
			// so flags already set are kept.
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
	}
}
