/*
 * Search screen with MsgSummaryContent as its only source. MsgSummaryContent's "more" action opens
 * it with show-all set, so summaries are not capped.
 */
package com.renvovan.rainbowchat.logic.search;

import com.renvovan.rainbowchat.logic.search.content.MsgSummaryContent;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * 聊天记录汇总结果搜索界面。<br>
 *
 */
public class SearchMsgSummaryActivity extends AbstractSearchActivity {
    @Override
    protected void setupSearchableContentsImpl(List<SearchableContent> searchableModules) {
        searchableModules.addAll(Arrays.asList(
                new MsgSummaryContent()
        ));
    }
}
