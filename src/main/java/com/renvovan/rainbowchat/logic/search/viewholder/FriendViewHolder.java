/*
 * Draws a friend row, choosing between the remark and the nickname for the title and highlighting
 * the keyword where it matches. With a remark, the remark is the title; if the keyword is not in
 * the remark, the nickname appears below it as extra text. Without a remark, the title is the
 * nickname plus the email, so either one can be highlighted. The avatar is then reset and
 * reloaded.
 */
package com.renvovan.rainbowchat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;

/**
 * 搜索结果列表之"好友"搜索项的ViewHolder定义。
 */
public class FriendViewHolder extends AbstractViewHolder<RosterElementEntity>{

    public FriendViewHolder(Fragment parentFragment, View itemView) {
        super(parentFragment, itemView);
    }

    @Override
    public void onBind(String keyword, RosterElementEntity friendInfo, boolean showCategory) {
        this.itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory?View.VISIBLE:View.GONE);
        // Passing null when the header is hidden clears text left over from a recycled row.
        this.tvCatlog.setText(showCategory?"好友":null); // 好友和群直接写死，省却国际化资源文件的定义

        // 隐藏"更多"描述信息，有用到之处再单独显示之
        this.tvMoreDesc.setVisibility(View.GONE);

        String nickname = friendInfo.getNickname();
        CharSequence name = nickname;
        String mRemark = friendInfo.getFriendRemark();
        // The remark match ignores case: remark "Bob Lee" with keyword "lee" counts as a hit.
        boolean havingRemark = !CommonUtils.isStringEmpty(mRemark, true);
        // 标识搜索内容命中备注信息
        boolean ifRemarkMatched = havingRemark && keyword!=null && mRemark.toLowerCase().contains(keyword.toLowerCase());

        if(havingRemark){
            // 有备注名的情况下（此时以"备注名"为主标题显示）：

            if(ifRemarkMatched) {
                // 备注名命中时仅显示"备注名"
                CharSequence t = WidgetUtils.coloredStringForSearch(this.fragment.getContext(), mRemark, keyword, R.color.common_list_light_red_for_text);
                // If no highlighted text comes back, the plain remark is used.
                name = t != null ? t : mRemark;
            } else {
                // 没命中备注名的，主标题只显示"备注名"，昵称作为"更多"信息展示
                name = mRemark;

                // *** 显示更多描述信息
                this.tvMoreDesc.setVisibility(View.VISIBLE);

                // 高亮昵称关键词
                CharSequence morDesc = WidgetUtils.coloredStringForSearch(this.fragment.getContext(), nickname, keyword, R.color.common_list_light_red_for_text);
                // The nickname label prefix is added only to highlighted text; without
                // highlighting, the plain nickname is shown with no prefix.
                if(morDesc != null)
                    morDesc = new SpannableStringBuilder("昵称: ").append(morDesc);
                else
                    morDesc = nickname;
                this.tvMoreDesc.setText(morDesc);
            }
        } else {
            // 没有备注名的情况下，以"昵称（邮箱）"为主标题显示内容，以便能覆盖更多的搜索命中面
            CharSequence t = WidgetUtils.coloredStringForSearch(this.fragment.getContext(), nickname+"(" + friendInfo.getUser_mail() + ")", keyword, R.color.common_list_light_red_for_text);
            // If highlighting returns null, the fallback is the nickname alone, without the email
            // part.
            name = t != null ? t : nickname;
        }

        this.tvName.setText(name);

        // 清除之前的图像加载
        Glide.with(this.fragment).clear(this.ivAvatar);

        // 直接设置好固定的占位图
        this.ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

        // 有用户图像文件名的情况下才加载头像
        String userAvatarFileName = friendInfo.getUserAvatarFileName();
        // An empty or blank file name leaves the placeholder set just above in place, because the
        // previous load was already cleared.
        if(!CommonUtils.isStringEmpty(userAvatarFileName, true)) {
            ImageCacheLoader.loadAvatarImgWithGlide(this.fragment, friendInfo.getUser_uid(), userAvatarFileName, this.ivAvatar, 7, R.drawable.default_avatar_for_contact_40dp_21pxround
                    , false, false);
        }
    }
}
