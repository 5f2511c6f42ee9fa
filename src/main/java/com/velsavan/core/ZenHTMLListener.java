package com.velsavan.core;

import android.app.Activity;

/**
 * Receives what the page shown by ZenHTMLActivity reports. Called on the UI thread.
 */
public interface ZenHTMLListener {
    /**
     * @param key the key the page's script reported, e.g. "accept", "exit" or "close"
     * @param activity the HTML dialog activity itself
     */
    void onHTMLResult(String key, Activity activity);

    void onFailure(String errorMessage);

    default void onLoadFinish(String url) {
    }
}
