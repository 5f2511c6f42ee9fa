package com.velsavan.ad;

/**
 * Full-screen ad events (app open, interstitial, rewarded video). adType names the ad format.
 */
public interface AdListener {
    void onAdOpened(String adType, String unitId);

    void onAdOpenFailed(String adType, String unitId);

    void onAdClosed(String adType, String unitId, boolean rewarded);
}
