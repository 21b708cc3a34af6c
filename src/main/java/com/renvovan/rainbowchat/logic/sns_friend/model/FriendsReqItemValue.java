/*
 * Holds one row of the friend-request list: the attached verification text, the request time, an
 * unread flag and the requesting user's roster record, with plain getters and setters and a helper
 * that renders the stored time for display.
 */
package com.renvovan.rainbowchat.logic.sns_friend.model;

import com.normerex.util.TimeToolKit;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;

/**
 * 好友请求列表中的列表项bean对象。
 */
public class FriendsReqItemValue
{
    /** 附加的验证消息 */
    private String content;
    /** 请求时间 */
    private long date;

    /** 未读标识 */
    private boolean unread;

    /** 列表中，请求添加的用户信息 */
    private RosterElementEntity userInfo;

    public FriendsReqItemValue(String content, long date, boolean unread, RosterElementEntity userInfo)
    {
        this.content = content;
        this.date = date;
        this.unread = unread;
        this.userInfo = userInfo;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public RosterElementEntity getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(RosterElementEntity userInfo) {
        this.userInfo = userInfo;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * 获得简短的日期时间格式：用户界面友好式的。
     */
    public String getDateHuman()
    {
        // Converts the stored long into a date object before formatting it in the toolkit's short
        // automatic style; both false flags are the same for every item.
        return TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(date), false, false);
    }
}
