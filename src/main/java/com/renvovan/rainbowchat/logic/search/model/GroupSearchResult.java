/*
 * Value object pairing a matched group with how it matched (its name, its members, or both), as
 * coded by the MACHED_TYPE_* constants that GroupViewHolder turns into a description line.
 */
package com.renvovan.rainbowchat.logic.search.model;

import com.normerex.network.bean.GroupEntity;

/**
 * "搜索"结果列表中，群名称或群成员搜索结果的数据封装对象。
 */
public class GroupSearchResult {

    /** 表示在群成员中搜索到的结果类型. */
    public final static int MACHED_TYPE_MNAME = 1;
    /** 表示在本群群名称中搜索到的结果类型. */
    public final static int MACHED_TYPE_GNAME = 0;
    /** 表示群名称和群成员都命中的结果类型. */
    public final static int MACHED_TYPE_ALL = 2;

    /** 命中的群信息对象 */
    private GroupEntity groupInfo;
    /** 命中的类型，取值参考本类中常量：MACHED_TYPE_* */
    private int machedType;

    /**
     * The type code is stored as given; a value outside the three constants makes GroupViewHolder
     * show no description.
     */
    public GroupSearchResult(GroupEntity info, int aMachedType) {
        this.groupInfo = info;
        this.machedType = aMachedType;
    }

    public GroupEntity getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupEntity groupInfo) {
        this.groupInfo = groupInfo;
    }

    public int getMachedType() {
        return machedType;
    }

    public void setMachedType(int machedType) {
        this.machedType = machedType;
    }
}
