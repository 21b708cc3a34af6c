package com.normerex.network.bean;

import java.io.Serializable;

/**
 * One member of a group as the server lists it. Field names are the JSON keys; selected and
 * editable are the screens' own state.
 */
public class GroupMemberEntity implements Serializable {
    private String g_id;
    private String user_uid;
    private String nickname;
    private String nickname_ingroup;
    private String user_mail;
    private String userAvatarFileName;
    /** 1 when this member manages the group. */
    private int is_manager;
    /** 1 when this member is muted in the group. */
    private int is_muted;
    private boolean selected;
    private boolean editable = true;

    public GroupMemberEntity() {
    }

    public GroupMemberEntity(String g_id, String nickname, String user_uid) {
        this.g_id = g_id;
        this.nickname = nickname;
        this.user_uid = user_uid;
    }

    public String getG_id() {
        return g_id;
    }

    public void setG_id(String g_id) {
        this.g_id = g_id;
    }

    public String getUser_uid() {
        return user_uid;
    }

    public void setUser_uid(String user_uid) {
        this.user_uid = user_uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname_ingroup() {
        return nickname_ingroup;
    }

    public String getUser_mail() {
        return user_mail;
    }

    public String getUsermail() {
        return user_mail;
    }

    public void setUsermail(String user_mail) {
        this.user_mail = user_mail;
    }

    public String getUserAvatarFileName() {
        return userAvatarFileName;
    }

    public void setUserAvatarFileName(String userAvatarFileName) {
        this.userAvatarFileName = userAvatarFileName;
    }

    public int getIs_manager() {
        return is_manager;
    }

    public int getIs_muted() {
        return is_muted;
    }

    /** Flips the manager flag. */
    public void manager() {
        is_manager = is_manager == 0 ? 1 : 0;
    }

    /** Flips the muted flag. */
    public void mute() {
        is_muted = is_muted == 0 ? 1 : 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** False for a row whose selection the user may not change. */
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
