/*
 * Shows the wallet transaction log as a paged list, filtered by a tab (all, received or sent) and
 * an optional month. Every reload resets page to 1 and calls getList: a tab change, a month pick
 * or an up-fetch. getList replaces the list on page 1 and appends on later pages, and load-more
 * asks for the next page until a short page ends it. Rows compare their time with the row above to
 * place month headers, and tapping a header opens the month picker.
 */
package com.normerex.activity.wallet

import android.widget.RadioGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.gzuliyujiang.wheelpicker.DatePicker
import com.normerex.activity.BaseActivity
import com.normerex.adapter.BaseAdapter
import com.normerex.network.HttpClient
import com.normerex.network.request.BillRequest
import com.normerex.network.response.BillResponse
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.module.UpFetchModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.renvovan.rainbowchat.R
import java.util.Calendar

class BillActivity :BaseActivity(){
    override fun getActivityName(): String = getString(R.string.BillActivity)

    /**
     * Filter sent with each request: one of BillRequest's All, Get or Send constants, set by the
     * radio group.
     */
    var tab: Int = BillRequest.All
    /**
     * Page last requested; load-more pre-increments it, so right after page 1 the next request
     * asks for page 2.
     */
    var page: Int = 1
    /** The picked year-month ("2024-5"), sent with every request; null until a month is picked. */
    var month: String? = null

    private val billAdapter = object :BaseAdapter<BillResponse.BillResponseItem>(R.layout.item_bill), LoadMoreModule, UpFetchModule {
        init {
            addChildClickViewIds(R.id.clMain, R.id.tvGroup)
            // Both the row body and its month header are clickable. The header opens the date
            // picker; any other click opens the detail screen for that row's item.
            setOnItemChildClickListener { _, view, position -> if (view.id == R.id.tvGroup) showTimeDialog() else BillInfoActivity.startActivity(this@BillActivity, getItem(position)) }
        }

        // Reused for every bind instead of one per row; convert overwrites both before reading
        // them.
        val calendar = Calendar.getInstance()
        val lastCalendar = Calendar.getInstance()

        override fun convert(holder: BaseViewHolder, item: BillResponse.BillResponseItem) {
            holder.setImageResource(com.qingliao20240715.app.R.id.ivHead,item.icon)

            // transfer_time is in seconds, so 1700000000 becomes 1700000000000 ms; a null time
            // falls back to the epoch.
            calendar.timeInMillis = (item.transfer_time ?:0) *1000

            // Holds the previous row's time, used to tell whether this row starts a new month.
            // Position 0 has no previous row and gets 0.
            lastCalendar.timeInMillis = if(holder.layoutPosition >0){
                (getItem(holder.layoutPosition-1).transfer_time ?:0)*1000
            }else{
                0
            }

            holder.setText(R.id.tvGroup, getString(R.string.time,calendar.get(Calendar.YEAR).toString(),(calendar.get(Calendar.MONTH)+1).toString()))
            // Only the first row of each month shows the month header.
            holder.setGone(R.id.tvGroup, holder.layoutPosition > 0 && calendar.get(Calendar.YEAR) == lastCalendar.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == lastCalendar.get(Calendar.MONTH))

            holder.setText(com.qingliao20240715.app.R.id.tvContent,item.content)
            holder.setText(com.qingliao20240715.app.R.id.tvMoney,item.transfer_amount)
            holder.setText(com.qingliao20240715.app.R.id.tvMessage,item.message)
            holder.setText(com.qingliao20240715.app.R.id.tvTime,"${calendar.get(Calendar.MONTH)+1}-${calendar.get(Calendar.DATE)} ${calendar.get(Calendar.HOUR_OF_DAY)}:${calendar.get(Calendar.MINUTE)}")
        }
    }.apply {
        loadMoreModule.setOnLoadMoreListener {
            getList(++page)
        }
        upFetchModule.setOnUpFetchListener {
            page = 1
            getList(1)
        }
    }

    override fun initView() {
        setContentView(R.layout.activity_bill)

        findViewById<RecyclerView>(R.id.rvMain).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rvMain).adapter = billAdapter

        findViewById<RadioGroup>(R.id.rgTab).setOnCheckedChangeListener { _, checkedId ->
            when(checkedId){
                R.id.rbAll -> {
                    tab=BillRequest.All
                }
                R.id.rbReceive -> {
                    tab = BillRequest.Get
                }
                R.id.rbSend -> {
                    tab = BillRequest.Send
                }
            }
            page = 1
            getList(1)
        }

        getList(page)
    }

    private fun showTimeDialog(){

        val datePicker = DatePicker(getActivity())
        datePicker.setTitle(getString(R.string.DatePicker))
        datePicker.wheelLayout.setDateMode(1)
        datePicker.setOnDatePickedListener { year, month, _ ->
            this.month = "$year-$month"
            page = 1
            getList(1)
        }
        datePicker.show()

    }

    private fun getList(page: Int){
        doPost(HttpClient.api.getAmountLogList(BillRequest(tab,page,month))){
            // Page 1 replaces the whole list; later pages append and clear the load-more loading
            // state.
            if(page == 1) {
                billAdapter.setList(it)
            }else{
                billAdapter.addData(it)
                billAdapter.loadMoreModule.loadMoreComplete()
            }

            // A page of fewer than 10 rows is taken as the last one, so load-more is ended. This
            // also applies to page 1.
            if(it.size < 10) billAdapter.loadMoreModule.loadMoreEnd(true)
        }
    }
}
