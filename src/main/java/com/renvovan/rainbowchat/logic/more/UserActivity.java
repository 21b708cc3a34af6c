package com.renvovan.rainbowchat.logic.more;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.normerex.activity.LanguageActivity;
import com.normerex.activity.MultiChattingActivity;
import com.normerex.activity.MultiChoiceActivity;
import com.normerex.activity.PasswordQuestionActivity;
import com.normerex.activity.wallet.MyWalletActivity;
import com.normerex.activity.wallet.PayPasswordActivity;
import com.renvovan.mall.logic.shop.ShopCarActivity;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarWrapper;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.selsatec.android.widget.ActivityRoot;

/**
 * The logged-in user's own page.
 */
public class UserActivity extends ActivityRoot {
	/**
	 * Stays null when there is no local user, which is why onActivityResult checks it.
	 */
	private AvatarWrapper avatarWrapper;

	/** The friends chosen for a group send; each gets its own message in MultiChattingActivity. */
	private final ActivityResultLauncher<Intent> groupSendLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> {
				// Nothing opens when the chooser is cancelled or returns no data.
				if (result.getResultCode() == RESULT_OK && result.getData() != null)
					startActivity(new Intent(this, MultiChattingActivity.class).putStringArrayListExtra(
							MultiChoiceActivity.LIST_DATA, result.getData().getStringArrayListExtra(MultiChoiceActivity.LIST_DATA)));
			});

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.user_activity_titleBar;
		setContentView(R.layout.user_activity);
		setTitle(R.string.user_activity_title);

		// Without a local user the avatar, names and upload handling are skipped, but every button
		// is still wired up in initListeners.
		RosterElementEntity me = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		if (me != null) {
			ImageView avatarView = findViewById(R.id.user_activity_avatarView);
			ImageCacheLoader.loadAvatarImgWithGlide(this, me.getUser_uid(), me.getUserAvatarFileName(), avatarView
					, 0, R.drawable.default_avatar_yuan_70_3x, false, false);
			// A picture taken or picked becomes the avatar at once.
			avatarWrapper = new AvatarWrapper(this, avatarView) {
				@Override
				protected void onAvatarChosen(Bitmap avatar) {
					// The wrapper's own handling runs before the chosen picture is uploaded for
					// this user.
					super.onAvatarChosen(avatar);
					processAvatarUpload(me.getUser_uid(), avatar);
				}
			};
			((TextView) findViewById(R.id.user_activity_nicknameView)).setText(me.getNickname());
			((TextView) findViewById(R.id.user_activity_accountView))
					.setText(getString(R.string.user_activity_account, me.getUser_mail()));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are passed on to the avatar wrapper, which handles those from picking or taking
		// the picture.
		if (avatarWrapper != null)
			avatarWrapper.onParantActivityResult(requestCode, resultCode, data);
	}

	/** After the confirmation: logs out, turns auto-login off and opens the login screen. */
	@Override
	protected void initListeners() {
		// The logout callback uses the application context, so starting the login screen does not
		// depend on this activity.
		final Context app = getApplicationContext();
		findViewById(R.id.user_activity_qrcodeBtn).setOnClickListener(v -> startActivity(IntentFactory.createQRCodeGenerateMyIntent(this)));
		findViewById(R.id.user_activity_walletBtn).setOnClickListener(v -> startActivity(new Intent(this, MyWalletActivity.class)));
		// The chooser's result comes back through groupSendLauncher, which opens the group send.
		findViewById(R.id.user_activity_groupSendBtn).setOnClickListener(v -> groupSendLauncher.launch(
				MultiChoiceActivity.Companion.getIntent(this, 0, getString(R.string.user_activity_group_send))));
		findViewById(R.id.user_activity_shopCarBtn).setOnClickListener(v -> startActivity(new Intent(this, ShopCarActivity.class)));
		findViewById(R.id.user_activity_questionBtn).setOnClickListener(v -> startActivity(new Intent(this, PasswordQuestionActivity.class)));
		findViewById(R.id.user_activity_payPasswordBtn).setOnClickListener(v -> PayPasswordActivity.Companion.newIntent(this, MyApplication.user.is_pay() == 1 ? 1 : 2));
		findViewById(R.id.user_activity_languageBtn).setOnClickListener(v -> startActivity(new Intent(this, LanguageActivity.class)));
		findViewById(R.id.user_activity_logoutBtn).setOnClickListener(v ->
				LoginActivity.doLogout(this, false, (observable, data) -> {
					PreferencesToolkits.setAutoLogin(app, false);
					// Starting from an application context needs NEW_TASK, and CLEAR_TASK removes
					// the screens left behind from the logged-out session.
					app.startActivity(IntentFactory.createLoginIntent(app)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				}));
	}
}
