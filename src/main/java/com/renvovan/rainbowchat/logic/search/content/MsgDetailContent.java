/*
 * Message detail content source: it searches the chat history table for keyword hits inside one
 * conversation, the one described by the summary result given to the constructor. A click opens
 * that conversation at the clicked message's fingerprint via MsgSummaryContent.toChattingPage.
 * This source has no "more" action.
 */
package com.renvovan.rainbowchat.logic.search.content;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.search.model.MsgDetailSearchResult;
import com.renvovan.rainbowchat.logic.search.model.MsgSummarySearchResult;
import com.renvovan.rainbowchat.logic.search.viewholder.MsgDetailViewHolder;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 【消息】搜索结果模型。<br>
 *
 */
public class MsgDetailContent extends SearchableContent<MsgDetailSearchResult, MsgDetailViewHolder> {
    private static final String TAG = "MsgDetailContent";
    /**
     * Resolved from a string resource once, when the class is loaded. MsgSummaryContent uses the
     * same resource.
     */
    public static final String CATLOG = MyApplication.getLocalString(R.string.chats);

    /**
     * Identifies the conversation, by chat type and data id, for both the search and the click
     * action.
     */
    private MsgSummarySearchResult msgSummarySearchResult = null;

    public MsgDetailContent(MsgSummarySearchResult msgSummarySearchResult) {
        this.msgSummarySearchResult = msgSummarySearchResult;
    }

    @Override
    public int getViewType() {
        return R.layout.search_result_item_message_detail;
    }

    @Override
    public MsgDetailViewHolder onCreateViewHolder(Fragment sourceFragment, @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(sourceFragment.getActivity())
                .inflate(R.layout.search_result_item_message_detail, parent, false);
        return new MsgDetailViewHolder(sourceFragment, view);
    }

    @Override
    public void onBind(Fragment sourceFragment, @NonNull MsgDetailViewHolder holder, final MsgDetailSearchResult item, boolean showAll) {
        holder.onBind(currentKeyword, item, showAll);
    }

    @Override
    public void doClickImpl(Fragment sourceFragment, @NonNull MsgDetailViewHolder holder,
                               View v, final MsgDetailSearchResult item) {
        MsgSummaryContent.toChattingPage(sourceFragment.getActivity(), msgSummarySearchResult, item.getFp());
    }

    @Override
    public void doClickMoreImpl(Fragment sourceFragment, View v) {
        // 此model没有【更多】啊
    }

    @Override
    public List<MsgDetailSearchResult> doSearchImpl(String keyword, boolean showAll) {
        // This empty list is what comes back if opening or querying the table throws.
        List<MsgDetailSearchResult> retSearchResults = new ArrayList<MsgDetailSearchResult>();

        ChatHistoryTable inst = null;
        try {
            inst = ChatHistoryTable.getInstance(MyApplication.getInstance2());
            // The table is opened before the query and closed in finally, even after a failure.
            // Errors raised while closing are ignored.
            inst.open();

            // If the summary result is null, this line throws, the exception is logged, and the
            // empty list is returned.
            retSearchResults = inst.searchMessagesDetail(msgSummarySearchResult.getChatType(), msgSummarySearchResult.getDataId(), keyword);
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            if (inst != null) {
                try {
                    inst.close();
                } catch (Exception e) {
                }
            }
        }

        return retSearchResults;
    }

    @Override
    public String getCategory() {
        return CATLOG;
    }
}
