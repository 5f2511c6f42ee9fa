package com.tortanix.connect;

import androidx.multidex.MultiDexApplication;

/**
 * Multidex support comes from MultiDexApplication. This class adds no setup of its own.
 */
public class ZenMultiDexApplication extends MultiDexApplication {

    private static final String TAG = "libzensdk";

    @Override
    public void onCreate() {
        super.onCreate();
        // Do nothing here. Initialization will be done in ZenGameActivity.
    }
}
