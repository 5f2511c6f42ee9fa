/*
 * An ad module registered under ZENAd that holds four listener lists: three for the full-screen
 * formats, looked up by their AD_TYPE_* names, and one for banners. The add methods append to a
 * list, and getListeners maps a format name to its live list. The debug view shows the Adjust id
 * and how many listeners each list holds.
 */
package com.velsavan.ad;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ad module. It keeps the game's listeners for each ad format; the mediation network that shows
 * the ads reports its events to the listeners of that format, in registration order.
 */
public class AdManager extends SDKModule {
    public static final String AD_TYPE_APP_OPEN = "appOpen";
    public static final String AD_TYPE_INTERSTITIAL = "interstitial";
    public static final String AD_TYPE_REWARDED_VIDEO = "rewardedVideo";

    /**
     * These are copy-on-write lists: each add copies the array, and a loop over a list sees only
     * the listeners present when it started. A listener added during a dispatch is first called on
     * the next event.
     */
    private final List<AdListener> appOpenListeners = new CopyOnWriteArrayList<>();
    private final List<AdListener> interstitialListeners = new CopyOnWriteArrayList<>();
    private final List<AdListener> rewardedVideoListeners = new CopyOnWriteArrayList<>();
    private final List<AdBannerListener> bannerListeners = new CopyOnWriteArrayList<>();

    public static AdManager getInstance() {
        return getOrCreateModuleByType(ModuleType.ZENAd, AdManager.class);
    }

    @Override
    public ModuleType getModuleType() {
        return ModuleType.ZENAd;
    }

    /**
     * It always reports ready, because the module has no set-up step to wait for.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public String getModuleVersion() {
        return ZenApp.getSdkVersion();
    }

    @Override
    public void showDebugView(@NonNull Activity activity) {
        List<ListItem> items = new ArrayList<>();
        // When no Adjust id is known, String.valueOf shows the text "null" instead of throwing.
        items.add(new BasicInfoItem("Adjust id", String.valueOf(getAdjustId())));
        // The rows appear in a fixed order (appOpen, interstitial, rewardedVideo) and are counted
        // through getListeners, so they match the lists that dispatch uses.
        for (String adType : new String[] {AD_TYPE_APP_OPEN, AD_TYPE_INTERSTITIAL, AD_TYPE_REWARDED_VIDEO}) {
            items.add(new BasicInfoItem(adType + " listeners", String.valueOf(getListeners(adType).size())));
        }
        items.add(new BasicInfoItem("banner listeners", String.valueOf(bannerListeners.size())));
        ZenCommonListActivity.startCommonListActivity(items, "ZenAd", activity);
    }

    public String getAdjustId() {
        return ZenRuntimeProperties.getAdjustId();
    }

    public void addAppOpenListener(AdListener listener) {
        appOpenListeners.add(listener);
    }

    public void addInterstitialListener(AdListener listener) {
        interstitialListeners.add(listener);
    }

    public void addRewardedVideoListener(AdListener listener) {
        rewardedVideoListeners.add(listener);
    }

    public void addBannerListener(AdBannerListener listener) {
        bannerListeners.add(listener);
    }

    /**
     * The listeners of one full-screen format (AD_TYPE_*), empty for an unknown one.
     */
    public List<AdListener> getListeners(String adType) {
        // A switch on a String throws NullPointerException when adType is null; the names are
        // matched exactly and are case-sensitive.
        switch (adType) {
            case AD_TYPE_APP_OPEN:
                return appOpenListeners;
            case AD_TYPE_INTERSTITIAL:
                return interstitialListeners;
            case AD_TYPE_REWARDED_VIDEO:
                return rewardedVideoListeners;
            default:
                // A new empty list is made on each call and is not kept, so adding to it registers
                // nothing.
                return new CopyOnWriteArrayList<>();
        }
    }

    public List<AdBannerListener> getBannerListeners() {
        // Returns the live list itself, so whatever callers add or remove here changes the
        // registrations.
        return bannerListeners;
    }
}
