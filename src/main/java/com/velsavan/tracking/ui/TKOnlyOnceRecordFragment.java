package com.velsavan.tracking.ui;

import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.tracking.manager.TKEventDispatcher;
import com.velsavan.tracking.manager.TKManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Only Once Record: every recorded only-once key (event names and name@version keys), each with
 * a button clearing it so the event can be sent again.
 */
public class TKOnlyOnceRecordFragment extends TKListFragment {

    @Override
    List<ListItem> buildItems() {
        TKEventDispatcher dispatcher = TKManager.getInstance().getEventDispatcher();
        List<ListItem> items = new ArrayList<>();
        for (String key : dispatcher.getOnlyOnceRecords().keySet()) {
            items.add(new ButtonItem(key, "Clear", v -> {
                dispatcher.clearOnlyOnceRecordForKey(key);
                v.setEnabled(false);
            }));
        }
        return items;
    }
}
