package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;

/**
 * Screen template: onCreate runs initDataFromIntent(), initViews(Bundle) and initListeners() in
 * that order. The view whose id is customeTitleBarResId, if it is a CustomeTitleBar, shows the
 * activity title.
 */
public class ActivityRoot extends BaseActivity {
	/** Id of the screen's CustomeTitleBar; set it before setContentView. */
	protected int customeTitleBarResId = 0;
	/** When true the back key sends the user to the home screen instead of closing this screen. */
	protected boolean goHomeOnBackPressed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(savedInstanceState);
	}

	protected void init(Bundle savedInstanceState) {
		initDataFromIntent();
		initViews(savedInstanceState);
		initListeners();
	}

	protected void initDataFromIntent() {
	}

	protected void initViews(Bundle savedInstanceState) {
	}

	protected void initListeners() {
	}

	public Activity self() {
		return this;
	}

	protected IMClientManager imc() {
		return MyApplication.getInstance(this).getIMClientManager();
	}

	/** The logged-in user, or null. */
	protected RosterElementEntity lu() {
		return imc().getLocalUserInfo();
	}

	public CustomeTitleBar getCustomeTitleBar() {
		View v = customeTitleBarResId == 0 ? null : findViewById(customeTitleBarResId);
		return v instanceof CustomeTitleBar ? (CustomeTitleBar) v : null;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		CustomeTitleBar titleBar = getCustomeTitleBar();
		if (titleBar != null)
			titleBar.setTitle(title);
	}

	@Override
	public void onBackPressed() {
		if (goHomeOnBackPressed) {
			startActivity(new Intent(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_HOME)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			super.onBackPressed();
		}
	}
}
