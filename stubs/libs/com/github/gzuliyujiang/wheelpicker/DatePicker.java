// Stand-in for the wheel picker library's DatePicker: a Dialog with an android.widget.DatePicker and
// an OK button that reports the date (month 1-12) to the listener.
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;

import com.github.gzuliyujiang.wheelpicker.widget.DateWheelLayout;

public class DatePicker extends Dialog {

    public interface OnDatePickedListener {
        void onDatePicked(int year, int month, int day);
    }

    private final DateWheelLayout wheelLayout;
    private OnDatePickedListener onDatePickedListener;

    public DatePicker(Activity activity) {
        super(activity);
        wheelLayout = new DateWheelLayout(activity);
        Button ok = new Button(activity);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            dismiss();
            if (onDatePickedListener != null) {
                android.widget.DatePicker dp = wheelLayout.getDatePicker();
                onDatePickedListener.onDatePicked(dp.getYear(), dp.getMonth() + 1, dp.getDayOfMonth());
            }
        });
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(wheelLayout);
        content.addView(ok);
        setContentView(content);
    }

    public DateWheelLayout getWheelLayout() {
        return wheelLayout;
    }

    public void setOnDatePickedListener(OnDatePickedListener listener) {
        this.onDatePickedListener = listener;
    }
}
