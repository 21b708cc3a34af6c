/*
 * Lists the user's collected messages: type 0 rows show text, and type 1 rows load the image
 * through SendImageHelper. A long press opens a confirmation dialog, and confirming posts a delete
 * for that item's collect_id. On success the list does not remove the row itself; it asks the IM
 * client's collect data provider to refresh.
 */
package com.normerex.adapter

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.normerex.BaseViewModel
import com.normerex.network.HttpClient
import com.normerex.network.bean.ADBean
import com.normerex.network.request.CollectRemoveRequest
import com.normerex.network.response.CollectResponse
import com.normerex.view.NormalDialog
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageHelper

class CollectAdapter(list: MutableList<CollectResponse.Item>) :
    BaseAdapter<CollectResponse.Item>(R.layout.item_collect, list) {
    init {
        setOnItemLongClickListener { _, _, position ->
            NormalDialog(context, ADBean(context.getString(R.string.general_tip),
                context.getString(R.string.common_mall_shop_shop_car_sure_delete)), {
                // getItem(position) runs when the confirm button is pressed, using the position
                // captured at the long press.
                BaseViewModel.doPost(
                    HttpClient.api.delMyCollect(
                        CollectRemoveRequest(
                            MyApplication.user.user_uid!!,
                            getItem(position).collect_id
                        )
                    )
                ) {
                    MyApplication.getInstance2().getIMClientManager().collectDataProvider.refreshData()
                }
            }).show()
            // Reports the long press as not consumed.
            false
        }
    }

    override fun convert(holder: BaseViewHolder, item: CollectResponse.Item) {
        // Only text items hide the image view. The type 1 branch blanks the text so a reused row
        // shows no old content.
        holder.setGone(R.id.ivMain, item.msg_type == 0)

        when (item.msg_type) {
            0 -> {
                holder.setText(R.id.tvMain, item.msg_content)
            }

            1 -> {
                holder.setText(R.id.tvMain, "")
                SendImageHelper.loadImage(context, item.msg_content, holder.getView(R.id.ivMain))
            }
        }
    }
}
