/*
 * Draws a conversation that had matches: one matching message shows its date and highlighted text,
 * while any other count shows just the number of matches. Chat type 0 is drawn as a one-to-one
 * chat, titled and given an avatar from the friends list or from stranger records. Any other type
 * is drawn as a group, titled from the groups provider. tryGetGustNickname is shared with
 * MsgDetailViewHolder for stranger names.
 */
package com.renvovan.rainbowchat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.normerex.network.bean.GroupEntity;
import com.normerex.util.TimeToolKit;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.search.content.MsgSummaryContent;
import com.renvovan.rainbowchat.logic.search.model.MsgSummarySearchResult;

public class MsgSummaryViewHolder extends AbstractViewHolder<MsgSummarySearchResult>{

    /** 聊天消息搜索结果的日期展示组件引用 */
    protected TextView tvDateDesc;

    public MsgSummaryViewHolder(Fragment parentFragment, View itemView) {
        super(parentFragment, itemView);

        this.tvDateDesc = itemView.findViewById(R.id.search_result_item_dateView);
    }

    @Override
    public void onBind(String keyword, MsgSummarySearchResult data, boolean showCategory) {
        this.itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory?View.VISIBLE:View.GONE);
        this.tvCatlog.setText(showCategory?MsgSummaryContent.CATLOG:null);

        // 只查到了一条聊天记录，则直接显示这一条记录的结果
        if(data.getResultCount() == 1) {
            // Visibility is set again because an earlier binding may have hidden this view.
            this.tvDateDesc.setVisibility(View.VISIBLE);

            // 展示的时间信息
            tvDateDesc.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(data.getDate()), false, false));

            // 展示的消息内容信息
            String detail =  data.getText();
            CharSequence t = WidgetUtils.coloredStringForSearch(this.fragment.getContext(), detail, keyword, R.color.common_list_light_red_for_text);
            this.tvMoreDesc.setText(t!=null?t:detail);
        }
        // 查到超过一条记录，则只显示查到的条数
        else {
            // Any count other than 1, including 0, takes this branch; the text is cleared as well
            // as hidden so no stale date remains.
            tvDateDesc.setVisibility(View.GONE);
            tvDateDesc.setText(null);

            // The count is joined directly to the localized suffix: a count of 5 gives "5"
            // followed by the R.string.chats text.
            String detail = data.getResultCount() + MyApplication.getLocalString(R.string.chats);
            this.tvMoreDesc.setText(detail);
        }

        // 清除之前的图像加载
        Glide.with(this.fragment).clear(this.ivAvatar);

        // Chat type 0 takes the one-to-one branch; every other value is handled as a group.
        if(data.getChatType() == 0) {
            // 直接设置好固定的占位图
            this.ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

            // 用户图像的url
            String userAvatarUrl = null;
            // 展示名（显示在消息列表上的title）
            String name = null;

            // The data id is read as a user id here and as a group id in the other branch.
            String uid = data.getDataId();
            // With a null uid nothing is loaded and the title is set to null, leaving the
            // placeholder and an empty title.
            if (uid != null) {
                // 从好友列表中查找好友信息（如果对方是自已好友的情况下）
                RosterElementEntity fInfo = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(uid);

                // 头像文件名不确定（好友无头像或对方非好友）时为true
                boolean avatarUncertain;

                // 对方是自已的好友
                if (fInfo != null) {
                    // 从自已的好友列表提取对方的信息
                    userAvatarUrl = fInfo.getUserAvatarFileName();

                    name = fInfo.getNickNameWithRemark();

                    // Uncertain only when the friend's avatar file name is empty or blank.
                    avatarUncertain = CommonUtils.isStringEmpty(userAvatarUrl, true);
                }
                // 对方非自已好友
                else {
                    // 看看自已的陌生人聊天记录中是否有对方用户数据
                    AlarmDto amDto = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmDto(8, uid);
                    if (amDto != null) {
                        // 从中提取对方的"头像文件名"
                        userAvatarUrl = amDto.getExtraString1();
                    }

                    // 设置陌生人的昵称
                    name = tryGetGustNickname(uid);
                    // Strangers are always marked uncertain, whatever file name was found.
                    avatarUncertain = true;
                }

                ImageCacheLoader.loadAvatarImgWithGlide(this.fragment, uid, userAvatarUrl, this.ivAvatar, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, avatarUncertain, false);
            }

            this.tvName.setText(name);
        } else {
            // 直接设置好固定的占位图
            this.ivAvatar.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);

            String name = null;
            String gid = data.getDataId();
            // A null gid leaves the group placeholder in place and sets a null title.
            if(gid != null) {

                // 先从群列表中获取到群信息
                GroupEntity gEntity = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
                // 找不到群信息时以群id作为展示名
                name = gEntity != null ? gEntity.getG_name():gid;

                // 加载群头像
                ImageCacheLoader.loadGroupImgWithGlide(Glide.with(this.fragment), gid, this.ivAvatar, 7, false, R.drawable.groupchat_groups_icon_default_r21px);
            }

            this.tvName.setText(name);
        }
    }

    /**
     * 获取陌生人的昵称。
     *
     * @param uid 陌生人的uid
     * @return 陌生人的昵称，找不到时返回带uid的默认称呼
     */
    public static String tryGetGustNickname(String uid){
        // Reads the same stranger record used for avatars and takes its title as the nickname.
        // Without a record, uid 1001 yields 陌生人（UID: 1001）.
        AlarmDto ad = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmDto(8, uid);
        return ad != null?ad.getTitle():("陌生人（UID: "+uid+"）");
    }
}
