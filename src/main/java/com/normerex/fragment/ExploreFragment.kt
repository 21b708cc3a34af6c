/*
 * Shows a vertical list of explore entries fetched from getExploreList, each with a title and an
 * icon. Tapping an entry opens H5Activity with that entry's title and link. The page title, and
 * whether the scan button shows, come from MyApplication.serviceSetting. initView attaches the
 * adapter to the RecyclerView before sending the request, so the later setList fills a list that
 * is already displayed.
 */
package com.normerex.fragment

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.normerex.activity.H5Activity
import com.normerex.adapter.BaseAdapter
import com.normerex.network.HttpClient
import com.normerex.network.request.BaseRequest
import com.normerex.network.response.ExploreResponse
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R
import com.renvovan.rainbowchat.logic.qrcode.QRCodeScanActivity
import kotlinx.android.synthetic.main.fragment_explore.*

class ExploreFragment : BaseFragment(R.layout.fragment_explore) {

    val adapter: BaseAdapter<ExploreResponse.Bean> = object : BaseAdapter<ExploreResponse.Bean>(R.layout.item_explore) {

        override fun convert(holder: BaseViewHolder, item: ExploreResponse.Bean) {
            holder.setText(R.id.tvMain, item.title)

            val ivImage = holder.getView<ImageView>(com.qingliao20240715.app.R.id.ivMain)
            // If the icon fails to load, icon_default is shown instead.
            Glide.with(context).load(item.icon).error(R.mipmap.icon_default).into(ivImage)
        }

        init {
            // A null title or link is passed on as an empty string.
            setOnItemClickListener { _, _, position ->
                H5Activity.newIntent(
                    context,
                    getItem(position).title ?: "",
                    getItem(position).link ?: ""
                )
            }
        }
    }

    override fun initView() {
        tvTitle.text = MyApplication.serviceSetting.find_page_title
        rvMain.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rvMain.adapter = adapter

        // The scan entry is visible only when qrcode_state is exactly 1; 0 or any other value
        // hides it.
        llScan.visibility =
            if (MyApplication.serviceSetting.qrcode_state != 1) View.GONE else View.VISIBLE
        llScan.setOnClickListener {
            QRCodeScanActivity.gotoQrCodeScan(activity)
        }

        // No loading dialog appears, and failures fall to doPost's default no-op callback, so
        // after an error the list stays as it was.
        doPost(
            HttpClient.getApi().getExploreList(BaseRequest()),
            showLoading = false
        ) {
            // setList replaces the adapter's whole data set with the response entries.
            adapter.setList(it)
        }
    }

}
