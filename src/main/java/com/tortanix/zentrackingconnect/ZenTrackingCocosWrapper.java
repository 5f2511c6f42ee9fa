/*
 * Connects the game's tracking calls to TKManager, turning each event's arguments into a Gson
 * JsonObject of properties. Only common events, purchases, level achievements, tutorial completion
 * and achievement unlocks are forwarded. Every other ITrackingProvider callback, and every
 * lifecycle callback, has an empty body. Static helpers read advertising identifiers from
 * ZenRuntimeProperties and open TKManager's debug view on the current Cocos activity.
 */
package com.tortanix.zentrackingconnect;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.wrapper.TKWrapper;
import com.brilano.tracking.ITrackingProvider;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.HashMap;
import java.util.Map;

public class ZenTrackingCocosWrapper extends TKWrapper implements ITrackingProvider {

    /**
     * Get Adjust ID (Android Only)
     * @return ADID
     */
    public static String getAdjustId() {
        return ZenRuntimeProperties.getAdjustId();
    }

    /**
     * Get GPS Adid (Only Android)
     *
     * @return android gps google advertiser id
     */

    public static String getGpsAdid() {
        return ZenRuntimeProperties.getGpsAdid();
    }

    @Override
    public void onEventCommon(String eventName, HashMap<String, String> values) {
        JsonObject properties = new JsonObject();
        // Each map entry becomes a string property. Gson stores a null value as JSON null. A null
        // map throws before anything is tracked.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            properties.addProperty(entry.getKey(), entry.getValue());
        }
        TKManager.getInstance().trackEvent(eventName, properties);
    }

    /**
     * Social logins are accepted but not forwarded.
     */
    @Override
    public void onEventSocialLogin(String type, String userId) {
    }

    @Override
    public void onEventPurchase(String productId, String orderId, float price, String currencyType, String socialUserId, String userId) {
        JsonObject properties = new JsonObject();
        properties.addProperty("productId", productId);
        // price and currencyType are passed as separate arguments and are not copied into properties.
        properties.addProperty("orderId", orderId);
        properties.addProperty("socialUserId", socialUserId);
        properties.addProperty("userId", userId);
        // Price and currency go to trackStandardPurchase as their own arguments. The ids travel in
        // properties.
        TKManager.getInstance().trackStandardPurchase(price, currencyType, properties);
    }

    /**
     * The lifecycle callbacks from here through onDestroy do nothing in this provider.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * The calls from setExistingUser through setUserProperty are received and dropped.
     */
    @Override
    public void setExistingUser(boolean user) {
    }

    @Override
    public void logAdImpressionEvent(String networkName) {
    }

    @Override
    public void logAdClickEvent(String networkName) {
    }

    @Override
    public void logRateEvent(String itemId, String itemType, String contentData, int contentViewId, float currentPrice) {
    }

    @Override
    public void logSubscribeEvent(String itemId, String contentData, float currentPrice) {
    }

    @Override
    public void logStartTrialEvent(String itemId, String contentData, float currentPrice) {
    }

    @Override
    public void logContactEvent() {
    }

    @Override
    public void logSpendCreditsEvent(String itemId, String itemType, String contentData, float currentCredits) {
    }

    @Override
    public void setUserProperty(String key, String value) {
    }

    @Override
    public void logLevelAchieveEvent(String level, String socialUserId, String userId) {
        JsonObject properties = new JsonObject();
        properties.addProperty("socialUserId", socialUserId);
        properties.addProperty("userId", userId);
        // level must be a decimal integer string, for example "7" becomes 7. Other text makes
        // Integer.parseInt throw NumberFormatException, and the event is not sent.
        TKManager.getInstance().trackStandardLevelAchieved(Integer.parseInt(level), properties);
    }

    @Override
    public void logCompleteTutorialEvent(String contentData, String contentId, boolean isSuccess) {
        JsonObject properties = new JsonObject();
        properties.addProperty("contentData", contentData);
        properties.addProperty("contentId", contentId);
        // The success flag is stored as a JSON boolean. contentId is both a property and the
        // direct argument.
        properties.addProperty("success", isSuccess);
        TKManager.getInstance().trackStandardTutorialComplete(contentId, properties);
    }

    @Override
    public void logUnlockAchievementEvent(String contentId) {
        JsonObject properties = new JsonObject();
        // The achievement is tracked with an empty property object.
        TKManager.getInstance().trackStandardUnlockAchievement(contentId, properties);
    }

    public static void showDebugView() {
        // Cocos2dxActivity.getContext() is cast to Activity, so it must return an Activity, or a
        // ClassCastException is thrown.
        TKManager.getInstance().showDebugView((Activity) Cocos2dxActivity.getContext());
    }
}
