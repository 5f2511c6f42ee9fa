package com.velsavan.core.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of the debug lists. Each call of setupItemView returns a fresh view.
 */
public abstract class ListItem {
    static final int TYPE_SECTION = 0;
    static final int TYPE_BASIC_INFO = 1;
    static final int TYPE_BUTTON = 2;
    static final int TYPE_CHECKBOX = 3;

    public static int GetItemTypeCount() {
        return 4;
    }

    public abstract int getType();

    /**
     * Whether the row itself reacts to clicks; rows with their own button or checkbox do not.
     */
    public boolean isEnabled() {
        return false;
    }

    public abstract View setupItemView(LayoutInflater inflater, ViewGroup parent);

    public void onItemClick(Context context, View view) {
    }
}
