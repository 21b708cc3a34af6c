package com.renvovan.rainbowchat.logic.chat_friend.vv;

/**
 * The call in progress, video or voice, as IMClientManager.getCurrentVideoChattingActivity holds it:
 * what the peer's end and switch signals do to it.
 */
public interface IVideoActivity {
	/** Shows text; asToast shows it as a toast, which stays after the call closes. */
	void showHint(String text, boolean asToast);

	/** Ends the call here without telling the peer. */
	void finish();

	/** Only sound from now on; byPeer when the peer switched. */
	void switchToVoiceOnly(boolean byPeer);

	/** Sound and pictures again; byPeer when the peer switched. */
	void switchToVoiceAndVideo(boolean byPeer);
}
