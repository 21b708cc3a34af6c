/*
 * Runs a search over several SearchableContent objects off the UI thread and shows the results in
 * one RecyclerView, grouped by content in list order. Each result row uses its content's view
 * type, which the adapter also uses to find the content that creates the row, binds it and handles
 * taps on it. A "see more" row carries its content's view type as its parent. searchSeq ties each
 * background search to the latest request, and refreshEmptyState swaps the list for the hint text
 * when there are no rows.
 */
package com.renvovan.rainbowchat.logic.search.impl;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;
import com.renvovan.rainbowchat.logic.search.model.ResultListItemData;
import com.renvovan.rainbowchat.logic.search.viewholder.AbstractViewHolder;
import com.renvovan.rainbowchat.logic.search.viewholder.SeeMoreViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The search screens' results: each content's rows under its category, at most
 * MAX_ROWS_PER_CATEGORY and a "see more" row unless the content shows all its results. With no
 * results the hint shows instead.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SearchImplFragment extends Fragment {
	private static final int MAX_ROWS_PER_CATEGORY = 3;
	// The see-more row's layout doubles as its view type, so no content may use this layout as its
	// own view type.
	private static final int VIEW_TYPE_SEE_MORE = R.layout.search_result_item_see_more;

	private final ResultAdapter adapter = new ResultAdapter();
	private TextView viewHint;
	private RecyclerView listView;
	private String hint;
	private boolean searched = false;
	/** Counts the searches; only the latest one's results are shown. */
	private int searchSeq = 0;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_impl_fragment, container, false);
		viewHint = view.findViewById(R.id.search_impl_fragment_hintView);
		listView = view.findViewById(R.id.search_impl_fragment_listView);
		listView.setLayoutManager(new LinearLayoutManager(getContext()));
		listView.setAdapter(adapter);
		refreshEmptyState();
		return view;
	}

	public void updateHint(String hint) {
		this.hint = hint;
		refreshEmptyState();
	}

	public void doSearch(final String query, final List<SearchableContent> contents) {
		final int seq = ++searchSeq;
		// Copies the list so a later change to the caller's list doesn't affect the search in
		// progress or the adapter that shows its results.
		final List<SearchableContent> searchedContents = new ArrayList<>(contents);
		new AsyncTask<Object, Integer, List<ResultListItemData>>() {
			@Override
			protected List<ResultListItemData> doInBackground(Object... params) {
				return search(query, searchedContents);
			}

			@Override
			protected void onPostExecute(List<ResultListItemData> rows) {
				// Drops stale answers. Typing "a" then "ab" starts searches 1 and 2; if search 1
				// finishes last, searchSeq is already 2 and its rows are ignored.
				if (seq == searchSeq)
					showResult(searchedContents, rows, true);
			}
		}.execute();
	}

	public void clearResult() {
		// Bumping the counter also discards any search still running, so it can't refill the list
		// after clearing.
		searchSeq++;
		showResult(new ArrayList<>(), new ArrayList<>(), false);
	}

	private static List<ResultListItemData> search(String query, List<SearchableContent> contents) {
		List<ResultListItemData> rows = new ArrayList<>();
		for (SearchableContent content : contents) {
			List found = content.doSearch(query);
			if (found == null)
				continue;
			// For example, five results without show-all give three rows and then a see-more row;
			// with show-all, all five rows show and no see-more row.
			int shown = content.isShowAllResult() ? found.size() : Math.min(found.size(), MAX_ROWS_PER_CATEGORY);
			for (int i = 0; i < shown; i++)
				rows.add(new ResultListItemData(content.getViewType(), i == 0, found.get(i)));
			if (shown < found.size()) {
				ResultListItemData seeMore = new ResultListItemData(VIEW_TYPE_SEE_MORE, false, null);
				seeMore.setParentViewType(content.getViewType());
				rows.add(seeMore);
			}
		}
		return rows;
	}

	private void showResult(List<SearchableContent> contents, List<ResultListItemData> rows, boolean searched) {
		this.searched = searched;
		adapter.contents = contents;
		adapter.rows = rows;
		adapter.notifyDataSetChanged();
		refreshEmptyState();
	}

	private void refreshEmptyState() {
		if (viewHint == null)
			return;
		boolean empty = adapter.getItemCount() == 0;
		// Before any search, or after clearResult, the caller's hint shows; after a search that
		// found nothing, the no-result text shows.
		viewHint.setText(searched ? getString(R.string.search_impl_fragment_no_result) : hint);
		viewHint.setVisibility(empty ? View.VISIBLE : View.GONE);
		listView.setVisibility(empty ? View.GONE : View.VISIBLE);
	}

	private class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private List<SearchableContent> contents = new ArrayList<>();
		private List<ResultListItemData> rows = new ArrayList<>();

		private SearchableContent contentOf(int viewType) {
			for (SearchableContent content : contents) {
				if (content.getViewType() == viewType)
					return content;
			}
			// Each content needs a distinct view type; if two share one, the first content in the
			// list gets every row of that type.
			throw new IllegalStateException("No searchable content has view type " + viewType);
		}

		@Override
		public int getItemViewType(int position) {
			return rows.get(position).getViewType();
		}

		@Override
		public int getItemCount() {
			return rows.size();
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			if (viewType == VIEW_TYPE_SEE_MORE)
				return new SeeMoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(VIEW_TYPE_SEE_MORE, parent, false));
			return contentOf(viewType).onCreateViewHolder(SearchImplFragment.this, parent, viewType);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			ResultListItemData row = rows.get(position);
			if (holder instanceof SeeMoreViewHolder) {
				SearchableContent content = contentOf(row.getParentViewType());
				((SeeMoreViewHolder) holder).onBind(content.getCategory());
				// Listeners are set on every bind because holders are recycled, so each bind must
				// replace the listener with one for its current row.
				holder.itemView.setOnClickListener(v -> content.doClickMoreImpl(SearchImplFragment.this, v));
			} else {
				SearchableContent content = contentOf(row.getViewType());
				AbstractViewHolder h = (AbstractViewHolder) holder;
				content.onBind(SearchImplFragment.this, h, row.getContentData(), row.isShowCategory());
				holder.itemView.setOnClickListener(v -> content.doClickImpl(SearchImplFragment.this, h, v, row.getContentData()));
			}
		}
	}
}
