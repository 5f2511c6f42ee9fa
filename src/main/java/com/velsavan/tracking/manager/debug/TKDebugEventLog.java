/*
 * Immutable snapshot of one tracked event for debug display. The constructor deep-copies each JSON
 * argument, so later changes to the sources cannot alter the log, and it records the creation
 * time. The two factories differ only in whether standard params are recorded.
 */
package com.velsavan.tracking.manager.debug;

import com.google.gson.JsonObject;
import com.velsavan.tracking.model.po.TKEventRecorderModel;

/**
 * One event a provider accepted, as the debug screens show it. The JSON objects are copies: the
 * common params passed in can be a provider's shared cached object.
 */
public class TKDebugEventLog {
    public final String providerName;
    public final String recorderModel;
    public final String eventName;
    public final JsonObject standardParams;
    public final JsonObject commonParams;
    public final JsonObject params;
    /**
     * Set at construction, in epoch milliseconds.
     */
    public final long time = System.currentTimeMillis();

    private TKDebugEventLog(String providerName, TKEventRecorderModel recorderModel, String eventName,
                            JsonObject standardParams, JsonObject commonParams, JsonObject params) {
        this.providerName = providerName;
        // Null for auto-recorded events.
        this.recorderModel = String.valueOf(recorderModel);
        this.eventName = eventName;
        this.standardParams = copy(standardParams);
        this.commonParams = copy(commonParams);
        this.params = copy(params);
    }

    private static JsonObject copy(JsonObject o) {
        // Uses Gson's deepCopy, and null stays null, so absent param groups remain null.
        return o == null ? null : o.deepCopy();
    }

    public static TKDebugEventLog createStandardEventLog(String providerName, TKEventRecorderModel recorderModel, String eventName,
                                                         JsonObject standardParams, JsonObject commonParams, JsonObject params) {
        return new TKDebugEventLog(providerName, recorderModel, eventName, standardParams, commonParams, params);
    }

    public static TKDebugEventLog createEventLog(String providerName, TKEventRecorderModel recorderModel, String eventName,
                                                 JsonObject commonParams, JsonObject params) {
        // Standard params are always null for logs built through this factory.
        return new TKDebugEventLog(providerName, recorderModel, eventName, null, commonParams, params);
    }

    @Override
    public String toString() {
        // Shows only the provider, name and params, for example "[p] login {"k":1}"; the standard
        // and common params are left out.
        return "[" + providerName + "] " + eventName + " " + params;
    }
}
