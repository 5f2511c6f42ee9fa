/*
 * Row item that inflates the basic-info layout and fills its title and value text views from the
 * two strings given at construction.
 */
package com.velsavan.core.ui.listview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsavan.core.R;

/**
 * A label and value row; the value may be null.
 */
public class BasicInfoItem extends ListItem {
    private final String title;
    private final String value;

    public BasicInfoItem(String title, String value) {
        this.title = title;
        this.value = value;
    }

    @Override
    public int getType() {
        return TYPE_BASIC_INFO;
    }

    @Override
    public View setupItemView(LayoutInflater inflater, ViewGroup parent) {
        // String.valueOf turns a null value into the text "null", so the value view is never
        // handed null.
        View view = inflater.inflate(R.layout.zen_list_item_basic_info, parent, false);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.value)).setText(String.valueOf(value));
        return view;
    }
}
