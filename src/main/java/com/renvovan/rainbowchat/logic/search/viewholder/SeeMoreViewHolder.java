/*
 * Holds the "see more" row of the search list; unlike the other holders, it does not extend
 * AbstractViewHolder and only shows a single text.
 */
package com.renvovan.rainbowchat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rainbowchat.R;

/**
 * 搜索结果列表之"查看更多"项的ViewHolder定义。
 */
public class SeeMoreViewHolder extends RecyclerView.ViewHolder {

    /**
     * 搜索结果的"查看更多"项UI组件引用
     */
    private TextView tvSeeMore = null;

    public SeeMoreViewHolder(View itemView) {
        super(itemView);

        this.tvSeeMore = itemView.findViewById(R.id.search_result_item_see_more_descView);
    }

    public void onBind(String keyword){
        // The keyword is appended directly to the fixed prefix, with no separator.
        this.tvSeeMore.setText("查看更多"+keyword);
    }
}
