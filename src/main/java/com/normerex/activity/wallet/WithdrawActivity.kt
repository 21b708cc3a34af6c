/*
 * Takes a withdrawal amount and submits it with an account the user picks on
 * ChoiceWithdrawActivity. That choice is read back from local storage in onStart, under the user
 * id followed by ChoiceWithdrawActivity.WithDrawAccount, and kept in type and account. The submit
 * button checks for an amount and a chosen account before posting. A dialog then shows the
 * server's message, and its OK button closes the screen.
 */
package com.normerex.activity.wallet

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.google.gson.Gson
import com.normerex.LanUtil
import com.normerex.ToastMessage
import com.normerex.activity.BaseActivity
import com.normerex.network.HttpClient
import com.normerex.network.request.WithdrawRequest
import com.normerex.network.response.GetAccountResponse
import com.normerex.view.NormalDialog
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R

/**
 * 提现
 */
class WithdrawActivity : BaseActivity() {
    override val activityName: String
        get() = getString(R.string.WithdrawActivity)

    /**
     * Account kind sent with the request: 0 means none is chosen and blocks submit, 1 means an
     * Alipay account, 2 means a card.
     */
    var type = 0
    /**
     * Id of the stored account item; it is left as it was when nothing is stored, but type 0 still
     * blocks submit.
     */
    var account = 0

    override fun initView() {
        setContentView(R.layout.activity_withdraw)

        findViewById<LinearLayout>(R.id.llChoice).setOnClickListener {
            startActivity(Intent(context, ChoiceWithdrawActivity::class.java))
        }

        findViewById<TextView>(R.id.tvAllWithdraw).setOnClickListener {
            // Fills in the whole balance and then clicks submit, so the same checks and request
            // run.
            findViewById<EditText>(R.id.etMoney).setText(MyApplication.user.balance)
            findViewById<AppCompatButton>(R.id.btnEnter).performClick()
        }

        findViewById<TextView>(R.id.tvMessage).text = MyApplication.serviceSetting.withdrawMessage

        findViewById<LinearLayout>(R.id.llMessage).visibility =
            if (MyApplication.serviceSetting.withdrawMessage.isNullOrEmpty()) View.GONE else View.VISIBLE

        findViewById<AppCompatButton>(R.id.btnEnter).setOnClickListener {
            if (findViewById<EditText>(R.id.etMoney).text.isNullOrEmpty()) {
                ToastMessage.show(getString(R.string.etMoney))
                return@setOnClickListener
            }

            // Catches the case where onStart found no stored account.
            if (type == 0) {
                ToastMessage.show(getString(R.string.WithdrawActivityError))
                return@setOnClickListener
            }

            doPost(
                HttpClient.api.withdrawalSubmitByApp(
                    WithdrawRequest(
                        findViewById<EditText>(R.id.etMoney).text.toString(), account, type
                    )
                )
            ) { message ->
                NormalDialog(context, getString(R.string.general_tip), message, null, getString(R.string.general_ok)) {
                    finish()
                }.show()
            }
        }

        findViewById<TextView>(R.id.tvBalance).text =
            getString(R.string.tvBalance, MyApplication.user.balance)
    }

    /**
     * Runs each time the screen becomes visible, so coming back from the choice screen picks up
     * the new account.
     */
    override fun onStart() {
        super.onStart()
        if (LanUtil.contains(context, "${MyApplication.user.user_uid}" + ChoiceWithdrawActivity.WithDrawAccount)) {
            val item = Gson().fromJson(
                LanUtil.getStringData(context, "${MyApplication.user.user_uid}" + ChoiceWithdrawActivity.WithDrawAccount),
                GetAccountResponse.GetAccountResponseItem::class.java
            )

            // An empty or null alipay_account means a card: an item with only card_no gives type 2
            // and shows card_no.
            type = if (item.alipay_account.isNullOrEmpty()) 2 else 1

            account = item.id

            findViewById<TextView>(R.id.tvAccount).text = if (type == 1) item.alipay_account else item.card_no
        } else {
            // Clears any account shown before, in case the stored choice was removed while the
            // screen was away.
            findViewById<TextView>(R.id.tvAccount).text = ""
            type = 0
        }
    }
}
