/*
 * Searches friends, groups and message summaries together. The order in which they are added here
 * sets the order of the categories in the hint and in the source list that AbstractSearchActivity
 * passes to its results fragment.
 */
package com.renvovan.rainbowchat.logic.search;

import com.renvovan.rainbowchat.logic.search.content.FriendsContent;
import com.renvovan.rainbowchat.logic.search.content.GroupsContent;
import com.renvovan.rainbowchat.logic.search.content.MsgSummaryContent;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * 搜索界面。<br>
 * 在好友、群组和聊天记录这几个"搜索内容源"({@link SearchableContent})中进行搜索。
 *
 */
public class SearchMainActivity extends AbstractSearchActivity {

	@Override
	protected void setupSearchableContentsImpl(List<SearchableContent> searchableModules) {
        searchableModules.addAll(Arrays.asList(
				new FriendsContent(),
				new GroupsContent(),
				new MsgSummaryContent()
        ));
	}
}
