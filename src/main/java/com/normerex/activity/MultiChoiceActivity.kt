/*
 * Shows a checkable list of either the user's friends or their groups, picked by the TYPE extra,
 * and returns the ids of the checked rows to the caller. Both sources are mapped into
 * GroupMemberEntity so one adapter can bind either kind of row. Each row's checkbox writes
 * straight into its item's isSelected, and both the select-all button and the confirm button read
 * and change those same items. The result intent carries the chosen ids under LIST_DATA and echoes
 * TYPE back.
 */
package com.normerex.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.normerex.ToastMessage
import com.normerex.adapter.BaseAdapter
import com.normerex.network.bean.GroupEntity
import com.normerex.network.bean.GroupMemberEntity
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper
import com.renvovan.rainbowchat.logic.sns_group.GroupsFragment
import kotlinx.android.synthetic.main.activity_multi.*

class MultiChoiceActivity : BaseActivity() {
    companion object {
        const val TYPE = "type"
        const val TITLE = "title"
        const val LIST_DATA = "data"

        /**
         * The result comes back through setResult, so the caller only receives the chosen ids if
         * it starts this intent for a result.
         */
        fun getIntent(context: Context, type: Int, title: String): Intent {
            return Intent(context, MultiChoiceActivity::class.java).apply {
                putExtra(TYPE, type)
                putExtra(TITLE, title)
            }
        }
    }

    // 0: friends, otherwise groups
    val chatType by lazy { intent.getIntExtra(TYPE, 0) }

    override fun getActivityName(): String? {
        return intent.getStringExtra(TITLE)
    }

    override fun initView() {
        setContentView(R.layout.activity_multi)
        titleRight.text = getString(R.string.SelectAll)
        titleRight.background = ContextCompat.getDrawable(context, R.drawable.common_btn_red_2018)
        titleRight.setTextColor(Color.WHITE)

        titleRight.setOnClickListener {
            val old = titleRight.text
            // The select-all button keeps its toggle state in its own label: showing SelectAll, a
            // tap marks every item and relabels it Cancel, and the next tap clears every item and
            // restores SelectAll.
            val isSelect = old == getString(R.string.SelectAll)
            adapter.data.forEach {
                it.isSelected = isSelect
            }
            // The items were changed directly, so rows must be re-bound to make convert reset each
            // checkbox from isSelected.
            adapter.notifyDataSetChanged()

            titleRight.text = getString(if (isSelect) R.string.Cancel else R.string.SelectAll)
        }

        btnOk.setOnClickListener {
            val user_uid = mutableListOf<String>()
            adapter.data.forEach {
                if (it.isSelected) {
                    user_uid.add(it.user_uid)
                }
            }
            // With nothing checked the activity stays open and sets no result.
            if (user_uid.isEmpty()) {
                ToastMessage.show(getString(R.string.noChoice))
            } else {
                val intent = Intent()
                // The uids are copied into an ArrayList because putStringArrayListExtra takes only
                // that type.
                intent.putStringArrayListExtra(LIST_DATA, arrayListOf<String?>().apply {
                    addAll(user_uid)
                })
                // Echoing chatType tells the caller whether the returned ids are friend uids or
                // group ids.
                intent.putExtra(TYPE, chatType)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
        val data = mutableListOf<GroupMemberEntity>()
        if (chatType == 0) {
            MyApplication.getInstance2().imClientManager.friendsListProvider.getRosterData(
                this, false
            ).dataList.forEach {
                data.add(constructFromRosterElement(it))
            }
        } else {
            MyApplication.getInstance2().imClientManager.groupsProvider.getGroupsListData(
                this, false
            ).dataList.forEach {
                data.add(constructFromGroup(it))
            }
        }

        adapter.setList(data)
        // With no rows the confirm button is hidden, since it could only ever show the no-choice
        // toast.
        if (data.isEmpty()) {
            btnOk.visibility = View.GONE
        }
        rvMain.adapter = adapter
        rvMain.layoutManager = LinearLayoutManager(context)
    }

    private fun constructFromRosterElement(ree: RosterElementEntity): GroupMemberEntity {
        val ge = GroupMemberEntity()
        ge.user_uid = ree.user_uid
        ge.nickname = ree.nickname
        ge.isSelected = false
        ge.usermail = ree.user_mail
        ge.userAvatarFileName = AvatarHelper.getUserAvatarDownloadURL2022(ree.user_uid)
        return ge
    }

    private fun constructFromGroup(group: GroupEntity): GroupMemberEntity {
        val ge = GroupMemberEntity()
        // The group id goes into user_uid so the confirm button's shared loop returns group ids
        // when chatType is not 0; usermail also gets the group id.
        ge.user_uid = group.g_id
        ge.nickname = group.g_name
        ge.isSelected = false
        ge.usermail = group.g_id
        ge.userAvatarFileName = GroupsFragment.getGroupAvatarDownloadURL(group.g_id)
        return ge
    }

    // The adapter is built when the activity object is constructed, so it already exists when
    // initView and the click listeners use it.
    val adapter: BaseAdapter<GroupMemberEntity> =
        object : BaseAdapter<GroupMemberEntity>(R.layout.item_multi) {
            override fun convert(holder: BaseViewHolder, item: GroupMemberEntity) {

                // A missing or failed avatar URL falls back to default_avatar.
                Glide.with(context)
                    .load(item.userAvatarFileName)
                    .circleCrop()
                    .error(R.drawable.default_avatar)
                    .into(holder.getView<ImageView>(R.id.groupchat_groupmember_list_item_imageView))

                holder.setText(R.id.groupchat_groupmember_list_item_nameView, item.nickname)
                holder.setText(
                    R.id.groupchat_groupmember_list_item_idView,
                    getString(R.string.sns_friend_list_form_item_uid) + ":" + item.user_mail
                )
                //初始化选中状态
                // A reused row still holds the listener of the item it showed before; it goes
                // first, so setting the state here does not change that other item.
                holder.getView<CheckBox>(R.id.groupchat_groupmember_list_item_selectCb)
                    .setOnCheckedChangeListener(null)
                holder.getView<CheckBox>(R.id.groupchat_groupmember_list_item_selectCb).isChecked =
                    item.isSelected

                // Writing isChecked into the bound item keeps the choice with the data, so it
                // survives row reuse while scrolling.
                holder.getView<CheckBox>(R.id.groupchat_groupmember_list_item_selectCb)
                    .setOnCheckedChangeListener { _, isChecked ->
                        item.isSelected = isChecked
                    }
                // Tapping anywhere in the row toggles the checkbox, which fires the listener above
                // and updates the item the same way as a direct tap.
                holder.getView<ViewGroup>(R.id.groupchat_groupmember_list_item_contentLL)
                    .setOnClickListener {
                        holder.getView<CheckBox>(R.id.groupchat_groupmember_list_item_selectCb)
                            .toggle()
                    }
            }

        }
}
