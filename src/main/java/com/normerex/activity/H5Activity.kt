/*
 * Shows a web page under a title, with the layout built in code: a vertical LinearLayout holds a
 * TextView with the id titleText above a WebView. Because the TextView carries that id,
 * BaseActivity.onCreate finds it after initView and fills it with the title extra.
 */
package com.normerex.activity

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.normerex.util.H5Util
import com.renvovan.rainbowchat.R

/**
 * A web page under a title.
 */
class H5Activity : BaseActivity() {
    override fun getActivityName(): String? = intent.getStringExtra(TITLE)

    override fun initView() {
        val webView = WebView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { id = R.id.titleText })
            // A height of 0 with weight 1 lets the WebView take all the height the title leaves.
            addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        H5Util.initWebView(this, webView, intent.getStringExtra(URL))
    }

    companion object {
        private const val TITLE = "title"
        private const val URL = "url"

        /** Opens the page. */
        fun newIntent(context: Context, title: String, url: String) {
            context.startActivity(Intent(context, H5Activity::class.java).apply {
                putExtra(TITLE, title)
                putExtra(URL, url)
            })
        }
    }
}
