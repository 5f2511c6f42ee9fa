/*
 * Runs a config load off the caller's thread. loadConfig submits a task that calls the subclass's
 * getResponseFromServer and then its handleJsonResponse, and reports the outcome to an
 * OnConfigLoadedListener. Subclasses supply only those two steps.
 */
package com.velsavan.core.config.loader;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;

import java.util.concurrent.ExecutorService;

abstract public class ZenConfigLoaderBase {
    private static final String TAG = "zencore ZenConfigLoaderBase->";

    public static interface OnConfigLoadedListener {
        public void onConfigLoaded(boolean isValid, JsonObject configObj, String reason);
    }
    /**
     * Starts invalid with an empty reason, so a handler must set isValid to true itself for a
     * response to pass.
     */
    public class CheckResult {
        public boolean isValid = false;
        public String reason="";
    }

    public void loadConfig(JsonObject request, OnConfigLoadedListener listener) {
        ExecutorService executor = ZenApp.INSTANCE.getExecutorService();
        // With no executor, the listener is called synchronously on the calling thread; otherwise
        // it is called later on an executor thread.
        if (executor == null) {
            if (listener != null) {
                listener.onConfigLoaded(false, null,"Can not get valid ExecutorService, ZenApp is not properly initialized.");
            }
            return;
        }

        executor.submit(()->{

            try {
                // Response from the remote server
                JsonObject response = getResponseFromServer(request);

                if (response==null){
                    LogTool.e(TAG, "Failed to get response from server.");
                    listener.onConfigLoaded(false, null,"invalid response");
                    return;
                }

                CheckResult checkResult = handleJsonResponse(response);

                // The parsed response is passed on even when the check fails, so the listener
                // receives the config object together with isValid false and the reason.
                listener.onConfigLoaded(checkResult.isValid, response, checkResult.reason);
            }
            catch (Exception e){
                LogTool.e(TAG, e.getLocalizedMessage());
                if (listener != null) {
                    listener.onConfigLoaded(false,null , e.getLocalizedMessage());
                }
            }

        });
    }

    abstract protected JsonObject getResponseFromServer(JsonObject request);

    abstract protected CheckResult handleJsonResponse(JsonObject response);

}
