/*
 * Builds and shows a send-contact confirmation dialog entirely inside the constructor, filling it
 * with the target's name and id and the card's nickname. Subclasses supply avatar loading and the
 * reactions to the two buttons through four abstract hooks. Because loadHeadIcon runs during
 * construction, it runs before a subclass's own field initialisers.
 */
package com.renvovan.rainbowchat.logic.chat_root;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.alert.AlertDialog;
import com.normerex.network.bean.GroupEntity;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;

/**
 * 用户选择结果确认界面。
 * 用于发送名片前的确认对话框。
 *
 */
public abstract class UserChooseResultConfirm {
    public UserChooseResultConfirm(Activity dialogContextActivity
            , String toName, String toId, ContactMeta contactMeta) {

        // 创建自定义对话框视图
        View customView = dialogContextActivity.getLayoutInflater().inflate(R.layout.chatting_send_contact_confirm_form,
                (ViewGroup) dialogContextActivity.findViewById(R.id.chatting_send_contact_confirm_form_LL));
        // 自定义对话框的头像显示
        ImageView toHeadImgIcon = customView.findViewById(R.id.chatting_send_contact_confirm_form_toImageView);
        // 自定义对话框的标题文字显示
        TextView toNamelTv = customView.findViewById(R.id.chatting_send_contact_confirm_form_toNameView);
        // 自定义对话框的id信息显示
        TextView toIdView = customView.findViewById(R.id.chatting_send_contact_confirm_form_toIdView);
        // 自定义对话框：要发送的名片的昵称
        TextView contactNickNameView = customView.findViewById(R.id.chatting_send_contact_confirm_form_contactNickNameView);

        EditText toSayEdit = customView.findViewById(R.id.chatting_send_contact_confirm_form_toSayEdit);

        // 加载头像数据
        loadHeadIcon(toHeadImgIcon);

        toNamelTv.setText(toName);
        // A world-chat target shows a fixed text in place of its id.
        toIdView.setText(dialogContextActivity.getString(R.string.username)
                + (GroupEntity.isWorldChat(toId) ? "世界频道无ID" : toId));
        // 预览要发送的名片的昵称
        contactNickNameView.setText(contactMeta.getNickName());

        // OK passes the typed text, possibly empty, to doClickOK and then hands the same field to
        // afterClickOK.
        DialogInterface.OnClickListener onOkClickListener = ((dialog, which) -> {
            doClickOK(toSayEdit.getText().toString());
            afterClickOK(toSayEdit);
        });
        DialogInterface.OnClickListener onCancelClickListener = ((dialog, which) -> {
            doClickCancel(toSayEdit);
        });

        // setCanceledOnTouchOutside(false) is applied to the dialog that show returns, so a tap
        // outside it does not close it.
        new AlertDialog.Builder(dialogContextActivity)
                .setTitle(null)
                .setView(customView)
                .setPositiveButton("发送", onOkClickListener)
                .setNegativeButton(dialogContextActivity.getResources().getString(R.string.general_cancel), onCancelClickListener)
                .show()
                .setCanceledOnTouchOutside(false);
    }


    /**
     * Called once from the constructor, before the name and id are filled in and before the dialog
     * is shown.
     */
    protected abstract void loadHeadIcon(ImageView toHeadImgIcon);

    protected abstract void doClickOK(String sayHello);

    protected abstract void afterClickOK(EditText toSayEdit);

    /**
     * Receives the message field when the cancel button is clicked.
     */
    protected abstract void doClickCancel(EditText toSayEdit);
}
