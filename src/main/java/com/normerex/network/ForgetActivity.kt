/*
 * Runs all three steps on one screen, each from its own button, with a progress dialog during each
 * request. The account and question id found in the first step are kept in fields and sent with
 * the answer and with the new password. The later steps therefore act on the account whose
 * question was shown, even if the account field is edited afterwards.
 */
package com.normerex.network

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.normerex.ToastMessage
import com.normerex.activity.BaseActivity
import com.normerex.network.request.QuestionRequest
import com.normerex.network.request.ResetPasswordRequest
import com.normerex.network.request.UserRequest
import com.renvovan.rainbowchat.R
import com.renvovan.rainbowchat.logic.register.ForgetPassWordActivity

/**
 * Forgot password by security question: the account's question (question/getMyPro), the answer
 * checked (question/checkPro), then the new password (index/updatePassword). The way to the reset
 * by mail is at the bottom.
 */
class ForgetActivity : BaseActivity() {
    override fun getActivityName() = getString(R.string.forget_activity_title)

    /**
     * These views are looked up on first use, which must come after setContentView in initView.
     */
    private val etAccount by lazy { findViewById<EditText>(R.id.forget_activity_accountEdit) }
    private val questionGroup by lazy { findViewById<View>(R.id.forget_activity_questionGroup) }
    private val tvQuestion by lazy { findViewById<TextView>(R.id.forget_activity_questionView) }
    private val etAnswer by lazy { findViewById<EditText>(R.id.forget_activity_answerEdit) }
    private val passwordGroup by lazy { findViewById<View>(R.id.forget_activity_passwordGroup) }
    private val etPassword by lazy { findViewById<EditText>(R.id.forget_activity_passwordEdit) }
    private val etPasswordAgain by lazy { findViewById<EditText>(R.id.forget_activity_passwordAgainEdit) }

    // The account whose question is shown; the answer and the new password are for it.
    private var account = ""
    /**
     * The id of the shown question, sent back with the answer; it is 0 until a question has
     * loaded.
     */
    private var questionId = 0

    override fun initView() {
        setContentView(R.layout.activity_forget)

        findViewById<View>(R.id.forget_activity_questionBtn).setOnClickListener { loadQuestion() }
        findViewById<View>(R.id.forget_activity_answerBtn).setOnClickListener { checkAnswer() }
        findViewById<View>(R.id.forget_activity_submitBtn).setOnClickListener { resetPassword() }
        findViewById<View>(R.id.forget_activity_byMailBtn).setOnClickListener {
            startActivity(Intent(this, ForgetPassWordActivity::class.java))
        }
    }

    /** The account is read as the login screen reads it: trimmed and in lower case. */
    private fun loadQuestion() {
        val name = etAccount.text.toString().trim().lowercase()
        if (name.isEmpty()) {
            etAccount.error = getString(R.string.login_form_validate_login_name_empty)
            return
        }
        // Both groups are hidden first, so a failed lookup leaves no earlier account's question or
        // password form showing.
        questionGroup.visibility = View.GONE
        passwordGroup.visibility = View.GONE
        doPost(HttpClient.api.getQuestion(UserRequest(name)), true) {
            // account is set only on success, so a failed lookup keeps the previous value.
            account = name
            questionId = it.id
            tvQuestion.text = it.question
            // The answer is cleared so that one typed for an earlier question is not sent with
            // this one.
            etAnswer.setText("")
            questionGroup.visibility = View.VISIBLE
        }
    }

    private fun checkAnswer() {
        // The answer is trimmed, but its case is kept.
        val answer = etAnswer.text.toString().trim()
        if (answer.isEmpty()) {
            etAnswer.error = getString(R.string.etQuestion)
            return
        }
        // questionId and account come from the last successful loadQuestion; before any has
        // succeeded, they still hold their starting values.
        doPost(HttpClient.api.checkQuestion(QuestionRequest(questionId, answer, account)), true) {
            passwordGroup.visibility = View.VISIBLE
        }
    }

    private fun resetPassword() {
        // Both entries are trimmed before they are compared, so "abc " and "abc" match and "abc"
        // is sent.
        val psw = etPassword.text.toString().trim()
        if (psw.isEmpty()) {
            etPassword.error = getString(R.string.forget_activity_password_empty)
        } else if (psw != etPasswordAgain.text.toString().trim()) {
            etPasswordAgain.error = getString(R.string.etPasswordDifferent)
        } else {
            doPost(HttpClient.api.passwordReset(ResetPasswordRequest(psw, account)), true) {
                ToastMessage.show(getString(R.string.forget_activity_reset_success))
                // The screen closes only after the server accepts the reset; a failure shows its
                // message and leaves the form as it was.
                finish()
            }
        }
    }
}
