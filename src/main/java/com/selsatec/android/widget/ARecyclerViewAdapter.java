package com.selsatec.android.widget;

import android.app.Activity;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list, first from createListData(), later from setListData(). Binding
 * (call super) wires row clicks and long clicks to the listeners; dataSetChanged() runs after
 * every change of the data set.
 */
public abstract class ARecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnLongClickListener {
		boolean onLongClick(int position);
	}

	protected Activity context;
	protected LayoutInflater layoutInflater;
	protected int itemResId;
	protected List<T> listData;
	private final OnItemClickListener onItemClickListener;
	private final OnLongClickListener onLongClickListener;

	public ARecyclerViewAdapter(Activity context, int itemResId, OnItemClickListener onItemClickListener) {
		this(context, itemResId, onItemClickListener, null);
	}

	public ARecyclerViewAdapter(Activity context, int itemResId, OnItemClickListener onItemClickListener
			, OnLongClickListener onLongClickListener) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.itemResId = itemResId;
		this.onItemClickListener = onItemClickListener;
		this.onLongClickListener = onLongClickListener;
		this.listData = createListData();
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				dataSetChanged();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				dataSetChanged();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				dataSetChanged();
			}
		});
	}

	/** The initial list, empty by default; called during construction, after the fields above are set. */
	protected List<T> createListData() {
		return new ArrayList<>();
	}

	protected void dataSetChanged() {
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (onItemClickListener != null) {
			holder.itemView.setOnClickListener(v -> {
				int p = holder.getBindingAdapterPosition();
				if (p != RecyclerView.NO_POSITION)
					onItemClickListener.onItemClick(p);
			});
		}
		if (onLongClickListener != null) {
			holder.itemView.setOnLongClickListener(v -> {
				int p = holder.getBindingAdapterPosition();
				return p != RecyclerView.NO_POSITION && onLongClickListener.onLongClick(p);
			});
		}
	}

	@Override
	public int getItemCount() {
		return listData == null ? 0 : listData.size();
	}

	public List<T> getListData() {
		return listData;
	}

	public void setListData(List<T> listData) {
		this.listData = listData;
	}

	/** The item at position, or null if there is none. */
	public T getItem(int position) {
		return checkIndexValid(position) ? listData.get(position) : null;
	}

	public boolean checkIndexValid(int position) {
		return listData != null && position >= 0 && position < listData.size();
	}
}
