package com.velsavan.tracking.manager.useract;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velsavan.tracking.manager.TKRuntimeProperties;
import com.velsavan.tracking.manager.protocol.TKSDKEvent;
import com.velsavan.tracking.utils.TKUtils;

import java.util.ArrayList;

/**
 * Reads a user's act events from the SDK agent server: POST /api3/user_act_events with
 * {"packageName", "userId"}, answered {"err_code": "OK", "events": [TKSDKEvent...]}.
 */
public class TKUserActEventsReader {
    static final String USER_ACT_EVENTS_API = "/api3/user_act_events";
    private final Context context;

    public static class TKUserActEventsResponse {
        public String err_code;
        public ArrayList<TKSDKEvent> events;
    }

    public TKUserActEventsReader(Context context) {
        this.context = context;
    }

    /**
     * Blocking. Null when the server gives no usable answer.
     */
    public TKUserActEventsResponse loadUserActEvents(String userId) {
        JsonObject request = new JsonObject();
        request.addProperty("packageName", context.getPackageName());
        request.addProperty("userId", userId);
        return TKUtils.postToSdkAgentServer(USER_ACT_EVENTS_API, request, TKUserActEventsResponse.class);
    }

    /**
     * The events of the current user, for the debug screen.
     */
    public TKUserActEventsResponse loadUserActDebugEvents() {
        return loadUserActEvents(TKRuntimeProperties.getUserId());
    }
}
