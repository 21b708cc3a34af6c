package com.renvovan.rainbowchat.logic.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.selsatec.android.widget.ActivityRoot;

/**
 * The logged-in user's own page.
 */
public class UserActivity extends ActivityRoot {

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.user_activity_titleBar;
		setContentView(R.layout.user_activity);
		setTitle(R.string.user_activity_title);

		RosterElementEntity me = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		if (me != null) {
			((TextView) findViewById(R.id.user_activity_nicknameView)).setText(me.getNickname());
			((TextView) findViewById(R.id.user_activity_accountView))
					.setText(getString(R.string.user_activity_account, me.getUser_mail()));
		}
	}

	/** After the confirmation: logs out, turns auto-login off and opens the login screen. */
	@Override
	protected void initListeners() {
		final Context app = getApplicationContext();
		findViewById(R.id.user_activity_logoutBtn).setOnClickListener(v ->
				LoginActivity.doLogout(this, false, (observable, data) -> {
					PreferencesToolkits.setAutoLogin(app, false);
					app.startActivity(IntentFactory.createLoginIntent(app)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				}));
	}
}
