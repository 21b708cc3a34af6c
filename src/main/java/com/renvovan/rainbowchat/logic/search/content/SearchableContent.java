package com.renvovan.rainbowchat.logic.search.content;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renvovan.rainbowchat.logic.search.viewholder.AbstractViewHolder;

import java.util.List;

/**
 * One kind of thing the search screens search (friends, groups, chat records): how it searches,
 * how a result row looks and what a tap on it or on its "see more" row does.
 *
 * @param <T> a result
 * @param <VH> the row of a result
 */
public abstract class SearchableContent<T, VH extends AbstractViewHolder<T>> {
    /** The keyword of the latest search. */
    protected String currentKeyword;
    private boolean showAllResult = false;

    /** The result row layout, also the RecyclerView view type of the rows. */
    public abstract int getViewType();

    public abstract VH onCreateViewHolder(Fragment sourceFragment, @NonNull ViewGroup parent, int viewType);

    /** Shows item in holder; showCategory: the row is the first of this content's rows. */
    public abstract void onBind(Fragment sourceFragment, @NonNull VH holder, T item, boolean showCategory);

    public abstract void doClickImpl(Fragment sourceFragment, @NonNull VH holder, View v, T item);

    public abstract void doClickMoreImpl(Fragment sourceFragment, View v);

    /** Runs off the UI thread. */
    public abstract List<T> doSearchImpl(String keyword, boolean showAll);

    /** The category's name, shown in the search hint and above its rows. */
    public abstract String getCategory();

    /** Searches for keyword, which the rows and taps then use. */
    public List<T> doSearch(String keyword) {
        currentKeyword = keyword;
        return doSearchImpl(keyword, showAllResult);
    }

    public boolean isShowAllResult() {
        return showAllResult;
    }

    /** Whether every result is shown, rather than the first few and a "see more" row. */
    public void setShowAllResult(boolean showAllResult) {
        this.showAllResult = showAllResult;
    }
}
