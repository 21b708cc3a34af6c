/*
 * Lets the user pick, delete or add a withdrawal account, shown as two lists: Alipay accounts
 * under type code 1 and bank accounts under type code 2. onStart fetches both lists with their
 * type codes, so they are reloaded each time the screen starts, including on return from the add
 * screens. Tapping a row stores that account as JSON under a per-user key and closes the screen.
 * Tapping its delete view opens a dialog that can post a delete with the same type code, clear the
 * stored choice and reload both lists.
 */
package com.normerex.activity.wallet

import android.content.Intent
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.normerex.LanUtil
import com.normerex.activity.BaseActivity
import com.normerex.adapter.BaseAdapter
import com.normerex.network.HttpClient
import com.normerex.network.request.DeleteAccountRequest
import com.normerex.network.request.GetAccountRequest
import com.normerex.network.response.GetAccountResponse
import com.normerex.view.NormalDialog
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R

class ChoiceWithdrawActivity : BaseActivity() {

    /**
     * Alipay list adapter; type code 1 is used both for its delete request here and for its fetch
     * in onStart.
     */
    private val alipayAdapter = object :
        BaseAdapter<GetAccountResponse.GetAccountResponseItem>(R.layout.item_alipay) {
        init {
            // Registering tvDelete as a child click view is what lets the child-click listener
            // below receive taps on it.
            addChildClickViewIds(R.id.tvDelete)

            setOnItemChildClickListener { _, view, position ->
                when (view.id) {
                    R.id.tvDelete -> {
                        NormalDialog(context, getString(R.string.unbinding), null) {
                            // The item id is sent as a string, e.g. id 7 becomes "7", and type 1
                            // marks it as an Alipay account.
                            doPost(
                                HttpClient.api.delAliPay(
                                    DeleteAccountRequest(
                                        1,
                                        "${getItem(position).id}"
                                    )
                                )
                            ) {
                                // In the doPost callback the stored choice for this user is
                                // removed, e.g. uid "42" gives the key "42WithDrawAccount", so a
                                // deleted account is not left as the saved selection.
                                LanUtil.removeData(context, MyApplication.user.user_uid + WithDrawAccount)
                                // Calling onStart directly refetches both lists from the server
                                // instead of removing the row locally.
                                onStart()
                            }
                        }.show()
                    }
                }
            }
            // Selecting a row writes the whole item as Gson JSON under the same per-user key and
            // closes the screen, so the choice is handed back through stored data rather than an
            // activity result.
            setOnItemClickListener { _, _, position ->
                LanUtil.saveData(context, MyApplication.user.user_uid + WithDrawAccount, Gson().toJson(getItem(position)))
                finish()
            }
        }

        override fun convert(holder: BaseViewHolder, item: GetAccountResponse.GetAccountResponseItem) {
            holder.setText(R.id.tvName, item.alipay_username)
            holder.setText(R.id.tvAccount, item.alipay_account)
        }
    }
    /**
     * Bank list adapter, built the same way as the Alipay one but with type code 2, and showing
     * bank name and card number.
     */
    private val bankAdapter = object :
        BaseAdapter<GetAccountResponse.GetAccountResponseItem>(R.layout.item_bank) {
        init {
            addChildClickViewIds(R.id.tvDelete)
            setOnItemChildClickListener { _, view, position ->
                when (view.id) {
                    R.id.tvDelete -> {
                        NormalDialog(context, getString(R.string.unbinding), null) {
                            doPost(
                                HttpClient.api.delBankAccount(
                                    DeleteAccountRequest(
                                        2,
                                        "${getItem(position).id}"
                                    )
                                )
                            ) {
                                LanUtil.removeData(context, MyApplication.user.user_uid + WithDrawAccount)
                                onStart()
                            }
                        }.show()
                    }
                }
            }
            setOnItemClickListener { _, _, position ->
                LanUtil.saveData(context, MyApplication.user.user_uid + WithDrawAccount, Gson().toJson(getItem(position)))
                finish()
            }
        }

        override fun convert(holder: BaseViewHolder, item: GetAccountResponse.GetAccountResponseItem) {
            holder.setText(R.id.tvName, item.bank_name)
            holder.setText(R.id.tvAccount, item.card_no)
            // The type label is the same fixed text on every bank row, whatever the item holds.
            holder.setText(R.id.tvType, "储蓄卡")
        }
    }

    override fun getActivityName(): String {
        return getString(R.string.ChoiceWithdrawActivity)
    }

    override fun initView() {
        setContentView(R.layout.activity_choice_withdraw)
        findViewById<FrameLayout>(R.id.flAddAlipay).setOnClickListener {
            startActivity(Intent(context, AddAlipayActivity::class.java))
        }
        findViewById<FrameLayout>(R.id.flAddBank).setOnClickListener {
            startActivity(Intent(context, AddBankActivity::class.java))
        }

        findViewById<RecyclerView>(R.id.rvAlipay).layoutManager =
            LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rvAlipay).adapter = alipayAdapter
        findViewById<RecyclerView>(R.id.rvBank).layoutManager =
            LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rvBank).adapter = bankAdapter

    }

    companion object{
        /**
         * Appended to the user's uid to form the storage key that both selection and deletion use.
         */
        const val WithDrawAccount = "WithDrawAccount"
    }

    override fun onStart() {
        super.onStart()
        // The two requests are independent, and each setList replaces its whole list, so the order
        // in which they finish does not change the result.
        doPost(HttpClient.api.getAccount(GetAccountRequest(1))) {
            alipayAdapter.setList(it)
        }

        doPost(HttpClient.api.getAccount(GetAccountRequest(2))) {
            bankAdapter.setList(it)
        }

    }
}
