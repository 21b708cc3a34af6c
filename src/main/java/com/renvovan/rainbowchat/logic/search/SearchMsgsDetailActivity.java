/*
 * Searches the messages of the single conversation described by a summary result passed in the
 * intent.
 */
package com.renvovan.rainbowchat.logic.search;

import com.renvovan.rainbowchat.logic.search.content.MsgDetailContent;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;
import com.renvovan.rainbowchat.logic.search.model.MsgSummarySearchResult;

import java.util.Arrays;
import java.util.List;

/**
 * 聊天记录详细结果搜索界面。<br>
 *
 */
public class SearchMsgsDetailActivity extends AbstractSearchActivity {
    // 从前一界面传递过来的消息汇总搜索结果
    private MsgSummarySearchResult msgSummarySearchResult = null;

    @Override
    protected void initDataFromIntent() {
        // The super call keeps the keyword, show-all and autofocus parsing. It must run before
        // setupSearchableContentsImpl, which reads the field set next.
        super.initDataFromIntent();

        // The key matches the one written by MsgSummaryContent.createSearhMsgDetailIntent. The
        // value is null when the extra is absent.
        this.msgSummarySearchResult = (MsgSummarySearchResult) getIntent().getSerializableExtra("msgSummarySS");
    }

    @Override
    protected void setupSearchableContentsImpl(List<SearchableContent> searchableModules) {
        searchableModules.addAll(Arrays.asList(
                new MsgDetailContent(msgSummarySearchResult)
        ));
    }
}
