package com.velsavan.tracking.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.network.ZenHTTP;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class TKUtils {
    private static final Collection<String> STANDARD_EVENTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "purchase", "level_achieved", "ztk_ad_impression", "ztk_ad_click",
            "tutorial_begin", "tutorial_complete", "unlock_achievement", "complete_registration")));

    /**
     * The names TKEventDispatcher handles as standard events. An alias may not target them.
     */
    public static Collection<String> getAllStandardEvents() {
        return STANDARD_EVENTS;
    }

    /**
     * Posts the request JSON to the SDK agent server (sdkAgentServerUrl + apiPath, e.g.
     * "/api3/user_profile") and reads the answer as the given type. Blocking; null when the call
     * fails or the answer does not parse.
     */
    public static <T> T postToSdkAgentServer(String apiPath, JsonObject request, Class<T> responseType) {
        String url = ZenApp.INSTANCE.getServerInfo().getSdkAgentServerUrl() + apiPath;
        try {
            String body = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, request.toString(), url);
            if (body == null) {
                LogTool.e("ztk", "No response from %s", url);
                return null;
            }
            return new Gson().fromJson(body, responseType);
        } catch (Exception e) {
            LogTool.e("ztk", "Request to %s failed: %s", url, e.getLocalizedMessage());
            return null;
        }
    }
}
