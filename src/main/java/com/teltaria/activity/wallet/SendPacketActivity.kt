/*
 * Collects an amount, an optional note and, for group sends, a packet count and split mode, then
 * sends money to one account or group as JSON through the app's HTTP service. The send button
 * opens a pay-password activity, and the request is built only when that activity returns
 * RESULT_OK. queryData runs the request in the background and closes the screen once the server
 * replies with code 0. The running total shown is recomputed whenever the amount, the count or the
 * split mode changes.
 */
package com.teltaria.activity.wallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import com.selsatec.android.widget.DataLoadingAsyncTask
import com.selsatec.framework.dto.DataFromClient
import com.selsatec.framework.dto.DataFromServer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.normerex.ToastMessage
import com.normerex.activity.BaseActivity
import com.normerex.activity.wallet.VerifyPayPasswordActivity
import com.normerex.network.ErrorCode
import com.normerex.network.bean.GroupEntity
import com.normerex.network.request.SendPacketRequest
import com.normerex.network.response.BaseResponse
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R
import com.renvovan.rainbowchat.network.http.HttpServiceFactory4AJASONImpl

class SendPacketActivity : BaseActivity() {

    /**
     * Read lazily from the extras that getIntent sets, and 0 when absent. Type 0 sends a request
     * without count or split mode, and type 2 also shows the group's member count.
     */
    val type by lazy { intent.getIntExtra("type", 0) }

    val account by lazy { intent.getStringExtra("account") }

    /**
     * Resolved only on first access, with account as the group id. initView reads it only when
     * type is 2.
     */
    val team: GroupEntity by lazy {
        MyApplication.getInstance2().getIMClientManager().groupsProvider.getGroupInfoByGid(
            account
        )
    }

    /**
     * Sent as packet_type: 2 for rbRandom, 1 for rbNormal, 0 for any other checked id. It starts
     * at 2, the same value as rbRandom.
     */
    var tab = 2

    override fun getActivityName(): String =
        getString(R.string.SendPacketActivity)

    override fun initView() {
        setContentView(R.layout.activity_packet)
        if (type == 2) {
            findViewById<LinearLayout>(R.id.llTeam).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvCount).text =
                getString(R.string.teamCount, team.g_member_count)
        }

        // Clearing the amount disables sending but leaves the last shown total in place, because
        // refreshMoney is skipped.
        findViewById<EditText>(R.id.etMoney).addTextChangedListener { editText ->
            if (editText.text.isNullOrEmpty()) {
                findViewById<AppCompatButton>(R.id.btnSendPacket).isEnabled = false
            } else {
                findViewById<AppCompatButton>(R.id.btnSendPacket).isEnabled = true
                refreshMoney()
            }
        }

        findViewById<EditText>(R.id.etCount).addTextChangedListener {
            refreshMoney()
        }

        // The mode is read from the group's current checked id, not from the listener arguments.
        // The total is refreshed because the amount means the whole sum in mode 2 but the sum per
        // packet otherwise.
        findViewById<RadioGroup>(R.id.rgType).setOnCheckedChangeListener { _, _ ->
            tab = when (findViewById<RadioGroup>(R.id.rgType).checkedRadioButtonId) {
                R.id.rbRandom -> 2
                R.id.rbNormal -> 1
                else -> 0
            }
            findViewById<TextView>(R.id.tvPacket).text =
                getString(if (tab == 2) R.string.tvPacketMoney else R.string.tvPacketNormal)
            refreshMoney()
        }

        findViewById<AppCompatButton>(R.id.btnSendPacket).setOnClickListener {
            // The button is already disabled when this field is empty, so this check and its toast
            // are a second guard.
            if (findViewById<EditText>(R.id.etMoney).text.isNullOrEmpty()) {
                ToastMessage.show(getString(R.string.etMoney))
                return@setOnClickListener
            }
            // Every group form (any type but 0) sends the count, so it must not be empty.
            if (type != 0 && findViewById<EditText>(R.id.etCount).text.isNullOrEmpty()) {
                ToastMessage.show(getString(R.string.etHint))
                return@setOnClickListener
            }
            // Nothing is sent here; the request is built in verifyPay's callback.
            verifyPay.launch(Intent(context, VerifyPayPasswordActivity::class.java))
        }

    }

    /**
     * Registered as a field initializer so it exists before the activity starts, which
     * registerForActivityResult requires. Any result other than RESULT_OK sends nothing and keeps
     * the form open.
     */
    val verifyPay =
        this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                when (type) {
                    0 -> {
                        // A single-recipient request: an empty note is replaced by the etPacket
                        // string resource, and a null account becomes an empty string.
                        queryData(
                            Gson().toJson(
                                SendPacketRequest(
                                    money = findViewById<EditText>(R.id.etMoney).text.toString().toDouble(),
                                    to = account ?: "",
                                    notes = when {
                                        findViewById<EditText>(R.id.etPacket).text.isNullOrEmpty() -> getString(R.string.etPacket)
                                        else -> findViewById<EditText>(R.id.etPacket).text.toString()
                                    }
                                )
                            )
                        ) {
                            // Reached only when the server answers with code 0; the response data
                            // is ignored.
                            finish()
                        }

                    }
                    else -> {
                        // Same fields plus packet_total and packet_type, taken from the count
                        // field and from tab.
                        queryData(
                            Gson().toJson(
                                SendPacketRequest(
                                    money = findViewById<EditText>(R.id.etMoney).text.toString().toDouble(),
                                    to = account ?: "",
                                    notes = when {
                                        findViewById<EditText>(R.id.etPacket).text.isNullOrEmpty() -> getString(R.string.etPacket)
                                        else -> findViewById<EditText>(R.id.etPacket).text.toString()
                                    },
                                    packet_total = findViewById<EditText>(R.id.etCount).text.toString().toInt(),
                                    packet_type = tab
                                )
                            )
                        ) {
                            finish()
                        }
                    }
                }
            }
        }

    /**
     * action receives the response data only on success. Both result callbacks are
     * DataLoadingAsyncTask overrides, so the toasts and finish run there rather than in
     * doInBackground.
     */
    private fun queryData(data: String, action: (Any?) -> Unit) {
        val failed: (Int) -> Unit = {}
        object : DataLoadingAsyncTask<String, Int, DataFromServer>(context) {
            override fun doInBackground(vararg params: String): DataFromServer {
                // processor id - job dispatch id - action id
                val ids = "1019-28-38".split("-")
                // The JSON built by verifyPay travels as the new data of a DataFromClient,
                // addressed by the three ids split above.
                return HttpServiceFactory4AJASONImpl.getInstance().defaultService.sendObjToServer(
                    DataFromClient.n()
                        .setProcessorId(ids[0].toInt())
                        .setJobDispatchId(ids[1].toInt())
                        .setActionId(ids[2].toInt())
                        .setNewData(params[0])
                )
            }

            override fun onPostExecuteImpl(result: Any) {
                val response: BaseResponse<Any> =
                    Gson().fromJson(result.toString(), object : TypeToken<BaseResponse<Any>>() {}.type)
                if (response.code == 0) {
                    action(response.data)
                } else {
                    Log.e("HttpServiceJASONImpl", response.msg)
                    // Non-zero codes are always logged. A code that ErrorCode knows is shown as a
                    // toast; any other code goes to failed, which does nothing.
                    val errorDesc = ErrorCode.getErrorDesc(response.code)
                    if (errorDesc != null) {
                        ToastMessage.show(errorDesc)
                    } else {
                        failed(response.code)
                    }
                }
            }

            override fun onPostExecuteFailImpl(result: Any?) {
                // Reached when the task reports a failure instead of a server response, and shows
                // only a generic error toast.
                ToastMessage.showError()
            }
        }.execute(data)
    }

    /**
     * In mode 2 the total is the amount text itself. Otherwise amount 5 and count 3 show 15.0. If
     * either field fails to parse, the total keeps its previous value.
     */
    private fun refreshMoney() {
        val value: Double? = findViewById<EditText>(R.id.etMoney).text.toString().toDoubleOrNull()
        if (tab == 2) {
            findViewById<TextView>(R.id.tvMoney).text =
                findViewById<EditText>(R.id.etMoney).text
        } else {
            value?.let { money ->
                findViewById<EditText>(R.id.etCount).text.toString().toIntOrNull()?.let { count ->
                    findViewById<TextView>(R.id.tvMoney).text =
                        (money * count).toString()
                }
            }
        }
    }

    companion object {
        /**
         * These extras feed the lazy type and account properties.
         */
        fun getIntent(context: Context, type: Int, account: String): Intent =
            Intent(context, SendPacketActivity::class.java).apply {
                putExtra("type", type)
                putExtra("account", account)
            }
    }
}
