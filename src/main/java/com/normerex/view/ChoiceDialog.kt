package com.normerex.view

import android.app.AlertDialog
import android.content.Context

/**
 * A list of choices; a tap closes the dialog and hands the chosen item to onChoice.
 */
open class ChoiceDialog(context: Context, items: List<String>, onChoice: (String) -> Unit) {
    private val dialog = AlertDialog.Builder(context)
        .setItems(items.toTypedArray()) { _, which -> onChoice(items[which]) }
        .create()

    fun show() = dialog.show()
}
