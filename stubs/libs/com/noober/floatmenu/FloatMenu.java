// Stand-in for the FloatMenu library: a PopupWindow listing the items, shown at a point or under a
// target view, that reports the clicked item's position to the listener.
package com.noober.floatmenu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FloatMenu {

    public interface OnItemClickListener {
        void onClick(View v, int position);
    }

    private final Activity activity;
    private final int itemWidthDp;
    private View targetView;
    private final List<MenuItem> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public FloatMenu(Activity activity, int itemWidthDp) {
        this(activity, null, itemWidthDp);
    }

    public FloatMenu(Activity activity, View targetView, int itemWidthDp) {
        this.activity = activity;
        this.targetView = targetView;
        this.itemWidthDp = itemWidthDp;
    }

    public void items(List<MenuItem> menuItems) {
        items.clear();
        items.addAll(menuItems);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    public void show() {
        if (targetView != null)
            createPopup().showAsDropDown(targetView);
    }

    public void show(Point point) {
        createPopup().showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START, point.x, point.y);
    }

    private PopupWindow createPopup() {
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        PopupWindow popup = new PopupWindow(list, (int) (itemWidthDp * density), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = items.get(i);
            TextView tv = new TextView(activity);
            tv.setText(item.getItem());
            tv.setTextColor(Color.BLACK);
            tv.setPadding(padding, padding, padding, padding);
            tv.setCompoundDrawablePadding(padding);
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getItemResId(), 0, 0, 0);
            final int position = i;
            tv.setOnClickListener(v -> {
                popup.dismiss();
                if (onItemClickListener != null)
                    onItemClickListener.onClick(v, position);
            });
            list.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return popup;
    }
}
