package com.normerex.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * A list adapter over one item layout. The adapter keeps its own copy of the given rows.
 */
abstract class BaseAdapter<T>(layoutResId: Int, data: List<T>? = null) :
    BaseQuickAdapter<T, BaseViewHolder>(layoutResId, data?.toMutableList())
