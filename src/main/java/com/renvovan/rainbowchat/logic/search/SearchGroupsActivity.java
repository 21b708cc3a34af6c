/*
 * Search screen with GroupsContent as its only source. GroupsContent's "more" action opens it with
 * show-all set, to list every matching group.
 */
package com.renvovan.rainbowchat.logic.search;

import com.renvovan.rainbowchat.logic.search.content.GroupsContent;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * 群组搜索界面。<br>
 *
 */
public class SearchGroupsActivity extends AbstractSearchActivity {
    @Override
    protected void setupSearchableContentsImpl(List<SearchableContent> searchableModules) {
        searchableModules.addAll(Arrays.asList(
                new GroupsContent()
        ));
    }
}
