/*
 * Adds an Alipay account: when the enter button is pressed, the screen reads the account and name
 * fields and sends them through the addAliPay call. The result block then shows a success toast
 * and closes the screen.
 */
package com.normerex.activity.wallet

import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import com.normerex.ToastMessage
import com.normerex.activity.BaseActivity
import com.normerex.network.HttpClient
import com.normerex.network.request.AddAccountRequest
import com.renvovan.rainbowchat.R

class AddAlipayActivity :BaseActivity() {
    override fun getActivityName(): String = getString(R.string.AddAlipayActivity)

    override fun initView() {
        setContentView(R.layout.activity_add_alipay)

        findViewById<AppCompatButton>(R.id.btnEnter).setOnClickListener {
            // Both fields are read at the moment of the click, so whatever text is there then is
            // sent. The request takes the account first, then the name.
            doPost(HttpClient.api.addAliPay(
                AddAccountRequest(
                    findViewById<EditText>(R.id.etAlipayAccount).text.toString(),
                    findViewById<EditText>(R.id.etAlipayName).text.toString()
                )
            )){
                ToastMessage.show(getString(R.string.add_success))
                finish()
            }
        }
    }
}
