/*
 * Opens the named SharedPreferences file in private mode, so only the calling app can access it.
 */
package com.velsavan.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesProvider {
    private static final String TAG = "zencore";

    public SharedPreferences getPreferences(String name, Context context) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
