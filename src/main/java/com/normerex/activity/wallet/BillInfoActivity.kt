/*
 * Shows one bill entry in detail. The item arrives as an intent extra written by startActivity and
 * is unpacked lazily into the icon, content, amount, message, timestamp, remarks and flow id.
 */
package com.normerex.activity.wallet

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.normerex.activity.BaseActivity
import com.normerex.network.response.BillResponse
import com.renvovan.rainbowchat.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class BillInfoActivity :BaseActivity(){
    override fun getActivityName(): String = getString(R.string.BillInfoActivity)

    /**
     * Read on first use under the same "data" key that startActivity writes. Starting this screen
     * without that extra makes the cast fail.
     */
    val data by lazy { intent.getSerializableExtra("data") as BillResponse.BillResponseItem }

    companion object{
        fun startActivity(context: Context,item: BillResponse.BillResponseItem){
            val intent = Intent(context,BillInfoActivity::class.java)
            intent.putExtra("data",item)
            context.startActivity(intent)
        }
    }

    override fun initView() {
        setContentView(R.layout.activity_bill_info)

        findViewById<ImageView>(R.id.ivMain).setImageResource(data.icon)

        findViewById<TextView>(R.id.tvContent).text = data.content
        findViewById<TextView>(R.id.tvMoney).text = data.transfer_amount
        findViewById<TextView>(R.id.tvStatus).text = data.message

        findViewById<TextView>(R.id.tvTime).also {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = (data.transfer_time ?: 0) * 1000
            // Seconds are scaled to milliseconds and printed as full date and time with
            // zero-padded fields, in the device's time zone; a null time prints the epoch.
            it.text = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(calendar.time)
        }
        findViewById<TextView>(R.id.tvPayType).text = data.remarks
        findViewById<TextView>(R.id.tvPayId).text = data.flow_id.toString()

    }
}
