/*
 * Lists the dispatcher's registered event names when the view is created. Tapping a row sends that
 * event through TKManager.
 */
package com.velsavan.tracking.ui;

import com.google.gson.JsonObject;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.tracking.manager.TKManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Test Events: one button per registered event, sending it with a test parameter.
 */
public class TKTriggerTestEventFragment extends TKListFragment {

    @Override
    List<ListItem> buildItems() {
        List<ListItem> items = new ArrayList<>();
        for (String eventName : TKManager.getInstance().getEventDispatcher().getRegisteredEvents()) {
            // Each row captures its own event name. Each tap builds a fresh {"test": true} object,
            // so repeated sends never share parameters.
            items.add(new ButtonItem(eventName, "Send", v -> {
                JsonObject params = new JsonObject();
                params.addProperty("test", true);
                TKManager.getInstance().trackEvent(eventName, params);
            }));
        }
        return items;
    }
}
