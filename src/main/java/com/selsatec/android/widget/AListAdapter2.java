package com.selsatec.android.widget;

import android.app.Activity;
import android.view.LayoutInflater;

/** An AListAdapter whose rows are inflated from itemResId with layoutInflater. */
public abstract class AListAdapter2<T> extends AListAdapter<T> {
	protected LayoutInflater layoutInflater;
	protected int itemResId;

	public AListAdapter2(Activity context, int itemResId) {
		super(context);
		this.layoutInflater = LayoutInflater.from(context);
		this.itemResId = itemResId;
	}
}
