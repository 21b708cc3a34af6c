/*
 * Shows the provider's gifts in a paged grid with the package counts beside them. A tap selects a
 * gift, and send or ask passes its ident to MessageHelper, whose callback toasts and closes the
 * window. Only the page and the selection are kept here; the gift list and package live in the
 * GiftsProvider singleton, and the adapter reads them afresh on every redraw. The host calls
 * forParentResume and forParentPause to attach and detach the received-gift observer, and calls
 * loadGiftsData, or shows with reloadOnShow, to fill the data.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftsMeta;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.android.widget.WidgetUtils;

import java.util.List;
import java.util.Observer;

/**
 * The gifts to give a friend or ask the friend for, a page at a time, each with its price and how
 * many of it the user has received. A gift received while the window is in use updates the counts.
 */
public class GiftsToolsPopupWindow extends PopupWindow {
	private final boolean reloadOnShow;
	private final Activity activity;
	private final String friendUid;
	private final TextView pageView;
	private final GiftsAdapter adapter = new GiftsAdapter();
	private int page = 0;
	/**
	 * A reload replaces the Gift objects, so the highlight, which compares by identity, no longer
	 * matches, while selected still carries the old ident.
	 */
	private Gift selected;

	private final Observer receivedGiftObserver = (o, arg) -> adapter.notifyDataSetChanged();

	/**
	 * @param reloadOnShow whether every show loads the gifts again (else loadGiftsData does, when called)
	 */
	public GiftsToolsPopupWindow(boolean reloadOnShow, Activity activity, String friendUid) {
		// The fourth argument makes the window focusable; it spans the full width and is as tall
		// as its content.
		super(activity.getLayoutInflater().inflate(R.layout.gifts_tools_popup, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.reloadOnShow = reloadOnShow;
		this.activity = activity;
		this.friendUid = friendUid;
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		View v = getContentView();
		GridView gridView = v.findViewById(R.id.gifts_tools_popup_gridView);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener((parent, view, position, id) -> {
			// The selection is the Gift itself, so it survives page turns.
			selected = adapter.getItem(position);
			adapter.notifyDataSetChanged();
		});
		pageView = v.findViewById(R.id.gifts_tools_popup_pageView);
		// turnTo clamps, so prev on the first page and next on the last page stay put.
		v.findViewById(R.id.gifts_tools_popup_prevBtn).setOnClickListener(b -> turnTo(page - 1));
		v.findViewById(R.id.gifts_tools_popup_nextBtn).setOnClickListener(b -> turnTo(page + 1));
		v.findViewById(R.id.gifts_tools_popup_closeBtn).setOnClickListener(b -> dismiss());
		v.findViewById(R.id.gifts_tools_popup_sendBtn).setOnClickListener(b -> {
			if (checkSelected())
				MessageHelper.sendGift$For$SendMessageAsync(activity, friendUid, selected.getIdent(), (o, arg) -> sent(R.string.gift_sent));
		});
		v.findViewById(R.id.gifts_tools_popup_askBtn).setOnClickListener(b -> {
			if (checkSelected())
				MessageHelper.sendGift$For$GetMessageAsync(activity, friendUid, selected.getIdent(), (o, arg) -> sent(R.string.gift_asked));
		});
		// Drawn at once with whatever gifts the provider holds; loadGiftsData redraws after
		// loading.
		turnTo(0);
	}

	/** With the chat screen's resume: the counts follow the gifts received meanwhile. */
	public void forParentResume() {
		MyApplication.getInstance(activity).getIMClientManager().getTransDataListener().setReceivedGiftObserverForGiftToolsUI(receivedGiftObserver);
	}

	public void forParentPause() {
		MyApplication.getInstance(activity).getIMClientManager().getTransDataListener().setReceivedGiftObserverForGiftToolsUI(null);
	}

	/** After a screen opened from here returns: the package may have changed, so it is loaded again. */
	public void forParentAvtivityResult() {
		// reset true swaps in a new empty meta, so the task sees it unloaded and queries the
		// server again.
		loadPackage(GiftsProvider.getIntance().getGiftInPackageMeta(true, activity));
	}

	/** Loads the gifts (with a progress dialog) and then the package, where not loaded yet. */
	public void loadGiftsData() {
		// The task calls back on failure too, with the meta still unloaded. turnTo(page) then
		// recounts the pages for the new list, and the package loads only after the gifts.
		new GiftsProvider.LoadGiftsMetaAsyncTask(activity).execute(GiftsProvider.getIntance().getGiftsMeta(false), (Observer) (o, arg) -> {
			if (!((GiftsMeta) arg).isHasLoaded())
				WidgetUtils.showToast(activity, R.string.gift_load_failed, WidgetUtils.ToastType.ERROR);
			turnTo(page);
			loadPackage(GiftsProvider.getIntance().getGiftInPackageMeta(false, activity));
		});
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		if (reloadOnShow) {
			// Both metas are reset so the tasks below query again instead of reusing loaded data.
			GiftsProvider.getIntance().getGiftsMeta(true);
			GiftsProvider.getIntance().getGiftInPackageMeta(true, activity);
			loadGiftsData();
		}
		// The loads are asynchronous, so the grid is redrawn only when their callbacks arrive.
		super.showAtLocation(parent, gravity, x, y);
	}

	private void loadPackage(GiftInPackageMeta meta) {
		new GiftsProvider.LoadGiftInPackageMetaAsyncTask(activity).setShowProgress(false)
				.execute(meta, (Observer) (o, arg) -> adapter.notifyDataSetChanged());
	}

	private void turnTo(int newPage) {
		// Ceiling division with at least one page: with 8 per page, 17 gifts give (17 + 7) / 8 = 3
		// pages, and no gifts give 1.
		int pages = Math.max(1, (gifts().size() + Const.GIFTS_TOOLS_PAGER_EVERY_PAGE_NUM - 1) / Const.GIFTS_TOOLS_PAGER_EVERY_PAGE_NUM);
		// Clamped into 0..pages-1; for example, page 5 of 3 becomes 2, and -1 becomes 0.
		page = Math.max(0, Math.min(newPage, pages - 1));
		pageView.setText(activity.getString(R.string.gift_page, page + 1, pages));
		adapter.notifyDataSetChanged();
	}

	private boolean checkSelected() {
		if (selected == null)
			WidgetUtils.showToast(activity, R.string.gift_choose_first, WidgetUtils.ToastType.WARN);
		return selected != null;
	}

	private void sent(int hintRes) {
		WidgetUtils.showToast(activity, hintRes, WidgetUtils.ToastType.OK);
		// The send callback can arrive after the user has closed the window, so it is dismissed
		// only if still showing.
		if (isShowing())
			dismiss();
	}

	private static List<Gift> gifts() {
		return GiftsProvider.getIntance().getGiftsMeta(false).getGifts();
	}

	private class GiftsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			int from = page * Const.GIFTS_TOOLS_PAGER_EVERY_PAGE_NUM;
			// With 8 per page and 17 gifts, page 2 holds min(8, 17 - 16) = 1 item; the max keeps
			// the count from going negative.
			return Math.max(0, Math.min(Const.GIFTS_TOOLS_PAGER_EVERY_PAGE_NUM, gifts().size() - from));
		}

		@Override
		public Gift getItem(int position) {
			return gifts().get(page * Const.GIFTS_TOOLS_PAGER_EVERY_PAGE_NUM + position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.gifts_tools_popup_item, parent, false);
			Gift g = getItem(position);
			GiftsMeta.showGiftDrawable(activity, v.findViewById(R.id.gifts_tools_popup_item_imageView), g.getRes_drawable_id());
			((TextView) v.findViewById(R.id.gifts_tools_popup_item_nameView)).setText(g.getName());
			((TextView) v.findViewById(R.id.gifts_tools_popup_item_priceView)).setText(activity.getString(R.string.gift_price, g.getPrice()));
			// Reads the shared package each time, so a package reload shows after
			// notifyDataSetChanged.
			int held = GiftsProvider.getIntance().getGiftInPackageMeta(false, activity).getCount(g.getIdent());
			((TextView) v.findViewById(R.id.gifts_tools_popup_item_heldView)).setText(activity.getString(R.string.gift_held, held));
			v.setBackgroundColor(g == selected ? Color.LTGRAY : Color.TRANSPARENT);
			return v;
		}
	}
}
