/*
 * Message summary content source: it searches the chat history table for conversations that
 * contain the keyword, capped at four unless show-all is set. A click opens the chat directly when
 * a conversation has exactly one match, and otherwise opens SearchMsgsDetailActivity for that
 * conversation. "More" opens SearchMsgSummaryActivity. The two static helpers are also used by
 * MsgDetailContent.
 */
package com.renvovan.rainbowchat.logic.search.content;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.search.AbstractSearchActivity;
import com.renvovan.rainbowchat.logic.search.SearchMsgSummaryActivity;
import com.renvovan.rainbowchat.logic.search.SearchMsgsDetailActivity;
import com.renvovan.rainbowchat.logic.search.model.MsgSummarySearchResult;
import com.renvovan.rainbowchat.logic.search.viewholder.MsgSummaryViewHolder;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 【消息】搜索结果模型。<br>
 *
 */
public class MsgSummaryContent extends SearchableContent<MsgSummarySearchResult, MsgSummaryViewHolder> {
    private static final String TAG = "MsgSummaryContent";
    /**
     * Resolved from a string resource when the class is loaded. MsgDetailContent uses the same
     * resource.
     */
    public static final String CATLOG = MyApplication.getLocalString(R.string.chats);

    @Override
    public int getViewType() {
        return R.layout.search_result_item_message_summary;
    }

    @Override
    public MsgSummaryViewHolder onCreateViewHolder(Fragment sourceFragment, @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(sourceFragment.getActivity())
                .inflate(R.layout.search_result_item_message_summary, parent, false);
        return new MsgSummaryViewHolder(sourceFragment, view);
    }

    @Override
    public void onBind(Fragment sourceFragment, @NonNull MsgSummaryViewHolder holder,
                       final MsgSummarySearchResult item, boolean showAll) {
        holder.onBind(currentKeyword, item, showAll);
    }

    @Override
    public void doClickImpl(Fragment sourceFragment, @NonNull MsgSummaryViewHolder holder,
                               View v, final MsgSummarySearchResult item) {
        // A null item is ignored.
        if (item != null) {
            int matchCount = item.getResultCount();
            // Example: a result count of 3 opens the detail screen, which searches that one
            // conversation with show-all set. A count of 0 also takes the else branch.
            if (matchCount == 1)
                // 匹配结果就一条，直接打开聊天界面
                toChattingPage(sourceFragment.getActivity(), item, item.getFp());
            else
                // 匹配结果多于一条，定位到消息详情结果界面
                sourceFragment.startActivity(createSearhMsgDetailIntent(sourceFragment.getActivity(), currentKeyword, item));
        }
    }

    @Override
    public void doClickMoreImpl(Fragment sourceFragment, View v) {
        // Opens the summary-only screen with the current keyword, show-all on and autofocus off,
        // so the list is not capped.
        Intent i = new Intent(sourceFragment.getActivity(), SearchMsgSummaryActivity.class);
        i.putExtra(AbstractSearchActivity.INTENT_KEY_KEYWORD, currentKeyword);
        i.putExtra(AbstractSearchActivity.INTENT_KEY_SHOWALLRESULT, true);
        i.putExtra(AbstractSearchActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
        sourceFragment.startActivity(i);
    }

    @Override
    public List<MsgSummarySearchResult> doSearchImpl(String keyword, boolean showAll) {
        // Returned unchanged if the table cannot be opened or the query throws.
        List<MsgSummarySearchResult> retSearchResults = new ArrayList<MsgSummarySearchResult>();

        ChatHistoryTable inst = null;
        try {
            inst = ChatHistoryTable.getInstance(MyApplication.getInstance2());
            // The table is opened before the query and closed in finally. Close errors are
            // ignored.
            inst.open();

            // 不显示全部时最多取4条
            retSearchResults = inst.searchMessagesSummery(keyword, showAll?0:4);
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

    /**
     * 构建详细结果搜索的intent。
     *
     * @param context
     * @param keyword 搜索关键字
     * @param msgSummarySearchResult 消息汇总搜索结果对象
     * @return 详细结果搜索界面的intent
     */
    public static Intent createSearhMsgDetailIntent(Context context, String keyword, MsgSummarySearchResult msgSummarySearchResult) {
        // Show-all is forced on, and the summary result goes under "msgSummarySS", the key
        // SearchMsgsDetailActivity reads in initDataFromIntent.
        Intent i = new Intent(context, SearchMsgsDetailActivity.class);
        i.putExtra(AbstractSearchActivity.INTENT_KEY_KEYWORD, keyword);
        i.putExtra(AbstractSearchActivity.INTENT_KEY_SHOWALLRESULT, true);
        i.putExtra(AbstractSearchActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
        i.putExtra("msgSummarySS", msgSummarySearchResult);

        return i;
    }

    /**
     * 跳转到聊天界面。<br>
     *
     * @param context
     * @param msgSummarySearchResult 消息汇总搜索结果对象
     * @param guid 要定位的消息指纹码
     */
    public static void toChattingPage(Context context, MsgSummarySearchResult msgSummarySearchResult, String guid) {
        // Chat type 0 is treated as a one-to-one chat, where the data id is the friend UID. Any
        // other value is treated as a group chat, where the data id is the group id.
        if (msgSummarySearchResult.getChatType() == 0) {
            String friendUID = msgSummarySearchResult.getDataId();
            boolean isFriend = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().isUserInRoster2(friendUID);

            // A roster friend is opened with a null nickname. Any other user gets a nickname from
            // MsgSummaryViewHolder.tryGetGustNickname. guid is passed through as the message to
            // locate.
            AlarmsFragment.gotoChattingActivity(context, friendUID
                    , isFriend ? null : MsgSummaryViewHolder.tryGetGustNickname(friendUID)
                    , guid);
        } else {
            String gid = msgSummarySearchResult.getDataId();
            // No group entity is passed here, only the id and the message fingerprint.
            AlarmsFragment.gotoGroupChattingActivity(context, gid, null, guid);
        }
    }
}
