package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.view.View;

/** The voice call of a chat screen, shown in a bar inside the chat. */
public interface IRealTimeVoiceWrapper {
	boolean isTalking();

	/**
	 * Starts talking with friendUid once the call is accepted.
	 *
	 * @param talkedSeconds where the call's clock starts, negative for 0
	 */
	void start(boolean isCaller, String friendUid, int talkedSeconds);

	/** Ends the call at once, telling the peer when notifyPeer; nothing when not talking. */
	void stopNoConfirm(boolean notifyPeer);

	/** The bar that shows the call, and the incoming-call prompt. */
	View getLayoutOfRealTimeVoiceOpr();
}
