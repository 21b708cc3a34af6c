/*
 * Base holder for search result rows. The constructor finds the shared category, avatar, name and
 * extra-description views once. Each subclass then fills them in onBind(keyword, item,
 * showCategory) whenever the row is bound to a new item of type R.
 */
package com.renvovan.rainbowchat.logic.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 搜索结果列表条目的ViewHolder抽象基类定义。
 *
 * @param <R> 一条搜索结果中返回的实际数据对象（在具体的ViewHolder中用于方便对搜索结果进行类型转换并用于展示）
 */
public abstract class AbstractViewHolder<R> extends RecyclerView.ViewHolder {
    /** 加载图像和获取上下文时要用到此fragment实例 */
    protected Fragment fragment;
    /** 搜索结果"分组标题"类型的展示标题组件引用 */
    protected TextView tvCatlog;
    /** 搜索结果的头像组件引用 */
    protected ImageView ivAvatar;
    /** 搜索结果的名称组件引用 */
    protected TextView tvName;
    /** 搜索结果的补充描述信息组件引用 */
    protected TextView tvMoreDesc;

    /**
     * 构造方法。
     *
     * @param parentFragment 搜索所在的父fragment，用于Glide异步加载图像等
     * @param itemView Adapter中用到的itemView
     */
    public AbstractViewHolder(Fragment parentFragment, View itemView){
        // The fragment is kept because subclasses use it as the context for keyword highlighting
        // and for image loading.
        super(itemView);
        this.fragment = parentFragment;

        // Each lookup yields null if the inflated layout lacks that id, so any layout used with a
        // subclass must contain every view that subclass touches.
        this.tvCatlog = itemView.findViewById(com.renvovan.rainbowchat.R.id.search_result_item_categoryView);
        this.ivAvatar = itemView.findViewById(com.renvovan.rainbowchat.R.id.search_result_item_avatarView);
        this.tvName = itemView.findViewById(com.renvovan.rainbowchat.R.id.search_result_item_nameView);
        this.tvMoreDesc = itemView.findViewById(com.renvovan.rainbowchat.R.id.search_result_item_moreInfoView);
    }

    /**
     * onBindViewHolder(...)时的UI数据展示处理。
     *
     * @param keyword 搜索关键字
     * @param data 当前条目数据
     * @param showCategory 当前条目是否需要显示分组标题栏
     */
    public abstract void onBind(String keyword, R data, boolean showCategory);
}
