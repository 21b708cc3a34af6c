package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.renvovan.rainbowchat.network.im.ChatMessageEventListener;
import com.selsatec.android.widget.WidgetUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * "Calling X…" while a voice call request rings at the friend. The friend's accept calls
 * fireWhenFriendAccept; a reject, the caller's cancel, no answer in time or a failed send end the
 * call with fireEndExtra (cancel and no answer tell the friend the request is withdrawn).
 */
public abstract class VoiceCallOutDialog extends Dialog {
	private final Activity activity;
	private final String friendUid;
	private final String friendName;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeout = this::onNoAnswer;
	private final Observer callOutObserver = this::onCallOutResult;
	private boolean ended = false;

	public VoiceCallOutDialog(Activity activity, String friendUid) {
		super(activity);
		this.activity = activity;
		this.friendUid = friendUid;
		RosterElementEntity friend = MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(friendUid);
		this.friendName = friend != null ? friend.getNickNameWithRemark() : friendUid;
		setCancelable(false);
		setContentView(R.layout.voice_call_out_dialog);
		((TextView) findViewById(R.id.voice_call_out_dialog_hintView)).setText(activity.getString(R.string.vv_calling_out, friendName));
		findViewById(R.id.voice_call_out_dialog_cancelBtn).setOnClickListener(v -> abort());
	}

	/** Sends the request and rings until the friend answers. */
	@Override
	public void show() {
		ended = false;
		listener().setRealTimeVoiceCallOutObserver(callOutObserver);
		if (RealTimeVoiceMessageHelper.sendRealTimeVoiceRequest$Requestting_from$a(activity, friendUid) != 0) {
			WidgetUtils.showToast(activity, R.string.vv_call_send_failed, WidgetUtils.ToastType.ERROR);
			end();
			return;
		}
		super.show();
		handler.postDelayed(timeout, RealTimeVoiceMessageHelper.REQUEST_TIMEOUT_MS);
	}

	/** arg: 1 when the friend accepted, 0 when rejected. */
	private void onCallOutResult(Observable o, Object arg) {
		if (ended)
			return;
		if (Integer.valueOf(1).equals(arg)) {
			ended = true;
			close();
			fireWhenFriendAccept();
		} else {
			WidgetUtils.showToast(activity, activity.getString(R.string.vv_call_rejected, friendName), WidgetUtils.ToastType.INFO);
			end();
		}
	}

	private void onNoAnswer() {
		if (ended)
			return;
		WidgetUtils.showToast(activity, activity.getString(R.string.vv_call_no_answer, friendName), WidgetUtils.ToastType.WARN);
		abort();
	}

	private void abort() {
		if (ended)
			return;
		RealTimeVoiceMessageHelper.sendRealTimeVoiceRequest$Abort_from$a(activity, friendUid);
		end();
	}

	private void end() {
		if (ended)
			return;
		ended = true;
		close();
		fireEndExtra();
	}

	private void close() {
		handler.removeCallbacks(timeout);
		listener().setRealTimeVoiceCallOutObserver(null);
		if (isShowing() && !activity.isFinishing())
			dismiss();
	}

	private ChatMessageEventListener listener() {
		return MyApplication.getInstance(activity).getIMClientManager().getTransDataListener();
	}

	/** After the call ended without being accepted. */
	protected abstract void fireEndExtra();

	/** After the friend accepted: the caller starts talking. */
	protected abstract void fireWhenFriendAccept();
}
