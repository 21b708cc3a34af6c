// Stand-in for the wheel picker library's OptionPicker: a Dialog with a single-choice ListView of the
// options' texts and an OK button that reports the chosen position and option to the listener.
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class OptionPicker extends Dialog {

    public interface OnOptionPickedListener {
        void onOptionPicked(int position, Object item);
    }

    private final ListView listView;
    private final List<Object> data = new ArrayList<>();
    private OnOptionPickedListener onOptionPickedListener;

    public OptionPicker(Activity activity) {
        super(activity);
        listView = new ListView(activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Button ok = new Button(activity);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            int position = listView.getCheckedItemPosition();
            if (position < 0 || position >= data.size())
                return;
            dismiss();
            if (onOptionPickedListener != null)
                onOptionPickedListener.onOptionPicked(position, data.get(position));
        });
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(ok);
        setContentView(content);
    }

    public void setData(List<?> options) {
        data.clear();
        data.addAll(options);
        List<String> texts = new ArrayList<>();
        for (Object o : data)
            texts.add(String.valueOf(o));
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, texts));
        if (!data.isEmpty())
            listView.setItemChecked(0, true);
    }

    public void setOnOptionPickedListener(OnOptionPickedListener listener) {
        this.onOptionPickedListener = listener;
    }
}
