/*
 * Shows a strip of tabs above a ViewPager of WebViews, with one tab and one page for each bean in
 * the page list fetched in initView. tabAdapter holds the beans and views holds one WebView per
 * bean in the same order, so a single index selects both. choice is that shared index: tab clicks
 * and pager swipes both write it, and its setter repaints the tabs. The back and refresh buttons
 * act on the WebView at the pager's current item.
 */
package com.normerex.fragment

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.normerex.adapter.BaseAdapter
import com.normerex.network.HttpClient
import com.normerex.network.request.BaseRequest
import com.normerex.network.response.GetPageListResponse
import com.normerex.util.H5Util
import com.renvovan.rainbowchat.R
import kotlinx.android.synthetic.main.fragment_zone.*

class ZoneFragment(private val webChromeClient: WebChromeClient? = null) : BaseFragment(R.layout.fragment_zone) {

    private val tabAdapter = object :
        BaseAdapter<GetPageListResponse.Bean>(R.layout.item_zone_tab) {
        init {
            setOnItemClickListener { _, _, position ->
                choice = position
                val bean=getItem(position)
                // A tab whose bean has a null url is highlighted, but the pager stays on the page
                // it was showing.
                if (bean.url != null) vpMain.currentItem = position
            }
        }

        override fun convert(holder: BaseViewHolder, item: GetPageListResponse.Bean) {
            // This is an integer split, so a 1080 px strip over 7 tabs gives 154 px each with 2 px
            // left over; data.size is never zero here because convert only runs for existing
            // items.
            holder.itemView.layoutParams.width = rvTab.width / data.size
            holder.setTextColor(
                R.id.tvMain,
                if (holder.layoutPosition == choice) 0xFF4C7DFF.toInt() else 0xFF777777.toInt()
            )
            holder.setGone(R.id.cursor, holder.layoutPosition != choice)
            holder.setText(R.id.tvMain,item.title)
        }
    }
    var views: ArrayList<WebView> = ArrayList()
    var choice: Int = 0
        set(value) {
            // Both the row losing the highlight and the row gaining it are rebound; setting an
            // unchanged value rebinds the same row twice.
            val old = field
            field = value
            tabAdapter.notifyItemChanged(old)
            tabAdapter.notifyItemChanged(value)
        }

    override fun initView() {
        // The pager is notified last, after views has been refilled to match the new tab list.
        doPost(HttpClient.api.getPageList(BaseRequest())) {
            tabAdapter.setList(it)
            views.clear()
            it.forEach { bean ->
                val view = WebView(requireContext())
                H5Util.initWebView(requireContext(), view, bean.url)
                // The optional client from the constructor is shared by every page.
                if (webChromeClient != null) view.webChromeClient = webChromeClient
                views.add(view)
            }
            viewPagerAdapter.notifyDataSetChanged()
        }
        rvTab.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rvTab.adapter = tabAdapter
        ivBack.setOnClickListener {
            // Goes back in the current page's own history, not in the fragment stack.
            // Until the page list has loaded (or when it is empty) there is no page to act on.
            views.getOrNull(vpMain.currentItem)?.goBack()
        }
        ivRefresh.setOnClickListener {
            // Taps are ignored until the 1000 ms spin ends and onAnimationEnd re-enables the
            // button.
            ivRefresh.isEnabled=false
            ivRefresh.startAnimation(
                RotateAnimation(
                    0F,
                    360F,
                    Animation.RELATIVE_TO_SELF,
                    0.5F,
                    Animation.RELATIVE_TO_SELF,
                    0.5F
                ).apply {
                    interpolator = LinearInterpolator()
                    duration = 1000
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                        }
                        override fun onAnimationEnd(animation: Animation?) {
                            ivRefresh.isEnabled=true
                        }
                        override fun onAnimationRepeat(animation: Animation?) {
                        }
                    })
                })
            // Only the visible page is reloaded; when no pages are loaded, nothing happens.
            views.getOrNull(vpMain.currentItem)?.reload()
        }
        vpMain.adapter = viewPagerAdapter
        vpMain.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                choice = position
            }
        })
    }


    // The pages are the stored WebViews themselves, each returned as its own key and matched by
    // identity, so a page is reused rather than recreated.
    private val viewPagerAdapter: PagerAdapter = object : PagerAdapter() {
        override fun getCount(): Int {
            return views.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(views[position])
            return views[position]
        }

        // The view is only detached and stays in views, so its loaded page survives being scrolled
        // off.
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(views[position])
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }
    }
}
