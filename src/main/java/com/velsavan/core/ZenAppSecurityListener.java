package com.velsavan.core;

public interface ZenAppSecurityListener {
    /**
     * Called on the sdkWorker thread.
     */
    void onCheckInChinaMainland(boolean isInChina);
}
