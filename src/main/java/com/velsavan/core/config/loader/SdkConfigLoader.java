/*
 * Fetches the SDK's remote configuration. ParamBuilder gathers app, SDK and device details into a
 * JSON request, getResponseFromServer posts it synchronously to the URL given to the constructor
 * and parses the reply, and handleJsonResponse decides whether the reply is usable. The base
 * class's loadConfig runs those two steps in that order on a background executor and hands the
 * outcome to a listener.
 */
package com.velsavan.core.config.loader;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.core.util.DeviceTool;

import java.util.Objects;

public class SdkConfigLoader extends ZenConfigLoaderBase {
    private static final String TAG = "zencore SdkConfigLoader->";
    // version number for configs
    public static final long SDK_CONFIG_VERSION = 1;
    /**
     * Endpoint for the POST; set once by the constructor and not checked, so a null or malformed
     * URL only shows up as a failed request.
     */
    String apiUrl;

    /**
     * Builds the request body. Shape: {"data": {appId, countryCode, configVersion, channel?},
     * gameVersion, tortanixVersion, platform, platformVersion, deviceModel, deviceMemory,
     * advertisingId, clientId, adjustId?, userId?}.
     */
    public   static class ParamBuilder{
        private String packageName;
        private String gameVersion;
        private String tortanixVersion;

        String mChannel;
        private String mAdvertisingId;
        String mAdjustId;
        String mUserId;

        public ParamBuilder setChannel(String channel) {
            this.mChannel = channel;
            return this;
        }
        public ParamBuilder setAdvertisingId(String advertisingId) {
            this.mAdvertisingId = advertisingId;
            return this;
        }
        public ParamBuilder setAdjustId(String adjustId) {
            this.mAdjustId = adjustId;
            return this;
        }
        public ParamBuilder setUserId(String userId) {
            this.mUserId = userId;
            return this;
        }

        /**
         * Kept for build(), which reads the country code and ANDROID_ID through it, so it must
         * still be usable when build() runs, not only at construction.
         */
        Context context;

        public ParamBuilder(Context context){
            // The context must be non-null here, since its package name becomes data.appId.
            this(context,context.getPackageName(), ZenApp.INSTANCE.getAppVersion(),ZenApp.getSdkVersion());
        }
        public ParamBuilder(Context context, String packageName, String appVersion,String sdkVersion) {
            this.context = context;
            this.packageName = packageName;
            this.gameVersion = appVersion;
            this.tortanixVersion = sdkVersion;
        }

        public JsonObject build() {
            JsonObject requestJson = new JsonObject();
            JsonObject data = new JsonObject();
            data.addProperty("appId",packageName);
            data.addProperty("countryCode", DeviceTool.getCountryCode(context));
            data.addProperty("configVersion",SDK_CONFIG_VERSION);
            // Channel is left out for both null and "", whereas adjustId and userId below are left
            // out only when null, so an empty string for those is still sent.
            if (mChannel!=null && !mChannel.isEmpty()) {
                data.addProperty("channel",mChannel);
            }

            requestJson.add("data",data);

            requestJson.addProperty("gameVersion",gameVersion);
            requestJson.addProperty("tortanixVersion",tortanixVersion);

            requestJson.addProperty("platform", "android");
            // The API level as a string, e.g. "34", not the release name.
            requestJson.addProperty("platformVersion", String.valueOf(android.os.Build.VERSION.SDK_INT));
            requestJson.addProperty("deviceModel", android.os.Build.DEVICE);
            requestJson.addProperty("deviceMemory", DeviceTool.getMemorySizeInMB());

            // Added even when no advertising id was set, so this key is present with a null value,
            // unlike the optional ids below.
            requestJson.addProperty("advertisingId",mAdvertisingId);
            requestJson.addProperty("clientId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            if (mAdjustId!=null) {
                requestJson.addProperty("adjustId",mAdjustId);
            }

            if (mUserId!=null) {
                requestJson.addProperty("userId",mUserId);
            }

            return requestJson;
        }
    }
    public SdkConfigLoader(String apiUrl){
        this.apiUrl = apiUrl;
    }

    /**
     * Returns null rather than throwing on a transport error, on a null body (which requireNonNull
     * turns into an exception) or on a body that is not a JSON object, such as "[]"; each of these
     * ends in the catch, and the caller then reports "invalid response".
     */
    protected JsonObject getResponseFromServer(JsonObject request){
        try {
            // Response from the remote server
            String response = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, request.toString(), apiUrl, true);
            return JsonParser.parseString(Objects.requireNonNull(response)).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected CheckResult handleJsonResponse(JsonObject response) {
        CheckResult checkResult = new CheckResult();
        try {
            // An "error" key takes priority over any other content; if its value is not a
            // primitive, getAsString throws and the exception message becomes the reason instead.
            if (response.has("error")) {
                // Error message returned by the server
                checkResult.reason = response.get("error").getAsString();
                LogTool.e(TAG, "Get response from server failed: " + checkResult.reason);
                return checkResult;
            }

            // an "ad" section must contain "partners" and at least one ad type setting:
            // {"ad": {"partners": [...], "interstitial" | "rewardedVideo" | "banner" | "appOpen": {...}}}
            if (response.has("ad")){
                JsonObject adSettingsObject = response.get("ad").getAsJsonObject();
                // Only the presence of keys is checked, not their contents:
                // {"ad":{"partners":[],"banner":{}}} passes, while {"ad":{"banner":{}}} fails. A
                // reply with no "ad" key at all is accepted.
                if (!adSettingsObject.has("partners") || !(adSettingsObject.has("interstitial") || adSettingsObject.has("rewardedVideo") || adSettingsObject.has("banner") || adSettingsObject.has("appOpen"))) {
                    LogTool.e(TAG, "Invalid config get from server! no partners or no [adtype] settings!");
                    checkResult.reason = "no partners or no [adtype] settings";
                    return checkResult;
                }
            }

        }
        catch (Exception e){
            checkResult.reason = e.getLocalizedMessage();
            return checkResult;
        }

        // Reached only when neither check returned early; the reason stays "" for a valid result.
        checkResult.isValid = true;
        return checkResult;
    }

}
