package com.normerex.view

import android.app.AlertDialog
import android.content.Context
import com.normerex.network.bean.ADBean
import com.renvovan.rainbowchat.R

/**
 * A message with an OK button that runs onOk, and a cancel button unless cancelText is null or
 * empty.
 */
class NormalDialog(
    context: Context,
    title: String?,
    message: String?,
    cancelText: String? = context.getString(R.string.general_cancel),
    okText: String? = context.getString(R.string.general_ok),
    onOk: () -> Unit
) : AlertDialog(context) {

    constructor(context: Context, bean: ADBean, onOk: () -> Unit) : this(context, bean.title, bean.content, onOk = onOk)

    init {
        setTitle(title)
        setMessage(message)
        setButton(BUTTON_POSITIVE, okText) { _, _ -> onOk() }
        if (!cancelText.isNullOrEmpty()) setButton(BUTTON_NEGATIVE, cancelText) { _, _ -> }
    }
}
