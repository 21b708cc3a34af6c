/*
 * Base adapter for list widgets backed by an ArrayList the subclass builds during construction;
 * addItem and removeItem edit that list in place and refresh the view, while setListData swaps it
 * without a refresh.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/** A BaseAdapter over a list that the subclass supplies with createListData(). */
public abstract class AListAdapter<T> extends BaseAdapter {
	protected Context context;
	protected ArrayList<T> listData;

	public AListAdapter(Context context) {
		this.context = context;
		// This runs inside the subclass's constructor chain before the subclass's own fields are
		// initialised, so createListData must not read them.
		this.listData = createListData();
	}

	/** The initial list; called during construction, after context is set. */
	protected abstract ArrayList<T> createListData();

	@Override
	public int getCount() {
		return listData == null ? 0 : listData.size();
	}

	@Override
	public Object getItem(int position) {
		return checkIndexValid(position) ? listData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change when rows are inserted or removed.
		return position;
	}

	public ArrayList<T> getListData() {
		return listData;
	}

	public void setListData(ArrayList<T> listData) {
		// No refresh is sent here; call notifyDataSetChanged after swapping.
		this.listData = listData;
	}

	public void addItem(T item) {
		listData.add(item);
		notifyDataSetChanged();
	}

	public void removeItem(int index) {
		if (checkIndexValid(index)) {
			listData.remove(index);
			notifyDataSetChanged();
		}
	}

	public boolean checkIndexValid(int index) {
		return listData != null && index >= 0 && index < listData.size();
	}

	public Context getContext() {
		return context;
	}
}
