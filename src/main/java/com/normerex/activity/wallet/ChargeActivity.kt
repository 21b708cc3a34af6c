/*
 * Starts an app recharge: the entered amount is parsed as a Double and sent through
 * addRechargeByApp. The text that comes back is shown in a dialog, and its callback closes the
 * screen.
 */
package com.normerex.activity.wallet

import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import com.normerex.activity.BaseActivity
import com.normerex.network.HttpClient
import com.normerex.network.request.RechargeRequest
import com.normerex.view.NormalDialog
import com.renvovan.rainbowchat.R

class ChargeActivity : BaseActivity(){
    override fun getActivityName(): String = getString(R.string.charge)

    override fun initView() {
        setContentView(R.layout.activity_charge)

        findViewById<AppCompatButton>(R.id.btnEnter).setOnClickListener {
            // ignore the click when the amount is not a number
            val money = findViewById<EditText>(R.id.etMoney).text.toString().toDoubleOrNull()
                ?: return@setOnClickListener
            // Text such as "12.5" is sent as the number 12.5.
            doPost(HttpClient.api.addRechargeByApp(
                RechargeRequest(
                    money
                )
            )){
                // it, the request's result, becomes the dialog message; the trailing lambda is
                // what finishes the activity.
                NormalDialog(
                    context,
                    getString(R.string.general_tip),
                    it,
                    null,
                    getString(R.string.general_ok)
                ) {
                    finish()
                }.show()
            }
        }
    }

}
