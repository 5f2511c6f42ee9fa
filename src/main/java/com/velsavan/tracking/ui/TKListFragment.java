/*
 * Base for the debug list screens. A subclass supplies the rows through buildItems, and each view
 * creation shows them in a new ListView with the shared list adapter.
 */
package com.velsavan.tracking.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.ListItem;

import java.util.List;

/**
 * A debug destination showing one list of items, built when its view is created.
 */
public abstract class TKListFragment extends Fragment {

    /**
     * This is called each time the view is created, so the rows reflect state at that moment.
     */
    abstract List<ListItem> buildItems();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ZenListViewAdapter(buildItems(), getContext()));
        return listView;
    }
}
