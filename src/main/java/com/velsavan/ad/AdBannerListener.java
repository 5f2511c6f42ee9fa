package com.velsavan.ad;

/**
 * Banner events. The height is in dp.
 */
public interface AdBannerListener {
    void onAdHeightChanged(int heightDp);
}
