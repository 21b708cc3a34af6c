/*
 * Lets the user pick a security question from a server-supplied list and save an answer to it. The
 * list is fetched once when the view is set up and stored in list; tapping tvQuestion opens a
 * picker over that list and records the picked question's id in choice. The OK button checks that
 * a question was picked and an answer typed, then posts choice with the answer and closes on
 * success.
 */
package com.normerex.activity

import com.github.gzuliyujiang.wheelpicker.OptionPicker
import com.normerex.ToastMessage
import com.normerex.network.HttpClient
import com.normerex.network.request.BaseRequest
import com.normerex.network.request.QuestionRequest
import com.normerex.network.response.QuestionListResponse
import com.renvovan.rainbowchat.R
import kotlinx.android.synthetic.main.activity_password_question.*

class PasswordQuestionActivity : BaseActivity() {
    override fun getActivityName() = getString(R.string.PasswordQuestionActivity)

    // Stays 0 until the picker sets it; the OK button refuses to submit while tvQuestion is empty,
    // and the picker fills tvQuestion whenever it sets choice.
    var choice = 0

    override fun initView() {
        setContentView(R.layout.activity_password_question)
        titleRight.text = getString(R.string.general_ok)
        titleRight.setOnClickListener {
            if (tvQuestion.text.isNullOrEmpty()) {
                ToastMessage.show(getString(R.string.tvQuestionHint))
                return@setOnClickListener
            }
            if (etQuestion.text.isNullOrEmpty()) {
                ToastMessage.show(getString(R.string.etQuestion))
                return@setOnClickListener
            }

            doPost(
                HttpClient.api.setQuestion(
                    QuestionRequest(
                        choice,
                        etQuestion.text.toString()
                    )
                )
            ) {
                ToastMessage.show(getString(R.string.setting_success))
                finish()
            }
        }
        // Until this response arrives, list is still empty, so opening the picker earlier offers
        // no options.
        doPost(HttpClient.api.getQuestionList(BaseRequest())) {
            list = it
        }

        tvQuestion.setOnClickListener {
            val picker = OptionPicker(activity)
            picker.setTitle("")
            picker.setData(list)
            picker.setOnOptionPickedListener { position, item ->
                tvQuestion.text = item.toString()
                // position indexes the same list that was given to setData, so it maps the picked
                // row back to its question id.
                choice = list[position].id
            }
            picker.show()
        }
    }

    var list = mutableListOf<QuestionListResponse.QuestionListResponseItem>()
}
