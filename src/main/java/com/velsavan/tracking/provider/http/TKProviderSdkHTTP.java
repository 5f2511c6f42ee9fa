package com.velsavan.tracking.provider.http;

import com.velsavan.tracking.manager.TKManager;

/**
 * The in-house HTTP provider "sdkHTTP" that TKManager always adds, posting to the SDK BI server.
 * It records every event, also those no config model names.
 */
public class TKProviderSdkHTTP extends TKProviderHTTP {

    @Override
    public String getProviderName() {
        return TKManager.ZENTRACKING_PROVIDER_SDK_SHTTP;
    }

    /**
     * TKManager builds this provider's model without the flag.
     */
    @Override
    public boolean isAutoRecord() {
        return true;
    }
}
