package com.velsavan.tracking.manager;

import com.velsavan.tracking.model.po.TKEvent;

/**
 * Events the SDK itself sends (Adjust deeplink launches and responses). They go only to the
 * in-house sdkHTTP provider, and like any track call they are dropped while TKManager is not
 * initialised or not enabled.
 */
public class TKInternalManager {

    public static void trackSDKEventWithSdkHttp(TKEvent event) {
        TKManager.getInstance().trackEventByProvider(TKManager.ZENTRACKING_PROVIDER_SDK_SHTTP, event);
    }
}
