/*
 * Renders the TKSDKEvent list that a caller stores in the fragment arguments under "events".
 */
package com.velsavan.tracking.ui;

import android.os.Parcelable;

import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.tracking.manager.protocol.TKSDKEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The user act events passed in under "events", one row each with its name@version.
 */
public class TKUserActEventsFragment extends TKListFragment {

    @Override
    List<ListItem> buildItems() {
        List<ListItem> items = new ArrayList<>();
        // requireArguments throws when the fragment was given no arguments.
        ArrayList<Parcelable> events = requireArguments().getParcelableArrayList("events");
        for (Parcelable p : events) {
            // Each element is cast back to TKSDKEvent, so the list must hold only those.
            TKSDKEvent event = (TKSDKEvent) p;
            // String.valueOf turns a null version into the text "null" instead of failing.
            items.add(new BasicInfoItem(event.name, String.valueOf(event.version)));
        }
        return items;
    }
}
