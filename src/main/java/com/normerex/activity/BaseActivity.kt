package com.normerex.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.normerex.BaseViewModel
import com.normerex.LanUtil
import com.normerex.network.response.BaseResponse
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R
import io.reactivex.Observable
import java.util.Locale

/**
 * A screen whose layout, set in initView, holds the title bar: titleText shows the screen's name
 * and title_back closes the screen.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * The screen's name, given either by overriding getActivityName() or this property. The two
     * have different JVM return types, so a subclass may override either one.
     */
    open val activityName: Any? get() = null

    open fun getActivityName(): CharSequence? = activityName?.toString()

    val context: Context get() = this

    @get:JvmName("activityRef")
    val activity: Activity get() = this

    fun getActivity(): Activity = this

    private var loading: ProgressDialog? = null

    abstract fun initView()

    override fun attachBaseContext(newBase: Context) {
        var base = newBase
        if (LanUtil.contains(newBase, MyApplication.Language)) {
            val configuration = Configuration(newBase.resources.configuration)
            configuration.setLocale(Locale(LanUtil.getStringData(newBase, MyApplication.Language)))
            base = newBase.createConfigurationContext(configuration)
        }
        super.attachBaseContext(base)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        findViewById<TextView>(R.id.titleText)?.text = getActivityName()
        findViewById<View>(R.id.title_back)?.setOnClickListener { finish() }
    }

    override fun onDestroy() {
        hideLoading()
        super.onDestroy()
    }

    /**
     * Runs the request and hands its payload to f. With dismissLoading a progress dialog shows
     * until the answer comes; a failure calls messageBack with its code after the message shows.
     */
    fun <T> doPost(
        data: Observable<BaseResponse<T>>,
        dismissLoading: Boolean = false,
        messageBack: (Int) -> Unit = {},
        f: (T) -> Unit
    ) {
        if (dismissLoading) {
            hideLoading()
            loading = ProgressDialog.show(this, "", "", true, false)
        }
        BaseViewModel.doPost(data, { isFinishing || isDestroyed }, {
            hideLoading()
            messageBack(it)
        }, {
            hideLoading()
            f(it)
        })
    }

    private fun hideLoading() {
        loading?.dismiss()
        loading = null
    }

    /** Calls afterChanged with this EditText after each change of its text. */
    fun EditText.addTextChangedListener(afterChanged: (EditText) -> Unit) {
        val editText = this
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = afterChanged(editText)
        })
    }
}
