/*
 * Serves a fixed list of views as pages. The key object for each page is the view itself, added to
 * the container when the pager needs that page and removed when the pager drops it.
 */
package com.normerex.adapter

import android.view.View
import android.view.ViewGroup

/**
 * Pages made of ready views, one page per view.
 */
class PagerAdapter(private val views: List<View>) : androidx.viewpager.widget.PagerAdapter() {
    override fun getCount(): Int = views.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(views[position])
        return views[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(views[position])
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
}
