/*
 * Runs one video call with a friend from either end. initViews registers the observer for this
 * side, sends the request when calling out and arms a ring timeout. Acceptance, by the friend's
 * reply or the accept button, goes through startTalking, which cancels the timeout, starts the AV
 * stream and starts a once-a-second duration tick. Each of the call's own exits (hang-up, back,
 * rejection, withdrawn request, timeout, failed send) ends in close, which sets ended so that late
 * callbacks do nothing. onDestroy then removes the pending runnables, stops the stream if it was
 * started and unregisters the observer. The talking and ended flags together decide which message
 * hangUp sends.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.renvovan.rainbowchat.network.im.ChatMessageEventListener;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;

import net.x52im.rainbowav.sdk.AVClient;

import java.util.ArrayList;
import java.util.Observer;

/**
 * The video call with a friend, calling out or called. The caller rings until the friend accepts,
 * rejects or the request times out; the called side answers or declines. While talking either side
 * can hang up or switch between voice only and voice with video. The camera and the stream are the
 * AV library's devices: two plain views stand for them.
 */
public class VideoCallActivity extends ActivityRoot implements IVideoActivity {
	/**
	 * The handler is on the main looper, so the timeout and the tick run on the UI thread and can
	 * touch views; onDestroy removes both from it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeout = this::onTimeout;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			talkedSeconds++;
			showTalking();
			// The tick reposts itself until onDestroy removes it, so after 65 ticks talkedSeconds
			// is 65 and the hint shows that duration.
			handler.postDelayed(this, 1000);
		}
	};

	private String friendUid;
	private String friendName;
	private boolean isCaller;
	/**
	 * startTalking sets this and nothing clears it; with ended it keeps the observers, the timeout
	 * and hangUp from acting on a call that already started or finished.
	 */
	private boolean talking = false;
	private boolean voiceOnly = false;
	private boolean ended = false;
	private int talkedSeconds = 0;

	private TextView hintView;
	private View remoteView;
	private View localView;
	private Button acceptBtn;
	private Button rejectBtn;
	private Button switchBtn;
	private Button hangupBtn;

	/** The caller's: 1 when the friend accepted, 0 when rejected. */
	private final Observer callOutObserver = (o, arg) -> {
		if (ended || talking)
			return;
		// This is false for null or any non-Integer arg, so every reply except 1 counts as a
		// rejection.
		if (Integer.valueOf(1).equals(arg)) {
			startTalking();
		} else {
			showHint(getString(R.string.vv_call_rejected, friendName), true);
			close();
		}
	};

	/** The called side's: the caller withdrew the request (its uid). */
	private final Observer callComeObserver = (o, arg) -> {
		// Only a withdrawal by this call's friend counts; a null or different uid leaves the
		// ringing call alone.
		if (ended || talking || !friendUid.equals(arg))
			return;
		showHint(getString(R.string.vv_call_missed, friendName), true);
		close();
	};

	@Override
	protected void initDataFromIntent() {
		// Index 0 is the friend's uid and index 1 the Boolean caller flag; a null flag would throw
		// when unboxed.
		ArrayList data = IntentFactory.parseVideoCallIntent(getIntent());
		friendUid = (String) data.get(0);
		isCaller = (Boolean) data.get(1);
		RosterElementEntity friend = imc().getFriendsListProvider().getFriendInfoByUid2(friendUid);
		// This falls back to the uid when the friend is not in the roster, so the hints still name
		// someone.
		friendName = friend != null ? friend.getNickNameWithRemark() : friendUid;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.video_call_activity);
		hintView = findViewById(R.id.video_call_hintView);
		remoteView = findViewById(R.id.video_call_remoteView);
		localView = findViewById(R.id.video_call_localView);
		acceptBtn = findViewById(R.id.video_call_acceptBtn);
		rejectBtn = findViewById(R.id.video_call_rejectBtn);
		switchBtn = findViewById(R.id.video_call_switchBtn);
		hangupBtn = findViewById(R.id.video_call_hangupBtn);
		// The switch button appears only once talking starts.
		switchBtn.setVisibility(View.GONE);

		// onDestroy clears this only while it still points here, so a newer call screen's
		// registration survives.
		imc().setCurrentVideoChattingActivity(this);
		if (isCaller) {
			acceptBtn.setVisibility(View.GONE);
			rejectBtn.setVisibility(View.GONE);
			hintView.setText(getString(R.string.vv_calling_out, friendName));
			// The observer is registered before the request goes out, so a quick reply is not
			// missed.
			listener().setVideoCallOutObserver(callOutObserver);
			// A nonzero result means the request was not sent; the return skips arming the timeout
			// for a screen that is already closing.
			if (MessageHelper.sendVideoAndVoiceRequest$Requestting_from$a(this, friendUid, localUid()) != 0) {
				showHint(getString(R.string.vv_call_send_failed), true);
				close();
				return;
			}
		} else {
			hangupBtn.setVisibility(View.GONE);
			hintView.setText(getString(R.string.vv_call_video_incoming, friendName));
			listener().setVideoCallComeObserver(callComeObserver);
		}
		// Both sides share this timeout; startTalking removes it, and onTimeout ignores it once
		// the call has ended or started.
		handler.postDelayed(timeout, RealTimeVoiceMessageHelper.REQUEST_TIMEOUT_MS);
	}

	@Override
	protected void initListeners() {
		acceptBtn.setOnClickListener(v -> {
			// The caller is told first, then the stream starts locally as the non-calling end.
			MessageHelper.sendVideoAndVoiceRequest$Accept_to$a(this, friendUid, localUid());
			startTalking();
		});
		rejectBtn.setOnClickListener(v -> {
			MessageHelper.sendVideoAndVoiceRequest$Reject_to$a(this, friendUid, localUid());
			close();
		});
		hangupBtn.setOnClickListener(v -> hangUp());
		// The peer is told first, then the switch is applied locally with byPeer false, so the
		// peer-switched toast stays off for the user's own switch.
		switchBtn.setOnClickListener(v -> {
			if (voiceOnly) {
				MessageHelper.sendVideoAndVoice$SwitchToVoiceAndVideo_from$a(this, friendUid);
				switchToVoiceAndVideo(false);
			} else {
				MessageHelper.sendVideoAndVoice$SwitchToVoiceOnly_from$a(this, friendUid);
				switchToVoiceOnly(false);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back goes through hangUp rather than a bare finish, so the friend is told.
		hangUp();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(timeout);
		handler.removeCallbacks(tick);
		// The stream is stopped only if startVideo was called.
		if (talking)
			AVClient.getInstance().stop();
		// This clears the same observer slot that initViews filled, chosen by isCaller.
		if (isCaller)
			listener().setVideoCallOutObserver(null);
		else
			listener().setVideoCallComeObserver(null);
		if (imc().getCurrentVideoChattingActivity() == this)
			imc().setCurrentVideoChattingActivity(null);
		super.onDestroy();
	}

	@Override
	public void showHint(String text, boolean asToast) {
		if (asToast)
			WidgetUtils.showToast(this, text, WidgetUtils.ToastType.INFO);
		else
			hintView.setText(text);
	}

	@Override
	public void switchToVoiceOnly(boolean byPeer) {
		voiceOnly = true;
		AVClient.getInstance().setVideoEnabled(false);
		remoteView.setVisibility(View.INVISIBLE);
		localView.setVisibility(View.INVISIBLE);
		switchBtn.setText(R.string.vv_video_with_video);
		if (byPeer)
			showHint(getString(R.string.vv_video_peer_voice_only, friendName), true);
	}

	@Override
	public void switchToVoiceAndVideo(boolean byPeer) {
		voiceOnly = false;
		AVClient.getInstance().setVideoEnabled(true);
		remoteView.setVisibility(View.VISIBLE);
		localView.setVisibility(View.VISIBLE);
		switchBtn.setText(R.string.vv_video_voice_only);
		if (byPeer)
			showHint(getString(R.string.vv_video_peer_video, friendName), true);
	}

	/** Ends the call and tells the friend: an end while talking, else a withdrawn or declined request. */
	private void hangUp() {
		// After close, a second tap or back press sends nothing more.
		if (ended)
			return;
		// While talking this sends an end; while ringing, the caller withdraws the request and the
		// called side declines, the same as the reject button.
		if (talking)
			MessageHelper.sendVideoAndVoice$EndChatting_from$a(this, friendUid, localUid());
		else if (isCaller)
			MessageHelper.sendVideoAndVoiceRequest$Abort_from$a(this, friendUid, localUid());
		else
			MessageHelper.sendVideoAndVoiceRequest$Reject_to$a(this, friendUid, localUid());
		close();
	}

	private void onTimeout() {
		if (ended || talking)
			return;
		// The caller's timeout withdraws the request; the called side only shows a missed call and
		// sends nothing.
		if (isCaller) {
			MessageHelper.sendVideoAndVoiceRequest$Abort_from$a(this, friendUid, localUid());
			showHint(getString(R.string.vv_call_no_answer, friendName), true);
		} else {
			showHint(getString(R.string.vv_call_missed, friendName), true);
		}
		close();
	}

	private void startTalking() {
		// This is set first so that replies or the timeout arriving from now on are ignored.
		talking = true;
		handler.removeCallbacks(timeout);
		AVClient.getInstance().startVideo(VVP2PProvider.avId(friendUid), isCaller);
		acceptBtn.setVisibility(View.GONE);
		rejectBtn.setVisibility(View.GONE);
		hangupBtn.setVisibility(View.VISIBLE);
		switchBtn.setVisibility(View.VISIBLE);
		// Every call starts with video on, which also labels the switch button.
		switchToVoiceAndVideo(false);
		showTalking();
		// showTalking has already shown 0 seconds, and the first tick comes 1 s later.
		handler.postDelayed(tick, 1000);
	}

	private void showTalking() {
		hintView.setText(getString(R.string.vv_call_talking, friendName, ToolKits.durationFormatToString(talkedSeconds)));
	}

	private void close() {
		// This is set before finish, so callbacks running between finish and onDestroy are
		// ignored.
		ended = true;
		finish();
	}

	private String localUid() {
		return imc().getLocalUserInfo().getUser_uid();
	}

	private ChatMessageEventListener listener() {
		return imc().getTransDataListener();
	}
}
