package com.velsavan.tracking.manager.userprofile;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velsavan.tracking.manager.TKRuntimeProperties;
import com.velsavan.tracking.utils.TKUtils;

import java.util.List;

/**
 * Reads the user's profile from the SDK agent server: POST /api3/user_profile with
 * {"packageName", "userId", "adjustId"}, answered {"err_code": "OK", "payback": bool,
 * "events": [{"event_name", "only_once"}]} ("NOT_FOUND" for an unknown user).
 */
public class TKUserProfileReader {
    static final String USER_PROFILE_API = "/api3/user_profile";
    private final Context context;

    public static class TKUserProfile {
        public String err_code;
        public boolean payback;
        public List<TKEventTrigger> events;
    }

    /**
     * An event the profile asks the app to send.
     */
    public static class TKEventTrigger {
        public String event_name;
        public boolean only_once;
    }

    public TKUserProfileReader(Context context) {
        this.context = context;
    }

    /**
     * Keys of the user: the server matches userId when set, else adjustId.
     */
    static JsonObject createUserRequest(Context context) {
        JsonObject request = new JsonObject();
        request.addProperty("packageName", context.getPackageName());
        request.addProperty("userId", TKRuntimeProperties.getUserId());
        request.addProperty("adjustId", TKRuntimeProperties.getAdjustId());
        return request;
    }

    /**
     * Blocking. Null when no user key is known yet or the server gives no usable answer.
     */
    public TKUserProfile loadUserProfile() {
        if (TKRuntimeProperties.getUserId() == null && TKRuntimeProperties.getAdjustId() == null) {
            return null;
        }
        return TKUtils.postToSdkAgentServer(USER_PROFILE_API, createUserRequest(context), TKUserProfile.class);
    }
}
