/*
 * Builds a fixed list of DeviceTool readings, each a name and string value row, and shows it in a
 * ListView through ZenListViewAdapter. The readings are taken once in onCreate, so the list does
 * not update while the screen stays open.
 */
package com.velsavan.core.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.velsavan.core.ZenConfigManager;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.util.DeviceTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows what DeviceTool reports for this device.
 */
public class ZenDeviceToolActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<ListItem> items = new ArrayList<>();
        items.add(new BasicInfoItem("countryCode", DeviceTool.getCountryCode(this)));
        items.add(new BasicInfoItem("languageCode", DeviceTool.getLanguageCode()));
        // Numbers and booleans go through String.valueOf because each row holds two strings.
        items.add(new BasicInfoItem("memorySizeInMB", String.valueOf(DeviceTool.getMemorySizeInMB())));
        items.add(new BasicInfoItem("isInEU", String.valueOf(DeviceTool.isInEU(this))));
        items.add(new BasicInfoItem("isInUS", String.valueOf(DeviceTool.isInUS(this))));
        items.add(new BasicInfoItem("isRunningOnEmulator", String.valueOf(DeviceTool.isRunningOnEmulator())));
        // Shows the manifest meta-data value stored under ZenConfigManager's ad channel key.
        items.add(new BasicInfoItem("channel", DeviceTool.getManifestMetaDataString(this, ZenConfigManager.AD_CHANNEL_KEY)));
        ListView listView = new ListView(this);
        listView.setAdapter(new ZenListViewAdapter(items, this));
        setContentView(listView);
    }
}
