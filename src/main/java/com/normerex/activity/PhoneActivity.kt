/*
 * Finishes a registration whose details arrive as a serialized UserRegister, by adding a phone
 * number, area code and SMS code. The verify button requests an SMS code for the entered number.
 * The OK button copies the three fields into userRegister and submits it on a background task. The
 * reply's new_uid picks one of three outcomes: an error code dialog, an already-registered dialog,
 * or a move to the success screen with RESULT_OK.
 */
package com.normerex.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.selsatec.android.widget.DataLoadingAsyncTask2
import com.selsatec.android.widget.alert.AlertDialog
import com.selsatec.epc.common.util.CommonUtils
import com.selsatec.framework.dto.DataFromServer
import com.alibaba.fastjson.JSONObject
import com.normerex.LanUtil
import com.normerex.ToastMessage
import com.normerex.network.ErrorCode
import com.normerex.network.HttpClient
import com.normerex.network.request.SendSmsRequest
import com.renvovan.rainbowchat.R
import com.renvovan.rainbowchat.network.http.HttpRestHelper
import com.renvovan.rainbowchat.network.http.UserRegister
import com.renvovan.rainbowchat.utils.IntentFactory
import kotlinx.android.synthetic.main.activity_phone.*

class PhoneActivity : BaseActivity() {
    companion object {
        fun getIntent(
            context: Context,
            register: UserRegister
        ) =
            Intent(context, PhoneActivity::class.java).apply {
                putExtra("userRegister", register)
            }
    }

    override fun getActivityName() = getString(R.string.PhoneActivity)

    // The cast needs the extra that getIntent puts under userRegister; another way of starting
    // this screen would fail on first access.
    internal val userRegister by lazy { intent.getSerializableExtra("userRegister") as UserRegister }

    override fun initView() {
        setContentView(R.layout.activity_phone)
        etCode.hint = getString(R.string.pleaseInput, getString(R.string.verify_code))
        btnVerify.setOnClickListener {
            // The SMS is requested only when the phone passes LanUtil.checkPhone and the area code
            // is not empty.
            if (!LanUtil.checkPhone(etPhone.text.toString()) || LanUtil.isNullOrEmpty(etArea.text.toString())) {
                ToastMessage.show(getString(R.string.error_phone))
            } else {
                etCode.requestFocus()
                doPost(
                    HttpClient.api.sendSmsMsg(
                        SendSmsRequest(
                            etPhone.text.toString(),
                            etArea.text.toString()
                        )
                    )
                ) {
                    ToastMessage.show(getString(R.string.send_sms))
                }
            }
        }
        btnOk.setOnClickListener {

            // The hint set in initView doubles as the prompt shown when no code was entered.
            if (etCode.text.isNullOrEmpty()) {
                ToastMessage.show(etCode.hint.toString())
                return@setOnClickListener
            }

            // These writes change the same object the lazy property returns, so the submitted data
            // and the success intent both carry the phone details.
            userRegister.phone = etPhone.text.toString()
            userRegister.nation_code = etArea.text.toString()
            userRegister.verify_code = etCode.text.toString()

            object :
                DataLoadingAsyncTask2<String?, Int?, DataFromServer?>(this, true) {
                override fun doInBackground(vararg args: String?): DataFromServer? {
                    return HttpRestHelper.submitRegisterToServer(userRegister)
                }

                override fun onPostExecuteImpl(result: Any?) {
                    // The reply is parsed as a JSON object; if parsing yields null, nothing is
                    // shown and the screen stays open.
                    val retVal = JSONObject.parseObject(result as String)
                    if (retVal != null) {
                        val newUID: String? = retVal.getString("new_uid")
                        // An empty new_uid means registration failed, and the server's code field
                        // is turned into a message through ErrorCode.
                        if (CommonUtils.isStringEmpty(newUID)) {
                            val code: String? = retVal.getString("code")
                            AlertDialog.Builder(context)
                                .setTitle(R.string.general_error)
                                .setMessage(ErrorCode.getErrorDesc(code!!.toInt()))
                                .setPositiveButton(R.string.general_ok, null)
                                .setNegativeButton(R.string.general_cancel, null).show()
                        } else if (newUID == "0") {
                            // A new_uid of "0" is reported with the mail-already-exists message
                            // rather than through an error code.
                            AlertDialog.Builder(context)
                                .setTitle(R.string.general_error)
                                .setMessage(R.string.register_form_error_mail_exist)
                                .setPositiveButton(R.string.general_ok, null)
                                .setNegativeButton(R.string.general_cancel, null).show()
                        } else {
                            startActivity(
                                IntentFactory.createRegisterSuccessIntent(
                                    activity,
                                    userRegister
                                )
                            )
                            // RESULT_OK is set before finish so the screen that opened this one
                            // sees the registration as done.
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                }
            }.execute()
        }
    }
}
