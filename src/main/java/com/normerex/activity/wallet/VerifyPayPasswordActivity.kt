/*
 * Shows the pay-password screen, opens the keyboard on its input, and sends each password the
 * input reports to the verify endpoint. On success it returns RESULT_OK to the caller and closes.
 * The messageBack callback clears the input so the user can try again.
 */
package com.normerex.activity.wallet

import com.normerex.LanUtil
import com.normerex.activity.BaseActivity
import com.normerex.network.HttpClient
import com.normerex.network.request.PasswordRequest
import com.normerex.view.PasswordInput
import com.renvovan.rainbowchat.R

/**
 * 验证支付密码
 */
class VerifyPayPasswordActivity : BaseActivity() {
    override val activityName: String
        get() = getString(R.string.PayPassword)

    override fun initView() {
        setContentView(R.layout.activity_pay_password)

        LanUtil.showKeyboard(activity, findViewById<PasswordInput>(R.id.passwordInput).editText)

        findViewById<PasswordInput>(R.id.passwordInput).addPasswordListener { password ->
            doPost(HttpClient.api.verifyPayPassword(PasswordRequest(password)), dismissLoading = true, messageBack = {
                findViewById<PasswordInput>(R.id.passwordInput).clear()
            }) {
                // The caller reads RESULT_OK as a passed check; leaving any other way keeps the
                // default cancelled result.
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
