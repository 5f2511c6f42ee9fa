/*
 * Base for providers that report events over HTTP. initWithModel creates a package queue named
 * after getProviderName. For each tracked event, sendHTTPEvent takes a new log id, builds a
 * TKHTTPPackage from the prod or beta url, the common params and the event params, and adds it to
 * that queue. Until init has succeeded the queue is null, so events are dropped with an error log.
 * showDebugView opens a screen that lists a copy of the queued packages.
 */
package com.velsavan.tracking.provider.http;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.model.po.TKProviderModel;
import com.velsavan.tracking.serializable.TKPackageQueue;
import com.velsavan.tracking.ui.TKPackageQueueActivity;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class TKProviderHTTP extends TKProvider {

    protected TKProviderHTTP() {
    }

    /**
     * Override this method to identify your http provider's identifier.
     *
     * @return name of this provider which is unique.
     */
    @Override
    public abstract String getProviderName();

    protected TKPackageQueue queue;

    /**
     * initialize provider with queue and queue processor.
     *
     * @return bool success flag of initialization.
     */
    @Override
    public boolean initWithModel(Context context, TKProviderModel model) {
        // The base init always runs first and resets the session id and log counter. When the
        // model is null the method returns false and the queue stays null.
        super.initWithModel(context, model);
        if (model == null) {
            LogTool.e("ztk", "TKProviderHTTP.initWithModel, failed to init with invalid model.");
            return false;
        }
        queue = new TKPackageQueue();
        // The queue is keyed by the provider name, so each HTTP provider needs a distinct name.
        queue.initWithQueue(getProviderName());
        LogTool.i("ztk", "TKProviderHTTP.initWithModel, init package queue for provider: %s", getProviderName());
        return true;
    }

    /**
     * Returns the production or beta url of the events datasource.
     *
     * @return url of the event.
     */
    public String getUrl() {
        // The url is chosen on each call, so packages built after the production flag changes
        // carry the other url.
        if (isProduction()) {
            return getModel().prodUrl;
        } else {
            return getModel().betaUrl;
        }
    }

    @Override
    public void showDebugView(Context context) {
        Intent anIntent = new Intent(context, TKPackageQueueActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("providerName", getProviderName());
        // A null queue gives an empty list, which lets the debug screen open before init.
        bundle.putSerializable("packageList", (Serializable) (queue == null ? new ArrayList<>() : queue.getQueueCopy()));
        anIntent.putExtras(bundle);
        context.startActivity(anIntent);
    }

    @Override
    public String getSDKVersion() {
        return ZenApp.getSdkVersion();
    }

    /**
     * Wraps the event into an http package and adds it to the queue.
     *
     * @param eventName    name of the event.
     * @param originParams data for event.
     */
    protected void sendHTTPEvent(String eventName, JsonObject originParams) {
        try {
            // The id must be raised before getCommonParams runs, because logId only appears once
            // it is above zero. The first event of a session gets "<sessionId>-1", the second
            // "<sessionId>-2".
            generateNewLogId();
            TKHTTPPackage httpPackage = new TKHTTPPackage(getUrl(), eventName, getCommonParams(), originParams);
            // Any exception here is caught and logged and the event is lost. This includes a null
            // queue or null model before init.
            queue.addPackage(httpPackage);
        } catch (Exception e) {
            e.printStackTrace();
            LogTool.e("ztk", "Failed to add HTTP package for event %s, with error: %s", eventName, e.getLocalizedMessage());
        }
    }

    @Override
    public boolean hasDebugView() {
        return true;
    }

    @Override
    public boolean trackEvent(TKEventRecorderModel recorderModel, String eventName, JsonObject originParams) {
        sendHTTPEvent(eventName, originParams);
        // This returns true even when sendHTTPEvent failed, because that method swallows its own
        // errors.
        return true;
    }

    @Override
    public boolean trackStandardPurchase(TKEventRecorderModel recorderModel, float price, String currency, JsonObject originParams) {
        // Working on a copy keeps the caller's object unchanged. A null originParams throws here,
        // outside the try in sendHTTPEvent.
        JsonObject params = originParams.deepCopy();
        // For example, a price of 4.99 in "USD" adds "revenue": 4.99 and "currency": "USD". Keys
        // with these names that were already in the params are overwritten.
        params.addProperty("revenue", price);
        params.addProperty("currency", currency);
        sendHTTPEvent("purchase", params);
        return true;
    }

    @Override
    public boolean trackStandardLevelAchieved(TKEventRecorderModel recorderModel, int level, JsonObject originParams) {
        JsonObject params = originParams.deepCopy();
        // For example, level 3 is sent as the event "level_achieved" with "level": 3 added to a
        // copy of the params.
        params.addProperty("level", level);
        sendHTTPEvent("level_achieved", params);
        return true;
    }
}
