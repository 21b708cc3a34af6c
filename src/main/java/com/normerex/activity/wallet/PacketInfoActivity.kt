/*
 * Shows one red packet's details: the sender's avatar and name, the note, the count and total, and
 * a list of who received money, when and how much. initView styles the title bar and sets up the
 * list, then starts a PacketInfoQueryTask with the packet id from the "packet" extra, wrapped as
 * GetPacketRequest JSON. Its success callback fills the header and the list from the
 * PacketInfoResponse. Callers open the screen through the companion startActivity, which puts that
 * id string in the intent.
 */
package com.normerex.activity.wallet

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.ImageView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.normerex.LanUtil
import com.normerex.activity.BaseActivity
import com.normerex.adapter.BaseAdapter
import com.normerex.network.request.GetPacketRequest
import com.normerex.network.response.PacketInfoResponse
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper

import kotlinx.android.synthetic.main.activity_packet_info.*

class PacketInfoActivity : BaseActivity() {
    private val id: PacketInfoResponse by lazy { intent.getSerializableExtra("packet") as PacketInfoResponse }

    val adapter: BaseAdapter<PacketInfoResponse.Info> =
        object : BaseAdapter<PacketInfoResponse.Info>(R.layout.item_packet_info) {
            // Binds one recipient row: the avatar comes from src_uid, is cropped to a circle and
            // falls back to the default avatar on error, and the name, claim time and money are
            // shown as plain text.
            override fun convert(holder: BaseViewHolder, item: PacketInfoResponse.Info) {
                Glide.with(holder.itemView)
                    .load(AvatarHelper.getUserAvatar(item.src_uid))
                    .error(R.mipmap.default_avatar)
                    .circleCrop()
                    .into(holder.getView<ImageView>(com.qingliao20240715.app.R.id.ivHead))
                holder.setText(com.qingliao20240715.app.R.id.tvName, item.src_nickname)
                holder.setText(com.qingliao20240715.app.R.id.tvTime, item.get_time)
                holder.setText(com.qingliao20240715.app.R.id.tvMoney, item.money)
            }

        }

    companion object {
        /**
         * The packet id goes under the key "packet", which initView reads back with getStringExtra
         * when it builds the request.
         */
        fun startActivity(context: Context, packetId: String) {
            val intent = Intent(context, PacketInfoActivity::class.java)
            intent.putExtra("packet", packetId)
            context.startActivity(intent)
        }
    }

    override fun getActivityName(): String = getString(R.string.packet)
    override fun initView() {
        // The layout must be inflated before any synthetic view reference below is touched.
        setContentView(R.layout.activity_packet_info)
        // The back icon and title turn white and the title bar goes transparent so the header
        // shows through.
        title_back.imageTintList = ColorStateList.valueOf(Color.WHITE)
        titleText.setTextColor(Color.WHITE)
        titleGroup.setBackgroundColor(Color.TRANSPARENT)
        LanUtil.changeStatusBarColor(window, Color.parseColor("#F25542"))
        rvMain.layoutManager = LinearLayoutManager(context)
        rvMain.adapter = adapter
        rvMain.addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(AppCompatResources.getDrawable(context, R.drawable.drawable_divider)!!)
            })
        tvWallet.setOnClickListener {
            startActivity(Intent(context, MyWalletActivity::class.java))
        }
        // The dash-separated string is split by the task into three numeric ids for routing, and
        // execute passes the JSON body as params[0].
        PacketInfoQueryTask(this, "1019-29-39", {
            //data
            Glide.with(context)
                .load(AvatarHelper.getUserAvatar(it.src_uid))
                .error(R.mipmap.default_avatar)
                .circleCrop()
                .into(ivHead)
            tvName.text = it.nickname
            tvContent.text = it.notes
            tvCount.text = getString(R.string.packet_count, it.amount, it.money)
            // The team label is shown only when type is 1 and packet_type is 2, so type 1 with
            // packet_type 1 hides it.
            tvTeam.visibility = if(it.type==1&&it.packet_type==2) View.VISIBLE else View.GONE
            adapter.setList(it.getredpacketperson)
            // If the current user appears among the recipients, tvMoney is shown with their
            // amount; if several entries match, the last one's money stays; with no match it keeps
            // its layout state.
            if (it.getredpacketperson?.isNotEmpty() == true) {
                for (info in it.getredpacketperson) {
                    if (MyApplication.user.user_uid == info.src_uid) {
                        tvMoney.visibility=View.VISIBLE
                        tvMoney.text = info.money
                    }
                }
            }
        }, {
            //failed

        }).execute(Gson().toJson(GetPacketRequest(intent.getStringExtra("packet"))))
    }
}
