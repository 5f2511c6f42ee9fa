package com.velsavan.tracking.manager.userprofile;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.tracking.manager.TKManager;

/**
 * Sends the events the user's profile triggers. Runs at init and whenever the user id or the
 * adjust id changes.
 */
public class TKAutoEventsHandler {
    private final Context context;

    public TKAutoEventsHandler(Context context) {
        this.context = context;
    }

    /**
     * The request runs on the app executor, so the dispatch thread never waits for the network.
     * Only-once triggers go through trackOnlyOnceEvent, the others through trackEvent.
     */
    public void checkAndSendAutoEvents() {
        ZenApp.INSTANCE.getExecutorService().submit(() -> {
            TKUserProfileReader.TKUserProfile profile = new TKUserProfileReader(context).loadUserProfile();
            if (profile == null || !"OK".equals(profile.err_code) || profile.events == null) {
                LogTool.d("ztk", "checkAndSendAutoEvents: no profile events.");
                return;
            }
            for (TKUserProfileReader.TKEventTrigger trigger : profile.events) {
                if (trigger.only_once) {
                    TKManager.getInstance().trackOnlyOnceEvent(trigger.event_name, new JsonObject());
                } else {
                    TKManager.getInstance().trackEvent(trigger.event_name, new JsonObject());
                }
            }
        });
    }
}
