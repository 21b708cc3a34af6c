/*
 * Search screen with FriendsContent as its only source, so queries match friends alone.
 * FriendsContent's "more" action opens it with show-all set.
 */
package com.renvovan.rainbowchat.logic.search;

import com.renvovan.rainbowchat.logic.search.content.FriendsContent;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * 好友搜索界面。<br>
 *
 */
public class SearchFriendsActivity extends AbstractSearchActivity {
    @Override
    protected void setupSearchableContentsImpl(List<SearchableContent> searchableModules) {
        searchableModules.addAll(Arrays.asList(
                new FriendsContent()
        ));
    }
}
