package com.velsavan.tracking.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavan.core.ui.ZenCommonListFragment;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.tracking.serializable.TKPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the snapshot of a provider's package queue passed in under "packageList" (extra
 * "providerName" names the provider): one row per package, event name and its JSON.
 */
public class TKPackageQueueActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String providerName = (String) getIntent().getSerializableExtra("providerName");
        List<TKPackage> packageList = (List<TKPackage>) getIntent().getSerializableExtra("packageList");
        List<ListItem> items = new ArrayList<>();
        for (TKPackage tkPackage : packageList) {
            items.add(new BasicInfoItem(tkPackage.getEventName(), tkPackage.getJson()));
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ZenCommonListFragment(items, "Package queue of " + providerName + " (" + items.size() + ")"))
                    .commit();
        }
    }
}
