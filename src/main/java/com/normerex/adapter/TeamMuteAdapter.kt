/*
 * Binds each group member row for a mute-management list: the avatar, the nickname, and either an
 * owner badge or one of two mute/release labels picked by is_muted. Tapping a row that is not the
 * owner's posts setEstoppel or delEstoppel, depending on is_muted. The request carries the current
 * user's uid, the member's uid and the group id. On success it shows a toast, calls item.mute()
 * and rebinds only that row, so convert redraws the labels from the item's state.
 */
package com.normerex.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.normerex.BaseViewModel
import com.normerex.ToastMessage
import com.normerex.network.HttpClient
import com.normerex.network.bean.GroupEntity
import com.normerex.network.bean.GroupMemberEntity
import com.normerex.network.request.TeamMangerRequest
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper

class TeamMuteAdapter(val group: GroupEntity) :
    BaseAdapter<GroupMemberEntity>(R.layout.team_member_list_item) {

    override fun convert(holder: BaseViewHolder, item: GroupMemberEntity) {
        val ivImage = holder.getView<ImageView>(R.id.cavUserIcon)
        // If the avatar fails to load, the row shows the round default avatar instead.
        Glide.with(context).load(AvatarHelper.getUserAvatar(item.user_uid))
            .error(R.drawable.default_avatar_yuan_50_3x)
            .into(ivImage)

        holder.setText(R.id.tvUserName, item.nickname)
        holder.setText(R.id.tvCheck, context.getString(R.string.mute))
        holder.setText(R.id.tvUnCheck, context.getString(R.string.release))

        // The owner row never shows mute controls, and the click handler repeats this check so
        // taps on it do nothing.
        val isOwner = item.user_uid == group.g_owner_user_uid
        if (isOwner) {
            holder.setVisible(R.id.tvIdentify, true)
            holder.setVisible(R.id.tvCheck, false)
            holder.setVisible(R.id.tvUnCheck, false)
        } else {
            holder.setVisible(R.id.tvIdentify, false)
            // An is_muted of 0 shows only tvCheck and 1 shows only tvUnCheck; any other value
            // hides both.
            holder.setVisible(R.id.tvCheck, item.is_muted == 0)
            holder.setVisible(R.id.tvUnCheck, item.is_muted == 1)
        }
    }

    init {
        setOnItemClickListener { _, view, position ->
            val item = getItem(position)
            if (item.user_uid == group.g_owner_user_uid) return@setOnItemClickListener

            // Any is_muted other than 0 takes the delEstoppel branch below.
            if (item.is_muted == 0) {
                BaseViewModel.doPost(
                    HttpClient.getApi().setEstoppel(
                        TeamMangerRequest(MyApplication.user.user_uid.toString(), item.user_uid, group.g_id)
                    )
                ) {
                    ToastMessage.show(context.getString(R.string.setting_success))
                    item.mute()
                    // Rebinding just this position makes convert re-read is_muted without
                    // refreshing the whole list.
                    notifyItemChanged(position)
                }
            } else {
                BaseViewModel.doPost(
                    HttpClient.getApi().delEstoppel(
                        TeamMangerRequest(MyApplication.user.user_uid.toString(), item.user_uid, group.g_id)
                    )
                ) {
                    ToastMessage.show(context.getString(R.string.setting_success))
                    item.mute()
                    notifyItemChanged(position)
                }
            }
        }
    }
}
