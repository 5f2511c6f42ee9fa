/*
 * Row item with a title, an optional subtitle and a checkbox whose state is kept in the item, so
 * each freshly inflated row starts from the last toggled state. Every toggle updates that state
 * and then calls onChanged, logging its exceptions rather than rethrowing them.
 */
package com.velsavan.core.ui.listview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velsavan.core.LogTool;
import com.velsavan.core.R;
import com.velsavan.core.ui.ZenCallable;

/**
 * A row with a checkbox; a toggle calls onChanged with the checkbox and its new state.
 */
public class CheckBoxItem extends ListItem {
    private final String title;
    private final String subtitle;
    /**
     * Not final, because the change listener writes the latest state back here.
     */
    private boolean checked;
    private final ZenCallable<View, Boolean> onChanged;

    public CheckBoxItem(String title, boolean checked, ZenCallable<View, Boolean> onChanged) {
        this(title, null, checked, onChanged);
    }

    public CheckBoxItem(String title, String subtitle, boolean checked, ZenCallable<View, Boolean> onChanged) {
        this.title = title;
        this.subtitle = subtitle;
        this.checked = checked;
        this.onChanged = onChanged;
    }

    @Override
    public int getType() {
        return TYPE_CHECKBOX;
    }

    @Override
    public View setupItemView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.zen_list_item_checkbox, parent, false);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        TextView subtitleView = view.findViewById(R.id.subtitle);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
        CheckBox checkBox = view.findViewById(R.id.check_box);
        // The state is set before the listener is attached, so restoring it does not fire
        // onChanged.
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener((button, isChecked) -> {
            // Stored before the callback runs, so the state is kept even when onChanged throws.
            checked = isChecked;
            try {
                onChanged.call(button, isChecked);
            } catch (Exception e) {
                LogTool.e("ZEN:", "CheckBoxItem %s action failed: %s", title, e.getMessage());
            }
        });
        return view;
    }
}
