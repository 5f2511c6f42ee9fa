/*
 * Header row item that inflates the section layout and sets its title text.
 */
package com.velsavan.core.ui.listview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsavan.core.R;

/**
 * A section header.
 */
public class SectionItem extends ListItem {
    private final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    @Override
    public int getType() {
        return TYPE_SECTION;
    }

    @Override
    public View setupItemView(LayoutInflater inflater, ViewGroup parent) {
        // With attachToRoot false, inflate returns the row itself, unattached, and the caller adds
        // it to parent.
        View view = inflater.inflate(R.layout.zen_list_item_section, parent, false);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        return view;
    }
}
