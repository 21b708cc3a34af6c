/*
 * Adds a call bar to the chat's root layout when constructed and runs one voice call at a time
 * through AVClient. start registers the inner IVideoActivity with IMClientManager, starts the AV
 * voice, switches the bar to hang-up mode and starts a one-second tick; end undoes each of these.
 * ObserverFactory.RealTimeVoiceChatRequestObserver uses the same bar for its incoming prompt,
 * reached through getLayoutOfRealTimeVoiceOpr.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;

import net.x52im.rainbowav.sdk.AVClient;

/**
 * The voice call of a chat screen: a bar under the chat's title shows whom the user talks with and
 * for how long, with a hang-up button. While talking it holds IMClientManager's current call, so the
 * peer's end signal closes it.
 */
public class RealTimeVoiceWrapper implements IRealTimeVoiceWrapper {
	private final Activity activity;
	private final View bar;
	private final TextView hintView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Adds a second, redraws the text and reschedules itself. Only end's removeCallbacks stops it.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			talkedSeconds++;
			showTalking();
			handler.postDelayed(this, 1000);
		}
	};
	/**
	 * The object IMClientManager holds during the call. Its finish runs end without sending an end
	 * signal back; showHint always shows a toast; the video switches do nothing for a voice call.
	 */
	private final IVideoActivity call = new IVideoActivity() {
		@Override
		public void showHint(String text, boolean asToast) {
			WidgetUtils.showToast(activity, text, WidgetUtils.ToastType.INFO);
		}

		@Override
		public void finish() {
			end();
		}

		@Override
		public void switchToVoiceOnly(boolean byPeer) {
		}

		@Override
		public void switchToVoiceAndVideo(boolean byPeer) {
		}
	};

	private boolean talking = false;
	private String friendUid;
	private int talkedSeconds;

	public RealTimeVoiceWrapper(Activity activity) {
		this.activity = activity;
		ViewGroup root = activity.findViewById(R.id.chatting_list_view_rootLL);
		this.bar = activity.getLayoutInflater().inflate(R.layout.chatting_realtime_voice_bar, root, false);
		// Under the title bar, the root's first child.
		root.addView(bar, Math.min(1, root.getChildCount()));
		this.hintView = bar.findViewById(R.id.realtime_voice_bar_hintView);
		// Hang-up asks for confirmation first; OK ends the call and sends the end signal to the
		// peer.
		bar.findViewById(R.id.realtime_voice_bar_hangupBtn).setOnClickListener(v ->
				new AlertDialog.Builder(activity)
						.setTitle(R.string.general_prompt)
						.setMessage(R.string.real_time_chat_end_chatting)
						.setPositiveButton(R.string.general_ok, (dialog, which) -> stopNoConfirm(true))
						.setNegativeButton(R.string.general_cancel, null)
						.show());
	}

	@Override
	public boolean isTalking() {
		return talking;
	}

	@Override
	public void start(boolean isCaller, String friendUid, int talkedSeconds) {
		// A second start ends the running call first, without telling that call's peer.
		if (talking)
			end();
		this.talking = true;
		this.friendUid = friendUid;
		// Negative values clamp to 0; for example, -1 starts the clock at 0.
		this.talkedSeconds = Math.max(0, talkedSeconds);
		// Registered before the AV start, so that end on the failure path clears it again.
		imc().setCurrentVideoChattingActivity(call);
		// Any nonzero result counts as failure. end then stops AVClient, unregisters the call and
		// hides the bar.
		if (AVClient.getInstance().startVoice(VVP2PProvider.avId(friendUid), isCaller) != 0) {
			WidgetUtils.showToast(activity, R.string.vv_call_send_failed, WidgetUtils.ToastType.ERROR);
			end();
			return;
		}

		bar.findViewById(R.id.realtime_voice_bar_acceptBtn).setVisibility(View.GONE);
		bar.findViewById(R.id.realtime_voice_bar_rejectBtn).setVisibility(View.GONE);
		bar.findViewById(R.id.realtime_voice_bar_hangupBtn).setVisibility(View.VISIBLE);
		bar.setVisibility(View.VISIBLE);
		showTalking();
		// The first tick comes one second in; showTalking has already shown the starting seconds.
		handler.postDelayed(tick, 1000);
	}

	@Override
	public void stopNoConfirm(boolean notifyPeer) {
		if (!talking)
			return;
		// With notifyPeer false, nothing is sent, as when the peer itself ended the call.
		if (notifyPeer)
			RealTimeVoiceMessageHelper.sendRealTimeVoice$EndChatting_from$a(activity, friendUid);
		end();
	}

	@Override
	public View getLayoutOfRealTimeVoiceOpr() {
		return bar;
	}

	private void end() {
		if (!talking)
			return;
		talking = false;
		handler.removeCallbacks(tick);
		AVClient.getInstance().stop();
		// Clears the current call only while it is still this one, so a call registered by another
		// screen is left in place.
		if (imc().getCurrentVideoChattingActivity() == call)
			imc().setCurrentVideoChattingActivity(null);
		bar.setVisibility(View.GONE);
	}

	private void showTalking() {
		// The name is looked up on every tick, so a changed remark shows up during the call.
		RosterElementEntity friend = imc().getFriendsListProvider().getFriendInfoByUid2(friendUid);
		String name = friend != null ? friend.getNickNameWithRemark() : friendUid;
		hintView.setText(activity.getString(R.string.vv_call_talking, name, ToolKits.durationFormatToString(talkedSeconds)));
	}

	private IMClientManager imc() {
		return MyApplication.getInstance(activity).getIMClientManager();
	}
}
