/*
 * Lists the profile voice intros of the user whose uid comes in EXTRA_UID, labelled by number, and
 * streams the tapped one from the server with a MediaPlayer. refreshToView fills fileNames and the
 * adapter in step, so a tap's position picks the matching file. The player field holds at most one
 * voice, which is released on a new tap, on completion and in onDestroy.
 */
package com.renvovan.rainbowchat.logic.profile.voice;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.profile.ProfileHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * A user's profile voice intros; a tap plays one from the server.
 */
public class PVoiceViewActivity extends DataLoadableActivity {
	private static final String TAG = PVoiceViewActivity.class.getSimpleName();
	public static final String EXTRA_UID = "__uid__";

	private String uid;
	private final ArrayList<String> fileNames = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private ListView listView;
	/**
	 * Null when nothing is playing. Every release goes through stop, which also clears this field,
	 * so it never keeps a released player.
	 */
	private MediaPlayer player;

	@Override
	protected void initDataFromIntent() {
		uid = getIntent().getStringExtra(EXTRA_UID);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.profile_pvoice_view_titleBar;
		setContentView(R.layout.profile_pvoice_view_activity);
		setTitle(R.string.profile_pvoice_view_title);

		listView = findViewById(R.id.profile_pvoice_view_listView);
		listView.setEmptyView(findViewById(R.id.profile_pvoice_view_emptyView));
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
		listView.setAdapter(adapter);
	}

	@Override
	protected void initListeners() {
		listView.setOnItemClickListener((parent, view, position, id) ->
				play(UploadPVoiceHelper.getPVoiceDownloadURL(this, fileNames.get(position))));
	}

	@Override
	protected DataFromServer queryData(String... params) {
		return HttpRestHelper.queryPVoicesListFromServer(uid);
	}

	@Override
	protected void refreshToView(Object returnValue) {
		fileNames.clear();
		fileNames.addAll(ProfileHelper.parseFileNames((String) returnValue));
		adapter.clear();
		// Adds one label per file, numbered from 1; three files give the item string formatted
		// with 1, 2 and 3.
		for (int i = 0; i < fileNames.size(); i++)
			adapter.add(getString(R.string.profile_pvoice_view_item, i + 1));
	}

	private void play(String url) {
		// Releases any voice still playing first, so a second tap replaces the first. A null URL,
		// which comes when nobody is logged in, stops there.
		stop();
		if (url == null)
			return;
		player = new MediaPlayer();
		try {
			player.setDataSource(url);
			player.setOnPreparedListener(MediaPlayer::start);
			player.setOnCompletionListener(mp -> stop());
			// Prepares without blocking; the prepared listener then starts playback, and the
			// completion listener releases the player.
			player.prepareAsync();
		} catch (Exception e) {
			Log.w(TAG, "Voice " + url + " not played: " + e.getMessage(), e);
			WidgetUtils.showToast(this, R.string.profile_pvoice_view_play_failed, WidgetUtils.ToastType.WARN);
			stop();
		}
	}

	private void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the player before the activity is torn down, so playback doesn't outlive it.
		stop();
		super.onDestroy();
	}
}
