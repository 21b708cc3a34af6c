/*
 * Group content source: it matches a keyword against group names in the groups provider's list,
 * wraps each hit in a GroupSearchResult, binds group rows, opens group chat on click, and opens
 * SearchGroupsActivity for full results on "more". The inherited currentKeyword feeds both binding
 * and the "more" intent.
 */
package com.renvovan.rainbowchat.logic.search.content;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.selsatec.android.ArrayListObservable;
import com.normerex.network.bean.GroupEntity;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.search.AbstractSearchActivity;
import com.renvovan.rainbowchat.logic.search.SearchGroupsActivity;
import com.renvovan.rainbowchat.logic.search.model.GroupSearchResult;
import com.renvovan.rainbowchat.logic.search.viewholder.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 【群组】搜索结果模型。<br>
 *
 */
public class GroupsContent extends SearchableContent<GroupSearchResult, GroupViewHolder> {
    /**
     * Category label joined into the search hint by AbstractSearchActivity.
     */
    public static final String CATLOG = "群组";

    @Override
    public int getViewType() {
        // The layout id serves as the view type and is inflated in onCreateViewHolder.
        return R.layout.search_result_item_group;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(Fragment sourceFragment, @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(sourceFragment.getActivity())
                .inflate(R.layout.search_result_item_group, parent, false);
        return new GroupViewHolder(sourceFragment, view);
    }

    @Override
    public void onBind(Fragment sourceFragment, @NonNull GroupViewHolder holder, final GroupSearchResult item, boolean showAll) {
        holder.onBind(currentKeyword, item, showAll);
    }

    @Override
    public void doClickImpl(Fragment sourceFragment, @NonNull GroupViewHolder holder, View v, final GroupSearchResult item) {
        // The group entity is unwrapped from the result, and both its id and the entity itself are
        // passed to the group chat screen. The last argument is null.
        GroupEntity ge = item.getGroupInfo();
        AlarmsFragment.gotoGroupChattingActivity(sourceFragment.getActivity(), ge.getG_id(), ge, null);
    }

    @Override
    public void doClickMoreImpl(Fragment sourceFragment, View v) {
        // Same launch options as the other "more" actions: the current keyword, show all results,
        // and no keyboard autofocus.
        Intent i = new Intent(sourceFragment.getActivity(), SearchGroupsActivity.class);
        i.putExtra(AbstractSearchActivity.INTENT_KEY_KEYWORD, currentKeyword);
        i.putExtra(AbstractSearchActivity.INTENT_KEY_SHOWALLRESULT, true);
        i.putExtra(AbstractSearchActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
        sourceFragment.startActivity(i);
    }

    /**
     * Only the group name is matched, case-insensitively, so each hit is tagged as a name match. A
     * null keyword returns an empty list, and null entries or null names are skipped.
     */
    @Override
    public List<GroupSearchResult> doSearchImpl(String keyword, boolean showAll) {
        List<GroupSearchResult> retSearchResults = new ArrayList<>();
        if (keyword != null) {
            ArrayListObservable<GroupEntity> dataList = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupsListData(null, false);
            if (dataList != null && dataList.getDataList() != null) {
                for (GroupEntity r : dataList.getDataList()) {
                    // Example: keyword "Dev" becomes "dev", which is found in group name "devops",
                    // so that group is wrapped and added.
                    boolean sr2 = r != null && r.getG_name() != null && r.getG_name().toLowerCase().contains(keyword.toLowerCase());
                    if (sr2)
                        retSearchResults.add(new GroupSearchResult(r, GroupSearchResult.MACHED_TYPE_GNAME));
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
