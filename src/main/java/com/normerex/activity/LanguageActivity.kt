/*
 * Lets the user pick an app language from a resource list and applies it on save. The current
 * language is read in attachBaseContext, so the matching entry starts checked. Tapping a row
 * replaces the selection with that entry's code. The save button switches the app locale and
 * restarts MainActivity in a fresh task.
 */
package com.normerex.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.normerex.adapter.BaseAdapter
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R
import com.renvovan.rainbowchat.logic.main.MainActivity
import java.util.Locale

class LanguageActivity : BaseActivity() {

    /**
     * A language code, compared against the part of each entry before the bar.
     */
    var language: String? = null

    override fun getActivityName(): String = getString(R.string.LanguageActivity)

    override fun initView() {
        setContentView(R.layout.activity_language)

        findViewById<Button>(R.id.titleRight).text = getString(R.string.general_save)
        findViewById<Button>(R.id.titleRight).background = ContextCompat.getDrawable(context, R.drawable.common_btn_red_2018)
        findViewById<Button>(R.id.titleRight).setTextColor(Color.WHITE)

        findViewById<RecyclerView>(R.id.rvMain).adapter = adapter
        findViewById<RecyclerView>(R.id.rvMain).layoutManager = LinearLayoutManager(context)
        adapter.setList(resources.getStringArray(R.array.language).toMutableList())

        // Clearing the task removes every open activity, so the whole app is rebuilt under the new
        // locale.
        findViewById<Button>(R.id.titleRight).setOnClickListener {
            MyApplication.switchLanguage(Locale(language))
            startActivity(Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }

    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Read after super.attachBaseContext so that resources reflects the incoming context. From
        // Android N onward, the first locale in the list is used.
        language = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales[0]
        } else {
            resources.configuration.locale
        }.language
    }

    private val adapter =
        object : BaseAdapter<String>(R.layout.item_language) {

            init {
                setOnItemClickListener { adapter, view, position ->
                    language = getItem(position).substring(0, getItem(position).indexOf("|"))
                    // A full refresh is used because both the previously checked row and the newly
                    // checked row change.
                    notifyDataSetChanged()
                }
            }

            // Each entry has the form "languageCode|displayName"
            override fun convert(holder: BaseViewHolder, item: String) {
                val arr = item.split("|")
                // The check shows only on the row whose code equals the selected language.
                holder.setVisible(R.id.ivChoice, language == arr[0])
                holder.setText(R.id.tvMain, arr[1])
            }

        }

}
