/*
 * Shows the wallet balance and opens the bill, withdraw and charge screens. initView first prints
 * the balance held in MyApplication.user, and each onStart fetches fresh user info, replaces that
 * shared user object and rewrites the balance text.
 */
package com.normerex.activity.wallet

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.normerex.activity.BaseActivity
import com.normerex.network.HttpClient
import com.normerex.network.request.BaseRequest
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R

class MyWalletActivity : BaseActivity() {
    override fun getActivityName(): String {
        return getString(R.string.MyWalletActivity)
    }

    override fun initView() {
        if (MyApplication.user.is_pay == 0) {
            PayPasswordActivity.newIntent(context, 2)
        }
        setContentView(R.layout.activity_my_wallet)
        findViewById<Button>(R.id.titleRight).setTextColor(0xFF777777.toInt())
        findViewById<Button>(R.id.titleRight).text = getString(R.string.bill)
        findViewById<Button>(R.id.titleRight).setOnClickListener {
            startActivity(Intent(context,BillActivity::class.java))
        }
        findViewById<Button>(R.id.btnWithdraw).setOnClickListener{
            startActivity(Intent(context,WithdrawActivity::class.java))
        }
        findViewById<Button>(R.id.btnCharge).setOnClickListener {
            startActivity(Intent(context,ChargeActivity::class.java))
        }
        // The balance is appended after a yen sign, e.g. a balance of 12.5 shows as "¥12.5".
        findViewById<TextView>(R.id.tvMoney).text = "¥"+ MyApplication.user.balance

    }

    override fun onStart() {
        super.onStart()
        doPost(HttpClient.api.getUserInfo(BaseRequest())){
            // Replacing the global user also changes what other screens read from
            // MyApplication.user, such as the uid used in stored keys.
            MyApplication.user = it
            findViewById<TextView>(R.id.tvMoney).text = "¥"+ it.balance
        }
    }
}
