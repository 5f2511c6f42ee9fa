/*
 * Holds one tracking event (event name, target URL, creation time and two JSON parameter objects)
 * in a form that survives Java serialization, and renders it as the JSON body to send. Each JSON
 * object is kept twice: as a string, which is serialized, and as a transient object rebuilt on
 * first access by getCommonParam or getParam. getJson merges the common parameters, runtime
 * identifiers, event parameters and timestamp into one object, and subclasses decide in
 * sendOnQueue how it is delivered.
 */
package com.velsavan.tracking.serializable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.manager.TKRuntimeProperties;

import java.io.Serializable;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * base class for a package of tracking.
 */

public abstract class TKPackage implements Serializable {

    protected String eventName;

    /**
     * Set to the current time in the default zone when the package is built; getJson converts it
     * to UTC.
     */
    protected DateTime timestamp;

    protected String url;
    /**
     * String forms of the two JSON objects; these, not the transient objects, are what
     * serialization stores.
     */
    protected String strCommonParam;

    protected String strParam;

    /**
     * rebuilt lazily from strCommonParam after deserialization
     */
    private transient JsonObject commonParam;

    /**
     * rebuilt lazily from strParam after deserialization
     */
    private transient JsonObject param;


    public String getEventName() {
        return eventName;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Both JSON arguments must be non-null, since toString is called on each to fill the
     * serialized string copies.
     */
    public TKPackage(String url, String eventName, JsonObject commonParam, JsonObject param) {
        this.url = url;
        this.eventName = eventName;
        this.commonParam = commonParam;
        this.strCommonParam = commonParam.toString();
        this.param = param;
        this.strParam = param.toString();
        timestamp = new DateTime();
    }

    public abstract boolean sendOnQueue(TKPackageQueue packageQueue);

    /**
     * Only a null URL counts as invalid; the queue drops such a package without trying to send it.
     */
    public boolean isUrlValid() {
        return url != null;
    }

    public JsonObject getCommonParam() {
        if (commonParam == null) {
            // A null or empty stored string yields a new empty object instead of a parse.
            if (strCommonParam != null && !strCommonParam.isEmpty()) {
                commonParam = JsonParser.parseString(strCommonParam).getAsJsonObject();
            } else {
                commonParam = new JsonObject();
            }
        }

        return commonParam;
    }

    public JsonObject getParam() {
        if (param == null) {
            if (strParam != null && !strParam.isEmpty()) {
                param = JsonParser.parseString(strParam).getAsJsonObject();
            } else {
                param = new JsonObject();
            }
        }

        return param;
    }

    public String getJson() {
        try {
            // Copying leaves the cached common parameters unchanged; a common key with the same
            // name as one added below is overwritten.
            JsonObject json = this.getCommonParam().deepCopy();
            json.addProperty("adjustId", TKRuntimeProperties.getAdjustId());
            json.addProperty("userId", TKRuntimeProperties.getUserId());
            json.addProperty("isProduction", TKManager.getInstance().isProduction());
            json.add("parameters", this.getParam());
            json.addProperty("eventName", this.eventName);
            // A null pattern gives Joda's ISO-8601 form, here in UTC.
            String timestamp = this.timestamp.toDateTime(DateTimeZone.UTC).toString(null, Locale.US);
            json.addProperty("timestamp", timestamp);
            // Milliseconds since the epoch, taken from the same instant as the formatted
            // timestamp.
            json.addProperty("timeIntervalSince1970", this.timestamp.getMillis());

            return json.toString();
        } catch (Exception ignored) {
            return new JsonObject().toString();
        }
    }

    @Override
    public String toString() {
        return "TKPackage{" +
                "eventName='" + eventName + '\'' +
                ", timestamp=" + timestamp +
                ", url='" + url + '\'' +
                ", strCommonParam='" + strCommonParam + '\'' +
                ", strParam='" + strParam + '\'' +
                ", commonParam=" + commonParam +
                ", param=" + param +
                '}';
    }
}
