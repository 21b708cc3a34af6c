/*
 * Draws one matching chat message: its date, the message text with the keyword highlighted, and
 * the sender's avatar and name. The sender is resolved in order: the local user, then a friend
 * from the friends list, then a stranger whose data comes from the alarms provider. Each branch
 * picks the avatar file name, the display name and whether the avatar is uncertain before a single
 * avatar load runs.
 */
package com.renvovan.rainbowchat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.normerex.util.TimeToolKit;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.search.content.MsgDetailContent;
import com.renvovan.rainbowchat.logic.search.model.MsgDetailSearchResult;

public class MsgDetailViewHolder extends AbstractViewHolder<MsgDetailSearchResult>{

    /** 聊天消息搜索结果的日期展示组件引用 */
    protected TextView tvDateDesc;

    public MsgDetailViewHolder(Fragment parentFragment, View itemView) {
        super(parentFragment, itemView);

        this.tvDateDesc = itemView.findViewById(R.id.search_result_item_dateView);
    }

    @Override
    public void onBind(String keyword, MsgDetailSearchResult data, boolean showCategory) {
        this.itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory?View.VISIBLE:View.GONE);
        this.tvCatlog.setText(showCategory? MsgDetailContent.CATLOG:null);

        // 展示的时间信息
        this.tvDateDesc.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(data.getDate()), false, false));


        // 展示的消息内容信息
        String detail = data.getText();
        // The keyword is highlighted inside the message body, which goes in the description view;
        // the name view holds the sender.
        CharSequence t = WidgetUtils.coloredStringForSearch(this.fragment.getContext(), detail, keyword, R.color.common_list_light_red_for_text);
        this.tvMoreDesc.setText(t!=null?t:detail);

        // 清除之前的图像加载
        Glide.with(this.fragment).clear(this.ivAvatar);

        // 直接设置好固定的占位图
        this.ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

        // 对方的id
        String oppositeId = data.getSenderId();
        // 对方的昵称
        String oppositeNickname = data.getSenderDisplayName();

        // 本地用户信息
        IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
        RosterElementEntity lue = imClientManager.getLocalUserInfo();
        boolean isLu = imClientManager.isLocalUser(oppositeId);

        // Stays null when nothing is found, and is passed as is to the loader together with the
        // placeholder.
        String userAvatarUrl = null;

        // With no sender id, no avatar is loaded, so the placeholder stays and the title keeps the
        // display name carried by the result.
        if(oppositeId != null){
            // 头像文件名不确定（好友无头像或对方非好友）时为true
            boolean avatarUncertain;

            // 对方为本地用户自已
            if(isLu) {
                // If the local user info is missing, the avatar file name stays null and the title
                // keeps the result's display name.
                if(lue != null) {
                    userAvatarUrl = lue.getUserAvatarFileName();
                    oppositeNickname = imClientManager.getLocalUserInfo().getNickname();
                }
                // For the local user the avatar is treated as certain, even when the file name is
                // null.
                avatarUncertain = false;
            }
            // 对方为其它人
            else
            {
                // 先看对方是否在自已的好友列表中？
                RosterElementEntity fInfo = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(oppositeId);

                // 对方是自已的好友
                if(fInfo != null){
                    userAvatarUrl = fInfo.getUserAvatarFileName();
                    // Friends are titled with getNickNameWithRemark, which replaces the name
                    // stored in the result.
                    oppositeNickname = fInfo.getNickNameWithRemark();

                    // A friend with an empty or blank avatar file name marks the avatar as
                    // uncertain.
                    avatarUncertain = CommonUtils.isStringEmpty(userAvatarUrl, true);
                }
                // 对方不是自已的好友
                else
                {
                    // 看看自已的陌生人聊天记录中是否有对方用户数据
                    AlarmDto amDto = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmDto(8, oppositeId);
                    if(amDto != null) {
                        // For strangers, the avatar file name comes from extra field 1 of the
                        // stored record, if a record exists.
                        userAvatarUrl = amDto.getExtraString1();
                    }

                    // 设置陌生人的昵称
                    oppositeNickname = MsgSummaryViewHolder.tryGetGustNickname(oppositeId);
                    // A stranger's avatar is always uncertain, even when a file name was found.
                    avatarUncertain = true;
                }
            }

            // 用户头像
            ImageCacheLoader.loadAvatarImgWithGlide(this.fragment, oppositeId, userAvatarUrl, this.ivAvatar, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, avatarUncertain, false);
        }

        // Runs in every branch, so the title is set even when no avatar was loaded.
        this.tvName.setText(oppositeNickname);
    }
}
