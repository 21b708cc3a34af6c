/*
 * Holds one row of the search result list: a view type that chooses how the row is drawn, an
 * optional parent view type, a flag for showing the category header, and the row's payload.
 */
package com.renvovan.rainbowchat.logic.search.model;

/**
 * 搜索结果列表中的item条目数据封装对象。
 */
public class ResultListItemData {
    /**
     * 当前item的某种分类展示类型
     */
    private int viewType, parentViewType = 0;
    /**
     * 当前item是否需要显示数据分类标题
     */
    private boolean showCategory;
    /**
     * 当前item所需要显示的具体数据
     */
    private Object contentData;

    /**
     * contentData is kept as a plain Object, so whoever reads it must cast it to the type they
     * expect.
     */
    public ResultListItemData(int viewType, boolean showCategory, Object contentData) {
        this.viewType = viewType;
        this.showCategory = showCategory;
        this.contentData = contentData;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getParentViewType() {
        return parentViewType;
    }

    public void setParentViewType(int parentViewType) {
        this.parentViewType = parentViewType;
    }

    public boolean isShowCategory() {
        return showCategory;
    }

    public void setShowCategory(boolean showCategory) {
        this.showCategory = showCategory;
    }

    public Object getContentData() {
        return contentData;
    }

    public void setContentData(Object contentData) {
        this.contentData = contentData;
    }
}
