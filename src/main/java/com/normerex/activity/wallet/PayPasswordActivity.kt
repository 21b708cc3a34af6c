/*
 * Runs a pay-password flow in up to three steps on one PIN input. Step 1 checks the current
 * password with the server, step 2 takes a new one, and step 3 asks for it again, then saves it,
 * marks the cached user with is_pay = 1 and closes. The starting step comes from the "step" extra
 * with a default of 1, so starting at 2 skips the check. refreshView swaps the prompt, line colour
 * and background to match step.
 */
package com.normerex.activity.wallet

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.normerex.LanUtil
import com.normerex.ToastMessage
import com.normerex.activity.BaseActivity
import com.normerex.network.HttpClient
import com.normerex.network.request.PasswordRequest
import com.normerex.network.request.SavePayPasswordRequest
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R

import kotlinx.android.synthetic.main.activity_pay_password.*

class PayPasswordActivity : BaseActivity() {
    // Holds values 1 to 3; any other value makes the listener do nothing but clear the input.
    var step: Int = 1
    // Holds the step-2 entry until step 3 compares it.
    var password: String = ""

    override fun getActivityName(): String = getString(R.string.PayPasswordActivity)
    override fun initView() {
        setContentView(R.layout.activity_pay_password)
        LanUtil.showKeyboard(activity, passwordInput.editText)
        passwordInput.addPasswordListener {
            when (step) {
                1 -> {
                    // Step moves to 2 only inside the success callback, so a rejected password
                    // leaves the user on step 1.
                    doPost(HttpClient.api.verifyPayPassword(PasswordRequest(it)), true) {
                        step = 2
                        refreshView()
                    }
                }
                2 -> {
                    password = it
                    step = 3
                    refreshView()
                }
                3 -> {
                    // On a mismatch the step stays at 3 and the stored password is kept, so only
                    // the confirmation is retyped.
                    if (password != it) {
                        ToastMessage.show(getString(R.string.etPasswordDifferent))
                        passwordInput.clear()
                        return@addPasswordListener
                    }
                    doPost(HttpClient.api.setPayPassword(SavePayPasswordRequest(password)), true) {
                        MyApplication.user.is_pay = 1
                        ToastMessage.show(getString(R.string.setting_success))
                        finish()
                    }
                }
            }
            // Every branch except the early return above clears the input after handling it.
            passwordInput.clear()
        }
        // The step is read after the listener is attached and before the first refreshView, so the
        // first screen matches the requested step.
        step = intent.getIntExtra("step", 1)
        refreshView()
    }

    internal fun refreshView() {
        // This skips view updates once the activity is finishing, for example when a server
        // callback arrives after finish.
        if (isFinishing) return
        when (step) {
            1 -> {
                tvMessage.text = getString(R.string.PayPasswordStep1)
                passwordInput.setLineColor(0xFFD8D8D8.toInt())
                passwordInput.background = ContextCompat.getDrawable(context, R.drawable.bg_pay_password)
            }
            2 -> {
                tvMessage.text = getString(R.string.PayPasswordStep2)
                passwordInput.setLineColor(0xFF5382FF.toInt())
                passwordInput.background = ContextCompat.getDrawable(context, R.drawable.bg_pay_password_reset)
            }
            3 -> {
                tvMessage.text = getString(R.string.PayPasswordStep3)
                passwordInput.setLineColor(0xFF5382FF.toInt())
                passwordInput.background = ContextCompat.getDrawable(context, R.drawable.bg_pay_password_reset)
            }
        }
    }

    companion object {
        fun newIntent(context: Context, step: Int) {
            val intent = Intent(context, PayPasswordActivity::class.java)
            intent.putExtra("step", step)
            context.startActivity(intent)
        }
    }
}
