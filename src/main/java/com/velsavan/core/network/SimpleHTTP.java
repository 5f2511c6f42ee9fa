/*
 * Static wrappers that send synchronous GET and JSON POST requests through ZenHTTP.INSTANCE and
 * turn its nullable results into plain values. The text overloads return the raw body, the
 * four-argument POST parses the body as JSON and may unwrap a debug envelope or log the exchange,
 * and the response-code variants return a primitive int. Overloads without a header map pass null
 * for it.
 */
package com.velsavan.core.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.LogTool;
import com.velsavan.core.util.DebuggingUtil;

import java.util.Map;

/**
 * a simple HTTP to be used with ZEN module via java
 */
public class SimpleHTTP {

    private static final String TAG = "ZEN:SimpleHTTP ->";

    /**
     * A null body from ZenHTTP becomes "", so this method never returns null.
     */
    public static String getResponseFromUrl(String url) {
        String resp = ZenHTTP.INSTANCE.getJsonFromUrlSync(url);
        if (resp == null) {
            resp = "";
        }
        return resp;
    }

    public static String postJsonToUrl(String msgObj, String url) {
        return postJsonToUrl(null, msgObj, url);
    }

    public static String postJsonToUrl(Map<String,String> headers, String msgObj, String url) {
        return ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(headers, msgObj, url);
    }

    /**
     * Returns null when the body is null or empty or when any later step throws; otherwise it
     * returns the parsed element or an unwrapped "content" object.
     */
    public static JsonElement postJsonToUrl(Map<String,String> headers, String msgObj, String url, boolean enableEncrypt) {

        JsonElement availableJson = null;
        try {
            String raw = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(headers, msgObj, url, enableEncrypt);
            if (raw == null || raw.isEmpty()) {
                LogTool.w(TAG, "failed to get resp by encryptPost to url: " + url + ", no further process needed");
                return null;
            }
            // parseString throws on malformed text, which lands in the catch and gives null.
            JsonElement resp = JsonParser.parseString(raw);
            if (resp.isJsonObject()) {
                JsonObject respObj = resp.getAsJsonObject();
                // An object with an "is_debug" key is an envelope. Its "content" member is
                // returned alone and the debug logging below is skipped. If that member is missing
                // or is not an object, the call throws and the catch returns null.
                if (respObj.has("is_debug")) {
                    return respObj.get("content").getAsJsonObject();
                }
            }
            availableJson = resp;
            // URL, request body and response are logged only while encryption debugging is
            // switched on.
            if (DebuggingUtil.getEncryptionDebuggingEnabled()) {
                StringBuilder builder = new StringBuilder();
                builder.append("encryptPost: \n");
                builder.append("url: " + url + "\n");
                builder.append("body: " + msgObj + "\n");
                if (resp != null) {
                    builder.append("resp: " + resp.toString() + "\n");
                } else {
                    builder.append("resp: null" + "\n");
                }
                LogTool.d(TAG, builder.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogTool.e(TAG,"failed to post message " + msgObj.toString() + " to server: " + url + " : " + e.getMessage());
            return null;
        }
        return availableJson;
    }

    public static int postJsonToUrlWithResponseCode(String msgObj, String url) {
        return postJsonToUrlWithResponseCode(null, msgObj, url);
    }

    /**
     * A null code from ZenHTTP is reported as -1, a value outside the HTTP status range.
     */
    public static int postJsonToUrlWithResponseCode(Map<String,String> headers, String msgObj, String url) {
        Integer code = ZenHTTP.INSTANCE.postJsonToUrlWithRespCodeSync(headers, msgObj, url);
        if (code != null) {
            return code;
        }
        return -1;
    }

}
