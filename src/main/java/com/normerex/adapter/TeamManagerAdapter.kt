/*
 * Lists group members so administrator status can be changed by tapping a row. A tap posts
 * setAdministrator when is_manager is 0 and delAdministrator otherwise. Each request carries the
 * current user's id, the member's id and the group id. On success the row shows a toast, calls
 * item.manager() and redraws only that position. convert marks the owner and shows a label chosen
 * from is_manager.
 */
package com.normerex.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.normerex.BaseViewModel
import com.normerex.ToastMessage
import com.normerex.network.HttpClient
import com.normerex.network.bean.GroupEntity
import com.normerex.network.bean.GroupMemberEntity
import com.normerex.network.request.TeamMangerRequest
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper

class TeamManagerAdapter(val group: GroupEntity) :
    BaseAdapter<GroupMemberEntity>(R.layout.team_member_list_item) {
    init {
        setOnItemClickListener { _, _, position ->
            val item = getItem(position)

            // Taps on the group owner's row do nothing, so the owner's status is never sent to
            // either endpoint.
            if (item.user_uid == group.g_owner_user_uid) return@setOnItemClickListener

            // Any is_manager value other than 0 takes the remove branch.
            if (item.is_manager == 0) {
                BaseViewModel.doPost(
                    HttpClient.api.setAdministrator(
                        TeamMangerRequest(
                            "${MyApplication.user.user_uid}", item.user_uid!!, group.g_id!!
                        )
                    )
                ) {
                    ToastMessage.show(context.getString(R.string.setting_success))
                    item.manager()
                    // Reruns convert for this row so its labels follow the updated item.
                    notifyItemChanged(position)
                }
            } else {
                BaseViewModel.doPost(
                    HttpClient.api.delAdministrator(
                        TeamMangerRequest(
                            "${MyApplication.user.user_uid}", item.user_uid!!, group.g_id!!
                        )
                    )
                ) {
                    ToastMessage.show(context.getString(R.string.setting_success))
                    item.manager()
                    notifyItemChanged(position)
                }
            }
        }
    }

    override fun convert(holder: BaseViewHolder, item: GroupMemberEntity) {
        // The avatar is looked up by user_uid, and the default round avatar is shown if loading
        // fails.
        Glide.with(context).load(AvatarHelper.getUserAvatar(item.user_uid))
            .error(R.drawable.default_avatar_yuan_50_3x).into(holder.getView<ImageView>(R.id.cavUserIcon))
        holder.setText(R.id.tvUserName, item.nickname)
        holder.setText(R.id.tvCheck, context.getString(R.string.set_manager))
        holder.setText(R.id.tvUnCheck, context.getString(R.string.manager))
        // The identity badge appears only on the owner's row.
        holder.setVisible(R.id.tvIdentify, item.user_uid == group.g_owner_user_uid)
        // The labels depend only on is_manager: 0 shows the set-manager label and 1 shows the
        // manager label; any other value shows neither.
        holder.setVisible(R.id.tvCheck, item.is_manager == 0)
        holder.setVisible(R.id.tvUnCheck, item.is_manager == 1)
    }
}
