/*
 * Shows a conversation's shared media and files on two swipeable pages, with a tab strip that
 * stays in step with the pager. The user or group id and a type flag arrive as intent extras. Type
 * 0 reads from the one-to-one message store and any other value reads from the group store.
 * initView builds both pages, and each page fills its adapter with a newest-first query. It then
 * links tab taps to pager moves, and pager moves back to the highlighted tab through
 * tabAdapter.choice. Tapping an item on either page hands the message to the shared chat click
 * handler.
 */
package com.normerex.activity

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selsatec.epc.common.util.CommonUtils
import com.normerex.adapter.BaseAdapter
import com.normerex.adapter.PagerAdapter
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.R
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingListAdapter
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingListAdapterExt
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta
import com.renvovan.rainbowchat.logic.chat_root.model.Message
import com.renvovan.rainbowchat.logic.chat_root.sendfile.SendFileHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryActivity : BaseActivity() {

    /**
     * Read once, on first access, from the extras set by newIntent. It is null if the activity was
     * started without that extra.
     */
    val userId by lazy {
        intent.getStringExtra("userId")
    }

    /**
     * Defaults to 0, so a missing extra is treated as a one-to-one chat.
     */
    val type by lazy {
        intent.getIntExtra("type", 0)
    }

    companion object {
        /**
         * Starts the activity directly instead of returning the Intent, so callers get nothing
         * back to adjust.
         */
        fun newIntent(context: Context, userId: String, type: Int) {
            context.startActivity(Intent(context, HistoryActivity::class.java).apply {
                putExtra("userId", userId)
                putExtra("type", type)
            })
        }
    }

    override fun getActivityName(): String = getString(R.string.chats)

    override fun initView() {
        setContentView(R.layout.activity_history)

        // Page order must match the order of the tab list in tabAdapter: index 0 is media and
        // index 1 is files. Tab positions are passed straight to setCurrentItem.
        findViewById<ViewPager>(R.id.vpMain).adapter = PagerAdapter(listOf(
                tabMedia(),
                tabFile()
        ))

        findViewById<RecyclerView>(R.id.rvTab).layoutManager = LinearLayoutManager(
                context, LinearLayoutManager.HORIZONTAL, false
        )
        findViewById<RecyclerView>(R.id.rvTab).adapter = tabAdapter
        // Runs after tabAdapter's setOnItemClick has already moved the highlight. Moving the pager
        // then fires onPageSelected, which sets the same choice again.
        tabAdapter.setOnItemClickListener { _, _, pos ->
            findViewById<ViewPager>(R.id.vpMain).setCurrentItem(pos)
        }

        findViewById<ViewPager>(R.id.vpMain).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Keeps the tab highlight in step when the user swipes instead of tapping.
                tabAdapter.choice = position
            }

        })
    }

    /**
     * Initialised when the activity object is constructed, before initView runs, so tabMedia can
     * hand it rows straight away.
     */
    private val mediaAdapter =
        object : BaseAdapter<Message>(R.layout.item_history_media) {

            init {
                setOnItemClickListener { adapter, view, position ->
                    AbstractChattingListAdapter.onMessageClick(context, getItem(position))
                }
            }

            override fun convert(holder: BaseViewHolder, item: Message) {
                // 1 = image, 6 = video
                when (item.msgType) {
                    1 -> {
                        AbstractChattingListAdapterExt.loadImage(context, holder.getView(R.id.ivMain), item)
                    }
                    6 -> {
                        AbstractChattingListAdapterExt.loadVideoThumb(context, holder.getView(R.id.ivMain), item)
                    }
                }
                // Set for every row, not only videos, so a recycled holder that showed a video
                // does not keep its video marker on an image.
                holder.setVisible(R.id.ivVideo, item.msgType == 6)
            }

        }
    private val fileAdapter =
        object : BaseAdapter<Message>(R.layout.item_history_file) {

            init {
                setOnItemClickListener { adapter, view, position ->
                    AbstractChattingListAdapter.onMessageClick(context, getItem(position))
                }
            }

            override fun convert(holder: BaseViewHolder, item: Message) {
                // Only messages whose text parses as file metadata get their views filled. Any
                // other row is left as the holder already was.
                val fm = FileMeta.fromJSON(item.text) ?: return
                holder.setText(R.id.tvFileName, fm.fileName)
                holder.setImageDrawable(
                    R.id.ivIcon,
                    AppCompatResources.getDrawable(
                        context,
                        SendFileHelper.getFileIconDrawableId(fm.fileName)
                    )
                )
                // Joins the readable file size and the message timestamp, with the timestamp
                // formatted for the device locale.
                holder.setText(R.id.tvAttribute, CommonUtils.getConvenientFileSize(fm.fileLength, 2) + " ・ " +
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(item.date)))
            }

        }
    /**
     * Lazy, so it is created on first use in initView. convert looks up rvTab on every bind to
     * size the tabs.
     */
    private val tabAdapter by lazy {
        object : BaseAdapter<Int>(R.layout.item_history_tab, listOf(
                R.string.media,
                R.string.general_bigfile_desc
        )) {

            /**
             * Index of the highlighted tab. The setter refreshes both the old and the new row. For
             * example, moving from 0 to 1 rebinds row 0 so it drops its highlight and row 1 so it
             * gains it.
             */
            var choice = 0
                set(value) {
                    notifyItemChanged(field)
                    field = value
                    notifyItemChanged(field)
                }

            override fun setOnItemClick(v: View, position: Int) {
                choice = position
                super.setOnItemClick(v, position)
            }

            override fun convert(holder: BaseViewHolder, item: Int) {
                // Splits the strip evenly: with two tabs, each row takes half of rvTab's current
                // width.
                holder.itemView.layoutParams.width = findViewById<RecyclerView>(R.id.rvTab).width / data.size
                holder.setText(R.id.tvMain, item)
                // The hex literals are Long because they exceed Int range, so toInt turns them
                // into ARGB colour ints. The selected tab gets the darker colour.
                holder.setTextColor(R.id.tvMain, if (holder.adapterPosition == choice) 0xff333333.toInt() else 0xff777777.toInt())
                holder.setVisible(R.id.cursor, holder.adapterPosition == choice)
            }

        }
    }

    private fun tabMedia(): View {
        val rv = RecyclerView(context)
        // Three thumbnails per row.
        rv.layoutManager = GridLayoutManager(context, 3)
        rv.adapter = mediaAdapter
        // Quotes are doubled so the id stays inside the SQL literal
        val quotedId = userId?.replace("'", "''")
        // Selects only image and video messages, newest first. The filter column is _uid for
        // one-to-one chats and _gid for groups.
        val arrData = if (type == 0) {
            MyApplication.getInstance2().imClientManager.messagesProvider.getMessages(context, userId, "_uid='$quotedId' and (msgType=1 or msgType=6)  order by date desc")
        } else {
            MyApplication.getInstance2().imClientManager.groupsMessagesProvider.getMessages(context, userId, "_gid='$quotedId' and (msgType=1 or msgType=6)  order by date desc")
        }
        mediaAdapter.setList(arrData.dataList)
        return rv
    }

    private fun tabFile(): View {
        val rv = RecyclerView(context)
        rv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rv.adapter = fileAdapter
        // Quotes are doubled so the id stays inside the SQL literal
        val quotedId = userId?.replace("'", "''")
        // Same pattern as tabMedia, but limited to file messages.
        val arrData = if (type == 0) {
            MyApplication.getInstance2().imClientManager.messagesProvider.getMessages(context, userId, "_uid='$quotedId' and msgType=5  order by date desc",)
        } else {
            MyApplication.getInstance2().imClientManager.groupsMessagesProvider.getMessages(context, userId, "_gid='$quotedId' and msgType=5  order by date desc")
        }
        fileAdapter.setList(arrData.dataList)
        return rv
    }

}
