package com.normerex.network.bean;

import java.io.Serializable;

/**
 * A group as the server describes it. Field names are the JSON keys.
 */
public class GroupEntity implements Serializable {
    private static final String WORLD_CHAT_GID = "-1";

    private String g_id;
    private String g_name;
    private String g_owner_user_uid;
    private String g_owner_name;
    /** The member count as text. */
    private String g_member_count;
    private String g_notice;
    private String g_notice_updateuid;
    private String g_notice_updatenick;
    /** "yyyy-MM-dd HH:mm" */
    private String g_notice_updatetime;
    private String nickname_ingroup;
    private String create_time;
    /** 1 when the local user manages this group. */
    private int is_manager;
    /** 1 when the local user is muted in this group. */
    private int is_muted;
    private Menus g_menus;
    /** Local only: changes whenever the group avatar is replaced, so cached images are refreshed. */
    private long groupImageUpdateTimestamp;

    /** True for the world channel, the one group every user is in. */
    public static boolean isWorldChat(String gid) {
        return WORLD_CHAT_GID.equals(gid);
    }

    public String getG_id() {
        return g_id;
    }

    public String getG_name() {
        return g_name;
    }

    public void setG_name(String g_name) {
        this.g_name = g_name;
    }

    public String getG_owner_user_uid() {
        return g_owner_user_uid;
    }

    public void setG_owner_user_uid(String g_owner_user_uid) {
        this.g_owner_user_uid = g_owner_user_uid;
    }

    public String getG_owner_name() {
        return g_owner_name;
    }

    public void setG_owner_name(String g_owner_name) {
        this.g_owner_name = g_owner_name;
    }

    public String getG_member_count() {
        return g_member_count;
    }

    public void setG_member_count(String g_member_count) {
        this.g_member_count = g_member_count;
    }

    public String getG_notice() {
        return g_notice;
    }

    public void setG_notice(String g_notice) {
        this.g_notice = g_notice;
    }

    public String getG_notice_updateuid() {
        return g_notice_updateuid;
    }

    public void setG_notice_updateuid(String g_notice_updateuid) {
        this.g_notice_updateuid = g_notice_updateuid;
    }

    public String getG_notice_updatenick() {
        return g_notice_updatenick;
    }

    public void setG_notice_updatenick(String g_notice_updatenick) {
        this.g_notice_updatenick = g_notice_updatenick;
    }

    public String getG_notice_updatetime() {
        return g_notice_updatetime;
    }

    public void setG_notice_updatetime(String g_notice_updatetime) {
        this.g_notice_updatetime = g_notice_updatetime;
    }

    public String getNickname_ingroup() {
        return nickname_ingroup;
    }

    public void setNickname_ingroup(String nickname_ingroup) {
        this.nickname_ingroup = nickname_ingroup;
    }

    public String getCreate_time() {
        return create_time;
    }

    public int getIs_manager() {
        return is_manager;
    }

    public int getIs_muted() {
        return is_muted;
    }

    public Menus getG_menus() {
        return g_menus;
    }

    public long getGroupImageUpdateTimestamp() {
        return groupImageUpdateTimestamp;
    }

    public void setGroupImageUpdateTimestamp(long groupImageUpdateTimestamp) {
        this.groupImageUpdateTimestamp = groupImageUpdateTimestamp;
    }

    /**
     * The group's switches, each 1 for on and 0 for off.
     */
    public static class Menus implements Serializable {
        /** The whole group is muted. */
        private int is_silence;
        /** Members may not open each other's profile or add each other as friends. */
        private int no_add_friend;
        /** Members may not leave the group. */
        private int no_exit;
        /** The member list is hidden from everyone. */
        private int is_hide_all;
        /** The member list is hidden from members who do not manage the group. */
        private int is_hide_normal;
        private int is_show_nickname;

        public int is_silence() {
            return is_silence;
        }

        public void set_silence(int is_silence) {
            this.is_silence = is_silence;
        }

        public int getNo_add_friend() {
            return no_add_friend;
        }

        public int getNo_exit() {
            return no_exit;
        }

        public int is_hide_all() {
            return is_hide_all;
        }

        public int is_hide_normal() {
            return is_hide_normal;
        }

        public int is_show_nickname() {
            return is_show_nickname;
        }
    }
}
