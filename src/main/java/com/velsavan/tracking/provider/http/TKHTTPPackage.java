/*
 * An event package that is delivered by an HTTP POST. A queue calls sendOnQueue, which posts the
 * package JSON to its url on the calling thread. It reports success only when the server answers
 * with status 200.
 */
package com.velsavan.tracking.provider.http;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.tracking.serializable.TKPackage;
import com.velsavan.tracking.serializable.TKPackageQueue;

import java.net.HttpURLConnection;

public class TKHTTPPackage extends TKPackage {
    private static final String TAG = "ztk";

    public TKHTTPPackage(String url, String eventName, JsonObject commonParam, JsonObject param) {
        super(url, eventName, commonParam, param);
    }

    /**
     * Posts the package json to its url.
     *
     * @param sender queue the package is sent from.
     * @return bool successful request and receives response.
     */
    @Override
    public boolean sendOnQueue(TKPackageQueue sender) {
        try {
            LogTool.v(TAG, "sendOnQueue send pack from queue: %s to url: %s", sender.getQueueName(), getUrl());
            // The call blocks until a status code comes back, so the sending queue waits on each
            // package in turn.
            int respCode = ZenHTTP.INSTANCE.postJsonToUrlWithRespCodeSync(null, getJson(), getUrl());
            // Only an exact 200 counts as delivered. Any other code, such as 201, 204 or a
            // redirect, is logged and returns false.
            if (respCode == HttpURLConnection.HTTP_OK) {
                LogTool.d(TAG, "sendOnQueue get server resp: %s with code: %d", getUrl(), respCode);
                return true;
            } else {
                LogTool.e(TAG, "[%s]Failed to sendHTTPPackage with http response: %d", sender.getQueueName(), respCode);
            }
        } catch (Exception e) {
            // Exceptions are caught here so that a network failure ends in false and does not
            // reach the queue.
            LogTool.e(TAG, "[%s]Failed to sendHTTPPackage due to exception: %s", sender.getQueueName(), e.getLocalizedMessage());
        }
        return false;
    }


    @Override
    public boolean isUrlValid() {
        return super.isUrlValid() && url.startsWith("http");
    }

}
