package com.velsavan.tracking.manager.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.tracking.model.po.TKEventRecorderModel;

/**
 * What one provider sends for an SDK event. JSON keys (server payload): "provider" (a registered
 * provider name, e.g. "sdkHTTP" or "adjust"), "event_name", "event_token" (Adjust) and "args"
 * (object, optional).
 */
public class TKSDKEventMessage implements Parcelable {
    public String provider;
    public String event_name;
    public String event_token;
    public JsonObject args;

    public TKSDKEventMessage() {
    }

    public TKEventRecorderModel createRecorderModel() {
        TKEventRecorderModel recorderModel = new TKEventRecorderModel(provider);
        recorderModel.eventToken = event_token;
        return recorderModel;
    }

    public String getEventName() {
        return event_name;
    }

    /**
     * An empty object when the message has no args, since HTTP packages need one.
     */
    public JsonObject getJsonArgs() {
        return args == null ? new JsonObject() : args;
    }

    protected TKSDKEventMessage(Parcel in) {
        provider = in.readString();
        event_name = in.readString();
        event_token = in.readString();
        String strArgs = in.readString();
        args = strArgs == null ? null : JsonParser.parseString(strArgs).getAsJsonObject();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeString(event_name);
        dest.writeString(event_token);
        dest.writeString(args == null ? null : args.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TKSDKEventMessage> CREATOR = new Creator<TKSDKEventMessage>() {
        @Override
        public TKSDKEventMessage createFromParcel(Parcel in) {
            return new TKSDKEventMessage(in);
        }

        @Override
        public TKSDKEventMessage[] newArray(int size) {
            return new TKSDKEventMessage[size];
        }
    };
}
