/*
 * Draws a group row: the group name with the keyword highlighted, the group avatar, and a
 * description line telling whether members, or both the name and members, matched the keyword.
 */
package com.renvovan.rainbowchat.logic.search.viewholder;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.normerex.network.bean.GroupEntity;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.search.model.GroupSearchResult;

/**
 * 搜索结果列表之"群"搜索项的ViewHolder定义。
 */
public class GroupViewHolder extends AbstractViewHolder<GroupSearchResult> {
    public GroupViewHolder(Fragment parentFragment, View itemView) {
        super(parentFragment, itemView);
    }

    @Override
    public void onBind(String keyword, GroupSearchResult data, boolean showCategory) {
        final Context context = this.fragment.getContext();

        // A null group hides the row, so a recycled row does not keep the previous item's
        // contents; a valid group shows it again.
        GroupEntity gInfo = data.getGroupInfo();
        // 无效群时就不显示本项
        if (gInfo == null) {
            // 提示
            Log.w(GroupViewHolder.class.getSimpleName(), "GroupViewHolder中无效的GroupEntity，g=null!");
            this.itemView.setVisibility(View.GONE);
            return;
        }
        this.itemView.setVisibility(View.VISIBLE);

        this.itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory ? View.VISIBLE : View.GONE);
        // Passing null when the header is hidden keeps a reused row from showing an old header
        // text.
        this.tvCatlog.setText(showCategory ? "群组" : null);

        // 清除之前的图像加载并设置好固定的占位图
        Glide.with(context).clear(this.ivAvatar);
        // The earlier avatar request is cleared before the placeholder is set, so an older load
        // cannot overwrite the image for this group.
        this.ivAvatar.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);

        // 有群id的情况下才加载群头像
        if (gInfo.getG_id() != null)
            ImageCacheLoader.loadGroupImgWithGlide(Glide.with(context), gInfo.getG_id(), this.ivAvatar,
                    7, false, R.drawable.groupchat_groups_icon_default_r21px);

        String name = gInfo.getG_name();
        CharSequence t = WidgetUtils.coloredStringForSearch(context, name, keyword, R.color.common_list_light_red_for_text);
        // Falls back to the plain name when no highlighted text is returned.
        this.tvName.setText(t != null ? t : name);

        // 命中的群成员情况描述文字
        this.tvMoreDesc.setVisibility(View.GONE);
        String more = getDesc(data.getMachedType(), keyword);
        // A null description becomes an empty string so the previous row's text does not linger.
        this.tvMoreDesc.setText(more != null ? more : "");
    }

    /**
     * 获取群成员命中时的描述文字。
     *
     * @param machedType 取值GroupSearchResult#MACHED_TYPE_*常量
     * @return 群成员命中时的描述文字，否则为null
     */
    private String getDesc(int machedType, String keyword) {
        // Besides building the text, this sets tvMoreDesc visible for member and combined matches,
        // so it must run after onBind hides that view. Example: MACHED_TYPE_MNAME with keyword
        // "amy" gives "包含: amy"; an unknown code returns null, just like MACHED_TYPE_GNAME.
        String more = null;
        switch (machedType) {
            case GroupSearchResult.MACHED_TYPE_MNAME:
                this.tvMoreDesc.setVisibility(View.VISIBLE);
                more = "包含: " + keyword;
                break;
            case GroupSearchResult.MACHED_TYPE_GNAME:
                more = null;
                break;
            case GroupSearchResult.MACHED_TYPE_ALL:
                this.tvMoreDesc.setVisibility(View.VISIBLE);
                more = "群名称和群成员都包含: " + keyword;
                break;
            default:
                break;
        }

        return more;
    }
}
