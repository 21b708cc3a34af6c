/*
 * Adds a bank account: when the enter button is pressed, the screen checks that the account
 * number, holder name and bank are filled in. It then sends those, along with branch and remark,
 * through addAccount, and closes itself after a success toast.
 */
package com.normerex.activity.wallet

import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import com.normerex.ToastMessage
import com.normerex.activity.BaseActivity
import com.normerex.network.HttpClient
import com.normerex.network.request.AddAccountRequest
import com.renvovan.rainbowchat.R

class AddBankActivity : BaseActivity(){

    override fun getActivityName(): String = getString(R.string.AddBankActivity)

    var choice: Int = 0

    override fun initView() {
        setContentView(R.layout.activity_add_bank)

        findViewById<AppCompatButton>(R.id.btnEnter).setOnClickListener {
            // The checks run in this order and stop at the first empty field, so only one prompt
            // shows per click. Text made only of spaces is not empty and passes.
            if(findViewById<EditText>(R.id.etBankAccount).text.isNullOrEmpty()){
                ToastMessage.show(getString(R.string.pleaseInput,getString(R.string.account)))
                return@setOnClickListener
            }

            if(findViewById<EditText>(R.id.etAccountName).text.isNullOrEmpty()){
                ToastMessage.show(getString(R.string.pleaseInput,getString(R.string.name)))
                return@setOnClickListener
            }

            if(findViewById<EditText>(R.id.tvBank).text.isNullOrEmpty()){
                ToastMessage.show(getString(R.string.pleaseInput,getString(R.string.bank)))
                return@setOnClickListener
            }

            // The request is positional: name, bank, account, branch, remark. Branch and remark
            // are never checked, so they may go out as empty strings.
            doPost(HttpClient.api.addAccount(
                AddAccountRequest(
                    findViewById<EditText>(R.id.etAccountName).text.toString(),
                    findViewById<EditText>(R.id.tvBank).text.toString(),
                    findViewById<EditText>(R.id.etBankAccount).text.toString(),
                    findViewById<EditText>(R.id.etBranchBank).text.toString(),
                    findViewById<EditText>(R.id.etRemark).text.toString(),

                )
            )){
                ToastMessage.show(getString(R.string.add_success))
                finish()
            }
        }

    }
}
