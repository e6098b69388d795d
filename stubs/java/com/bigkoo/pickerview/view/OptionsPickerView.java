// Stand-in for Android-PickerView 4.x's OptionsPickerView: a bottom dialog with up to three linked wheels.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.contrarywind.view.WheelView;

import java.util.List;

public class OptionsPickerView<T> {
    private final OptionsPickerBuilder builder;
    private final Dialog dialog;
    private final TextView submit;
    private final WheelView wheel1, wheel2, wheel3;
    private List<List<T>> options2;
    private List<List<List<T>>> options3;

    public OptionsPickerView(OptionsPickerBuilder builder) {
        this.builder = builder;
        // This stub always shows the picker in its own Dialog; the library's OptionsPickerView by
        // default adds its view to the activity's decor view and uses a dialog only when
        // isDialog(true) is set.
        dialog = new Dialog(builder.context);
        LinearLayout wheels = new LinearLayout(builder.context);
        wheels.setBackgroundColor(builder.bgColor);
        wheel1 = wheel(wheels);
        wheel2 = wheel(wheels);
        wheel3 = wheel(wheels);
        LinearLayout title = new LinearLayout(builder.context);
        title.setBackgroundColor(builder.titleBgColor);
        TextView cancel = button("取消", builder.cancelColor);
        cancel.setOnClickListener(v -> dialog.dismiss());
        submit = button("确定", builder.submitColor);
        submit.setOnClickListener(v -> {
            builder.listener.onOptionsSelect(wheel1.getCurrentItem(), wheel2.getCurrentItem(), wheel3.getCurrentItem(), v);
            dialog.dismiss();
        });
        title.addView(cancel);
        title.addView(new TextView(builder.context), new LinearLayout.LayoutParams(0, 1, 1f));
        title.addView(submit);
        wheel1.setOnValueChangedListener((p, oldVal, newVal) -> link(builder.restoreItem ? 0 : wheel2.getCurrentItem(), builder.restoreItem ? 0 : wheel3.getCurrentItem()));
        wheel2.setOnValueChangedListener((p, oldVal, newVal) -> link3(builder.restoreItem ? 0 : wheel3.getCurrentItem()));
        LinearLayout root = new LinearLayout(builder.context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.addView(wheels, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(builder.bgColor));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private TextView button(String text, int color) {
        TextView button = new TextView(builder.context);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int pad = (int) (14 * builder.context.getResources().getDisplayMetrics().density);
        button.setPadding(pad, pad, pad, pad);
        return button;
    }

    private WheelView wheel(LinearLayout parent) {
        WheelView wheel = new WheelView(builder.context);
        wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, builder.textSizeSp, builder.context.getResources().getDisplayMetrics()));
        wheel.setTextColor(builder.textColorCenter);
        parent.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }

    // Each wheel after the first shows the children of the item chosen in the wheel before it; a missing level is hidden.
    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        options2 = options2Items;
        options3 = options3Items;
        wheel1.setAdapter(new ArrayWheelAdapter<T>(options1Items));
        wheel1.setCurrentItem(builder.option1);
        link(builder.option2, builder.option3);
    }

    private void link(int index2, int index3) {
        fill(wheel2, at(options2, wheel1.getCurrentItem()), index2);
        link3(index3);
    }

    private void link3(int index3) {
        fill(wheel3, at(at(options3, wheel1.getCurrentItem()), wheel2.getCurrentItem()), index3);
    }

    private static <E> E at(List<E> list, int index) {
        return list != null && index < list.size() ? list.get(index) : null;
    }

    private void fill(WheelView wheel, List<T> items, int index) {
        wheel.setVisibility(items == null ? WheelView.GONE : WheelView.VISIBLE);
        if (items != null) wheel.setAdapter(new ArrayWheelAdapter<T>(items));
        wheel.setCurrentItem(items == null ? 0 : index);
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    // Test hook: turns the wheels to these positions and presses 确定.
    public void select(int option1, int option2, int option3) {
        wheel1.setCurrentItem(option1);
        link(option2, option3);
        submit.performClick();
    }
}
