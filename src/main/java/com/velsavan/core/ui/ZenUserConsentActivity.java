/*
 * Shows each user consent property as a row, with a button for properties that have an action, and
 * rebuilds the list whenever a UserConsentDataChanged event arrives.
 */
package com.velsavan.core.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenEvents;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug screen listing the user consent properties with their buttons; refreshed whenever the
 * consent data changes.
 */
public class ZenUserConsentActivity extends Activity {
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        refresh();
        // Registered after the first refresh and unregistered in onDestroy, so events reach this
        // activity only while it exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * MAIN thread mode runs the refresh on the UI thread even when the event is posted from
     * another thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserConsentDataChanged(ZenEvents.UserConsentDataChanged event) {
        refresh();
    }

    private void refresh() {
        List<ListItem> items = new ArrayList<>();
        for (ZenListProperty property : ZenApp.INSTANCE.getUserConsent().getProperties()) {
            if (property.getAction() == null) {
                items.add(new BasicInfoItem(property.getName(), property.getValue()));
            } else {
                items.add(new ButtonItem(property.getName(), property.getValue(), property.getActionTitle(), property.getAction(), this, true));
            }
        }
        // A new adapter replaces the old one each time, so the whole list is rebuilt rather than
        // updated in place.
        listView.setAdapter(new ZenListViewAdapter(items, this));
    }
}
