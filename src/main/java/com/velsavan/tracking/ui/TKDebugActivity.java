/*
 * Hosts the tracking debug navigation graph and then lets each registered provider that has a
 * debug view hook into it. Each such provider gets this activity, its fragment manager and the
 * graph's NavController. The NavHost is created only on a first launch; after recreation, the
 * restored fragment is looked up in the content container.
 */
package com.velsavan.tracking.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.velsavan.tracking.R;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.model.bo.TKProvider;

/**
 * Tracking debug screen: a NavHost on tk_debug_activity_nav, starting at TKDebugFragment. Each
 * provider with a debug view is told once the graph is up.
 */
public class TKDebugActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavHostFragment navHost;
        if (savedInstanceState == null) {
            navHost = NavHostFragment.create(R.xml.tk_debug_activity_nav);
            // commitNow runs the transaction synchronously, so the NavController already exists
            // when the providers get it below.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, navHost)
                    .setPrimaryNavigationFragment(navHost)
                    .commitNow();
        } else {
            // On recreation the fragment manager has already restored the NavHost, so it is
            // fetched rather than created again.
            navHost = (NavHostFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        NavController navController = navHost.getNavController();
        // This runs on every onCreate, including after a configuration change, so each provider is
        // called once per creation.
        for (TKProvider provider : TKManager.getInstance().getRegisteredProviders()) {
            if (provider.hasDebugView()) {
                provider.onDebugViewCreated(this, getSupportFragmentManager(), navController);
            }
        }
    }
}
