/*
 * Friend content source: it matches a keyword against the in-memory friend roster, inflates and
 * binds friend rows, opens a chat on a row click, and opens SearchFriendsActivity for full results
 * on "more". The inherited currentKeyword is used both when binding rows and when building the
 * "more" intent.
 */
package com.renvovan.rainbowchat.logic.search.content;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.selsatec.android.ArrayListObservable;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.search.AbstractSearchActivity;
import com.renvovan.rainbowchat.logic.search.SearchFriendsActivity;
import com.renvovan.rainbowchat.logic.search.viewholder.FriendViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 【好友】搜索结果模型。<br>
 *
 */
public class FriendsContent extends SearchableContent<RosterElementEntity, FriendViewHolder> {
    /**
     * Category label returned by getCategory. AbstractSearchActivity joins it into the search
     * hint.
     */
    public static final String CATLOG = "好友";

    @Override
    public int getViewType() {
        // The layout resource id doubles as the view type. The same id is inflated in
        // onCreateViewHolder.
        return R.layout.search_result_item_friend;
    }

    @Override
    public FriendViewHolder onCreateViewHolder(Fragment sourceFragment, @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(sourceFragment.getActivity())
                .inflate(R.layout.search_result_item_friend, parent, false);
        return new FriendViewHolder(sourceFragment, view);
    }

    @Override
    public void onBind(Fragment sourceFragment, @NonNull FriendViewHolder holder, final RosterElementEntity item, boolean showAll) {
        holder.onBind(currentKeyword, item, showAll);
    }

    @Override
    public void doClickImpl(Fragment sourceFragment, @NonNull FriendViewHolder holder,
                               View v, final RosterElementEntity item) {
        // The chat is opened with the nickname that includes the remark. The last argument is
        // null.
        AlarmsFragment.gotoChattingActivity(sourceFragment.getActivity(), item.getUser_uid(), item.getNickNameWithRemark(), null);
    }

    @Override
    public void doClickMoreImpl(Fragment sourceFragment, View v) {
        // Carries the current keyword, asks for all results, and turns autofocus off so the
        // keyboard stays down on the next screen.
        Intent i = new Intent(sourceFragment.getActivity(), SearchFriendsActivity.class);
        i.putExtra(AbstractSearchActivity.INTENT_KEY_KEYWORD, currentKeyword);
        i.putExtra(AbstractSearchActivity.INTENT_KEY_SHOWALLRESULT, true);
        i.putExtra(AbstractSearchActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
        sourceFragment.startActivity(i);
    }

    /**
     * Case-insensitive substring match on email, nickname and remark nickname. A null keyword
     * gives an empty list. An empty keyword matches every entry with at least one non-null field,
     * because contains("") is true.
     */
    @Override
    public List<RosterElementEntity> doSearchImpl(String keyword, boolean showAll) {
        List<RosterElementEntity> retSearchResults = new ArrayList<RosterElementEntity>();

        if (keyword != null) {
            ArrayListObservable<RosterElementEntity> dataList = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getRosterData(null, false);
            if (dataList != null && dataList.getDataList() != null) {
                for (RosterElementEntity re : dataList.getDataList()) {
                    // Example: keyword "Li" is lowercased to "li", which is found in nickname
                    // "alice", so sr1 is true. Null entries fail all three checks and are skipped.
                    boolean sr0 = re != null && re.getUser_mail() != null && re.getUser_mail().toLowerCase().contains(keyword.toLowerCase());
                    boolean sr1 = re != null && re.getNickname() != null && re.getNickname().toLowerCase().contains(keyword.toLowerCase());
                    boolean sr2 = re != null && re.getNickNameWithRemark() != null && re.getNickNameWithRemark().toLowerCase().contains(keyword.toLowerCase());
                    // An entry that matches several fields is still added only once.
                    if (sr0 || sr1 || sr2)
                        retSearchResults.add(re);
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
