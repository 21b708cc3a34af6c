/*
 * Base for fragments that inflate one fixed layout and then call initView once the view exists.
 * Subclasses build their UI inside initView. doPost wraps BaseViewModel.doPost with an optional
 * modal progress dialog held in loading. That dialog is dismissed on both failure and success
 * before the caller's callback runs.
 */
package com.normerex.fragment

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.normerex.BaseViewModel
import com.normerex.network.response.BaseResponse
import io.reactivex.Observable

/**
 * layoutId is the layout resource inflated as this fragment's view.
 */
abstract class BaseFragment constructor(private val layoutId: Int) : Fragment() {

    var loading: ProgressDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Passing false for attachToRoot leaves adding the view to container to the fragment
        // manager.
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Running initView here lets subclasses reach views that have already been inflated.
        initView()
    }

    fun <T> doPost(
        data: Observable<BaseResponse<T>>,
        showLoading: Boolean = false,
        failed: (Int) -> Unit = {},
        f: (T) -> Unit
    ) {
        if (showLoading)
            showLoading()
        BaseViewModel.doPost(data,
            { activity == null || activity?.isFinishing == true },
            {
                hideLoading()
                failed(it)
            },
            {
                hideLoading()
                f(it)
            })
    }

    fun showLoading(content: String = "") {
        // Cancelling any earlier dialog first keeps at most one open; the last flag, false, stops
        // the user from dismissing it.
        loading?.cancel()
        loading = ProgressDialog.show(context, "", content, true, false)
    }

    fun hideLoading() {
        loading?.cancel()
        loading = null
    }

    abstract fun initView()
}
