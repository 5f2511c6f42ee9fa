/*
 * Receives EventBus events on background threads and turns them into tracking work. Consent and
 * HTML-dialog events are packed into a JsonObject and sent through TKManager.trackEvent, which
 * queues them on the SDK handler behind its initialized and enabled checks. Runtime id updates and
 * ad revenue go straight to the dispatcher instead, bypassing those checks. TKManager creates one
 * instance during initialization and registers it once.
 */
package com.velsavan.tracking.manager;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velsavan.core.ZenEvents;
import com.velsavan.core.util.DeviceTool;
import com.velsavan.tracking.message.AdRevenuePaidBase;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 用于订阅一些内核事件，把它们转化为埋点事件（如html dialog、用户协议等）
 */
public class TKManagerEventSender {
    /**
     * Captured once at construction. The null checks below matter only for the handlers that call
     * the dispatcher directly.
     */
    TKEventDispatcher eventDispatcher;
    TKManager tkManager;
    Context context;

    public TKManagerEventSender(Context context, TKManager tkManager, TKEventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
        this.tkManager = tkManager;
        this.context = context;
    }

    /**
     * ThreadMode.BACKGROUND keeps the device lookups below off the main thread; trackEvent then
     * queues the event again on the SDK handler.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUserConsentPrompted(ZenEvents.UserConsentPrompted e) {
        JsonObject params = new JsonObject();
        params.addProperty("consentType", e.consentedType);
        params.addProperty("privacyPolicyUrl", e.privacyPolicyUrl);
        params.addProperty("hasGotUserConsent", e.hasGotUserConsent);

        // Only the prompt event carries language and country; the accepted and link-viewed events
        // omit them.
        params.addProperty("language", DeviceTool.getLanguageCode());
        params.addProperty("country", DeviceTool.getCountryCode(context));
        tkManager.trackEvent("user_consent_prompted", params);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUserConsentAccepted(ZenEvents.UserConsentAccepted e) {
        JsonObject params = new JsonObject();
        params.addProperty("consentType", e.consentedType);
        params.addProperty("privacyPolicyUrl", e.privacyPolicyUrl);
        tkManager.trackEvent("user_consent_accepted", params);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUserConsentLinkViewed(ZenEvents.UserConsentLinkViewed e) {
        JsonObject params = new JsonObject();
        params.addProperty("url", e.url);
        params.addProperty("consentType", e.consentedType);
        params.addProperty("hasGotUserConsent", e.hasGotUserConsent);
        tkManager.trackEvent("user_consent_link_viewed", params);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onHTMLDialogShow(ZenEvents.OnHTMLDialogShow e) {
        JsonObject params = new JsonObject();
        params.addProperty("htmlPath", e.htmlPath);
        tkManager.trackEvent("html_dialog_show", params);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onHTMLDialogClose(ZenEvents.OnHTMLDialogClose e) {
        JsonObject params = new JsonObject();
        params.addProperty("htmlPath", e.htmlPath);
        // Show, close, action and link-viewed events all carry htmlPath, so the tracked events for
        // one dialog can be matched up.
        tkManager.trackEvent("html_dialog_close", params);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onHTMLDialogAction(ZenEvents.OnHTMLDialogAction e) {
        JsonObject params = new JsonObject();
        params.addProperty("htmlPath", e.htmlPath);
        params.addProperty("key", e.key);
        tkManager.trackEvent("html_dialog_action", params);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onHTMLDialogLinkViewed(ZenEvents.OnHTMLDialogLinkViewed e) {
        JsonObject params = new JsonObject();
        params.addProperty("htmlPath", e.htmlPath);
        params.addProperty("url", e.url);
        tkManager.trackEvent("html_dialog_linkviewed", params);
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onRuntimeUserIdUpdated(TKRuntimeProperties.RuntimeUserIdUpdated e) {
        if (eventDispatcher != null)
            eventDispatcher.checkAndSendAutoEvent();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onRuntimeAdjustIdUpdated(TKRuntimeProperties.RuntimeAdjustIdUpdated e) {
        if (eventDispatcher != null)
            eventDispatcher.checkAndSendAutoEvent();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onAdRevenuePaid(AdRevenuePaidBase e) {
        if (eventDispatcher != null)
            eventDispatcher.trackOnAdRevenuePaid(e.getRevenue());
    }
}
