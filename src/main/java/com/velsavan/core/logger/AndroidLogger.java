/*
 * Logger that passes each level's tag and message straight to the matching android.util.Log call,
 * so messages show in logcat under the caller's tag.
 */
package com.velsavan.core.logger;

import android.util.Log;

/**
 * Default sink: writes to logcat.
 */
public class AndroidLogger implements Logger {
    @Override
    public void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
