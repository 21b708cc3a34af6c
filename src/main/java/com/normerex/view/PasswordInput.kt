/*
 * Lays a row of six equal-width TextViews, split by five thin Views, under a transparent EditText
 * that fills the whole view, so touches and typing reach the EditText. Each text change redraws
 * the boxes from the text's length. At six characters the change calls the listener set by
 * addPasswordListener.
 */
package com.normerex.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A six-digit password entry: one box per digit, with a dot for each digit typed. The digits go
 * into editText, which lies invisibly over the boxes.
 */
class PasswordInput @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val editText = EditText(context)
    private val cells = List(LENGTH) { TextView(context) }
    private val lines = List(LENGTH - 1) { View(context) }
    private var listener: ((String) -> Unit)? = null

    init {
        val row = LinearLayout(context)
        // 48dp in pixels; for example, 144 on a density-3 screen.
        val height = (48 * resources.displayMetrics.density).toInt()
        cells.forEachIndexed { i, cell ->
            if (i > 0) row.addView(lines[i - 1], LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT))
            cell.gravity = Gravity.CENTER
            // Width 0 with weight 1 shares the row's width evenly among the boxes.
            row.addView(cell, LinearLayout.LayoutParams(0, height, 1f))
        }
        setLineColor(0xFFD8D8D8.toInt())
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Caps the text at six characters, so the listener fires when the sixth digit arrives.
        editText.filters = arrayOf(InputFilter.LengthFilter(LENGTH))
        editText.isCursorVisible = false
        // Alpha 0 hides the field but keeps it touchable and focusable.
        editText.alpha = 0f
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                cells.forEachIndexed { i, cell -> cell.text = if (i < s.length) "●" else "" }
                // Fires on every change that leaves six digits, such as after clear() and six new
                // digits. It does nothing while no listener is set.
                if (s.length == LENGTH) listener?.invoke(s.toString())
            }
        })
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** l gets the password each time all six digits are in. */
    fun addPasswordListener(l: (String) -> Unit) {
        // Replaces any earlier listener; only one is kept.
        listener = l
    }

    fun clear() {
        editText.setText("")
    }

    fun setLineColor(color: Int) {
        lines.forEach { it.setBackgroundColor(color) }
    }

    private companion object {
        const val LENGTH = 6
    }
}
