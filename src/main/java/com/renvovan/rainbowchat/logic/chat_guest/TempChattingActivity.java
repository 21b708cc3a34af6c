/*
 * Shows and sends a temp chat with toId. initDataFromIntent takes the peer from the intent,
 * initViews binds the provider's message list to the adapter and observes it so that changes
 * redraw the list, and initListeners wires sending, the face board and the base class's handlers.
 * onResume and onPause mark this peer as the chat in front and clear its unread count, and
 * onDestroy drops the observer and releases the adapter. The inner adapter supplies the list and
 * sends uploaded files and resends.
 */
package com.renvovan.rainbowchat.logic.chat_guest;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingListAdapter;
import com.renvovan.rainbowchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.ObserverMain;
import com.selsatec.android.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Observable;

/**
 * The temp chat (chatType 1): text and emoji with someone who is not a friend, and the chat base's
 * long-press menu (copy, revoke, delete, forward, reply). Opened by IntentFactory.createTempChatIntent.
 */
public class TempChattingActivity extends AbstractChattingActivity {
	private ArrayListObservable<Message> chattingDatas;
	private ObserverMain chattingDatasObserver;
	private ListView listView;
	private EditText txtMsg;
	private FaceBoardView faceBoardView;
	private TempChattingListAdapter listAdapter;

	@Override
	protected void initDataFromIntent() {
		super.initDataFromIntent();
		ArrayList<String> data = IntentFactory.parseTempChatIntent(getIntent());
		this.chatType = 1;
		this.toId = data.get(0);
		// The name may be null, in which case the title falls back to the uid.
		this.toName = data.get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		setContentView(R.layout.chatting_temp_list_view);

		((TextView) findViewById(R.id.temp_chatting_titleView)).setText(toName != null ? toName : toId);
		listView = findViewById(R.id.temp_chatting_listView);
		txtMsg = findViewById(R.id.temp_chatting_msgEdit);
		faceBoardView = findViewById(R.id.temp_chatting_faceboard);

		// This list is shared with the messages provider, so the observer added below must be
		// removed in onDestroy.
		chattingDatas = imc().getMessagesProvider().getMessages(this, toId);
		listAdapter = new TempChattingListAdapter();
		listView.setAdapter(listAdapter);
		chattingDatasObserver = new ObserverMain() {
			@Override
			protected void updateInMain(Observable o, Object arg) {
				// Whether the user is at the bottom is checked before redrawing; the list then
				// scrolls only in that case or for an outgoing message, so reading older messages
				// is not interrupted by incoming ones.
				boolean follow = listAdapter.isLastItemVisible();
				listAdapter.notifyDataSetChanged();
				Object extra = arg instanceof ArrayListObservable.UpdateDataToObserver
						? ((ArrayListObservable.UpdateDataToObserver) arg).getExtraData() : null;
				if (follow || (extra instanceof Message && ((Message) extra).isOutgoing()))
					listAdapter.showLastItem();
			}
		};
		chattingDatas.addObserver(chattingDatasObserver);
		// When no message is highlighted, and the call returns false, the chat opens at its newest
		// message.
		if (!doHighlightOnceMessage(listView))
			listAdapter.showLastItem();
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.temp_chatting_backBtn).setOnClickListener(v -> finish());
		findViewById(R.id.temp_chatting_sendBtn).setOnClickListener(v -> {
			String text = txtMsg.getText().toString();
			// Whitespace-only input is not sent, but other text is sent untrimmed.
			if (text.trim().isEmpty())
				return;
			// The input is cleared only in the success callback, so a failed send keeps the text
			// for another try.
			TMessageHelper.sendPlainTextMessageAsync(this, toId, toName, text, (o, arg) -> txtMsg.setText(""));
		});
		findViewById(R.id.temp_chatting_faceBtn).setOnClickListener(v -> {
			if (faceBoardView.getVisibility() == View.VISIBLE) {
				faceBoardView.setVisibility(View.GONE);
			} else {
				// showLayout runs before the board is made visible, so it appears already laid
				// out.
				faceBoardView.showLayout();
				faceBoardView.setVisibility(View.VISIBLE);
			}
		});
		initFaceListenersImpl(this, faceBoardView, txtMsg);
		initListViewListenersImpl(this, listView, listAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// TChatDataHelper compares incoming temp messages with this uid to skip the notification
		// and the unread count while the chat is open.
		imc().setCurrentFrontChattingUserUID(toId);
		// This zeroes the unread count of this peer's type 8 conversation entry.
		imc().getAlarmsProvider().resetFlagNum(8, toId, 0, true);
	}

	@Override
	protected void onPause() {
		imc().setCurrentFrontChattingUserUID(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// These null checks cover a destroy that comes before initViews has set the fields.
		if (chattingDatas != null)
			chattingDatas.removeObserver(chattingDatasObserver);
		if (listAdapter != null)
			listAdapter.forParentDestraoy();
		super.onDestroy();
	}

	@Override
	protected EditText getInputView() {
		return txtMsg;
	}

	@Override
	protected void notifyListDataSetChanged() {
		listAdapter.notifyDataSetChanged();
	}

	private class TempChattingListAdapter extends AbstractChattingListAdapter {
		TempChattingListAdapter() {
			super(TempChattingActivity.this, listView, toId, true);
		}

		@Override
		protected ArrayListObservable<Message> getChattingDatas() {
			return chattingDatas;
		}

		/** An image or voice file of this chat was uploaded: its message (fingerprint fp) goes out. */
		@Override
		protected void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean localDatas, String fileName, String fp) {
			// Only types 1 and 2 with local data are sent; other uploads are ignored here.
			if (localDatas && (msgType == 1 || msgType == 2))
				TMessageHelper.sendMessageAsync((Activity) context, msgType, toId, toName, fileName, fp, null);
		}

		@Override
		protected void reSendImpl(Message message) {
			// Only outgoing text (type 0) is resent, as a new message under a new fingerprint with
			// its words masked again; other kinds get a prompt instead.
			if (message.isOutgoing() && message.getMsgType() == 0)
				TMessageHelper.sendPlainTextMessageAsync((Activity) context, toId, toName, message.getText(), null);
			else
				WidgetUtils.showWithDialog(context, getString(R.string.general_prompt), getString(R.string.chat_resend_not_supported));
		}
	}
}
