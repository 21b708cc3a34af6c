// Stand-in for the wheel picker library's date wheel layout: holds an android.widget.DatePicker.
package com.github.gzuliyujiang.wheelpicker.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class DateWheelLayout extends FrameLayout {
    final android.widget.DatePicker datePicker;

    public DateWheelLayout(Context context) {
        super(context);
        datePicker = new android.widget.DatePicker(context);
        addView(datePicker);
    }

    public android.widget.DatePicker getDatePicker() {
        return datePicker;
    }

    // The stand-in shows year, month and day whatever the mode.
    public void setDateMode(int dateMode) {
    }
}
