package com.velsavan.tracking.wrapper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.LogTool;
import com.velsavan.tracking.manager.TKManager;

/**
 * Base of the game-facing tracking wrappers; its statics take parameters as JSON strings.
 */
public class TKWrapper {

    /**
     * A null or empty string sends no parameters; a string that is not a JSON object drops the
     * event with an error.
     */
    public static void trackEvent(String eventName, String paramsJson) {
        JsonObject params;
        try {
            params = (paramsJson == null || paramsJson.isEmpty()) ? new JsonObject() : JsonParser.parseString(paramsJson).getAsJsonObject();
        } catch (Exception e) {
            LogTool.e("ztk", "TKWrapper.trackEvent %s dropped, invalid params: %s", eventName, paramsJson);
            return;
        }
        TKManager.getInstance().trackEvent(eventName, params);
    }
}
