/*
 * Carries the child views and click listeners of one chat message row as public fields, with no
 * behaviour of its own, so the code that binds a row can keep them with a reused row view; fields
 * for views a given row does not use are left null.
 */
package com.renvovan.rainbowchat.logic.chat_root;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 即时通讯聊天会话列表 item内容中各部分的UI组件包装view（减少 findViewById 带来的性能开销，从而让列表
 * 滚动起来更加顺畅和内存更优）。<br>
 * <b>说明：</b> 此类包含所有需要用到的UI组件引用，仅在需要用到某个组件时，其才会被绑定到列表
 * 的item view上，其他UI组件仍为null状态（即暂时不绑定）。
 *
 */
public class ChattingListViewHolder{
    public int msgType = 0;
    /** 这是发送失败的信息component */
    public ImageView mvChatSendFaild = null;
    /** 这是头像  */
    public ImageView mvUserHead = null;
    public TextView mvUserName = null;
    public TextView tvIdentify = null;
    /** 有些 item 中会用到：让用户单击它进入到【个人信息】界面 */
    public View.OnClickListener headIconOnClickListener = null;
    /** 这是时间component  */
    public TextView mvSendTime_v2020 = null;
    /** 这是内容component  */
    public View mvContent;
    public ViewGroup mvContentMainLayout;
    public View.OnClickListener contentOnClickListener = null;
    public View.OnClickListener sendFialedOnClickListener = null;

    /** 这是【文件发送/接收】时用到的component */
    public ImageView ev_chatcontent_fileicon_forFile;
    /** 这是【文件发送/接收】时用到的component */
    public TextView ev_chatcontent_filesize_forFile;
    /** 这是【联系人发送/接收】时用到的component */
    public ImageView ev_chatcontent_headicon_forContact;
    /** 这是【联系人发送/接收】时用到的component */
    public TextView ev_chatcontent_desc_forContact;

    /**
     * Preview images for short-video and location rows; like the other kind-specific fields they
     * stay null on rows of other kinds.
     */
    public ImageView ev_chatcontent_previewimg_forShorVideo;

    public ImageView ev_chatcontent_previewimg_forLocation;
    public TextView ev_chatcontent_desc_forLocation;

    public TextView evDialogueForGiftView;
    public ImageView evGiftRotateEfectView;
    public TextView evPriceForSendView;

    public TextView tvRedPacket;

    /**
     * 【二级】 发送状态层的布局
     */
    public View evSendstatusSencondaryLayout = null;
    /**
     * 【二级】 发送状态层的提示文字。
     */
    public TextView evSendstatusSencondaryHintView = null;

    /**
     * The play-status icon and the progress bar start null and are set only on rows that show
     * them.
     */
    public ImageView evContent_playStatus = null;

    public ProgressBar evProgressBar = null;

}
