/*
 * Shows a list of ListItem objects in a full-screen fragment, with an optional timed close. The
 * static start methods put the list in a static map keyed by its hashCode and pass only that key
 * and the title through the Intent. onCreate reads the key back and hands the stored list to
 * ZenCommonListFragment.
 */
package com.velsavan.core.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velsavan.core.ui.listview.ListItem;

import java.util.HashMap;
import java.util.List;

public class ZenCommonListActivity extends AppCompatActivity {

    private static final String CommonListFragmentTag = "CommonListFragment";
    /**
     * Lists with equal contents have equal hashCodes and share one key, so a later put replaces
     * the earlier list; an empty list maps to key 1.
     */
    private static HashMap<Integer, List<ListItem>> itemMap = new HashMap<>();

    public static void startCommonListActivity(List<ListItem> items, String title, Context context) {
        Intent intent = new Intent(context, ZenCommonListActivity.class);
        itemMap.put(items.hashCode(), items);
        intent.putExtra("index", items.hashCode());
        intent.putExtra("title", title);

        context.startActivity(intent);
    }

    public static void startCommonListActivity(List<ListItem> items, String title, int autoCloseDelay, Context context) {
        Intent intent = new Intent(context, ZenCommonListActivity.class);
        itemMap.put(items.hashCode(), items);
        intent.putExtra("index", items.hashCode());
        intent.putExtra("title", title);
        // Delay in milliseconds before the activity finishes itself; 0 or less means it never
        // closes on its own.
        intent.putExtra("autoClose", autoCloseDelay);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int index = getIntent().getIntExtra("index", 0);
        // A missing index extra reads as 0; if the key is not in the map, for example after a new
        // process starts with an empty static map, nothing is shown.
        if (itemMap.containsKey(index)) {
            String title = getIntent().getStringExtra("title");
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(CommonListFragmentTag);
            // On recreation the fragment manager restores the existing fragment, so a new one is
            // added only when none carries the tag.
            if (fragment == null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(android.R.id.content, new ZenCommonListFragment(itemMap.get(index), title), CommonListFragmentTag);
                transaction.commit();
            }
            int autoClose = getIntent().getIntExtra("autoClose", 0);
            if (autoClose > 0) {
                Handler handler = new Handler(getMainLooper());
                // finish is posted to the main looper; a delay of 3000 closes the screen three
                // seconds after creation.
                handler.postDelayed(() -> {
                    finish();
                }, autoClose);
            }
        }
    }

}
