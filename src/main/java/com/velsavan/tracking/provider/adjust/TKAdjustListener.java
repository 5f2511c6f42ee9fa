package com.velsavan.tracking.provider.adjust;

/**
 * Gets the deeplinks Adjust reports (deferred or on launch).
 */
public interface TKAdjustListener {
    void onDeeplinkResponse(String deeplink);
}
