/*
 * Each implementation must supply every method here. TortaNix calls the six lifecycle methods and
 * five event methods on each registered provider, in the order the providers were added; the other
 * methods have no caller in TortaNix.
 */
package com.brilano.tracking;

import android.os.Bundle;

import java.util.HashMap;

/**
 * A tracking back end registered with TortaNix.AddTrackingProviders: game events and the game
 * activity's lifecycle.
 */
public interface ITrackingProvider {
    /**
     * TortaNix passes the same HashMap reference to each provider in turn, so a provider that
     * changes the map changes what later providers receive.
     */
    void onEventCommon(String eventName, HashMap<String, String> values);

    void onEventSocialLogin(String type, String userId);

    /**
     * The price is a float and the currency is a separate string; TortaNix forwards both from the
     * game unchanged.
     */
    void onEventPurchase(String productId, String orderId, float price, String currencyType, String socialUserId, String userId);

    void onResume();

    void onPause();

    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onStop();

    void onDestroy();

    void setExistingUser(boolean user);

    void logAdImpressionEvent(String networkName);

    void logAdClickEvent(String networkName);

    void logRateEvent(String itemId, String itemType, String contentData, int contentViewId, float currentPrice);

    void logSubscribeEvent(String itemId, String contentData, float currentPrice);

    void logStartTrialEvent(String itemId, String contentData, float currentPrice);

    void logContactEvent();

    void logSpendCreditsEvent(String itemId, String itemType, String contentData, float currentCredits);

    void setUserProperty(String key, String value);

    void logLevelAchieveEvent(String level, String socialUserId, String userId);

    void logCompleteTutorialEvent(String contentData, String contentId, boolean isSuccess);

    void logUnlockAchievementEvent(String contentId);
}
