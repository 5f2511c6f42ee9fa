/*
 * Carries one server-defined event between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel must handle name, version and then the four provider messages in
 * the same order, because a Parcel is read back by position.
 */
package com.velsavan.tracking.manager.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A configurable one-time event from the server (user-act events), sent once per name@version.
 * JSON keys: "name", "version", and one optional TKSDKEventMessage per provider: "facebook",
 * "adjust", "firebase", "in_house".
 */
public class TKSDKEvent implements Parcelable {
    public String name;
    public String version;
    public TKSDKEventMessage facebook;
    public TKSDKEventMessage adjust;
    public TKSDKEventMessage firebase;
    public TKSDKEventMessage in_house;

    public TKSDKEvent() {
    }

    protected TKSDKEvent(Parcel in) {
        name = in.readString();
        version = in.readString();
        // Each provider message is rebuilt with TKSDKEventMessage's class loader. A message
        // written as null comes back null.
        facebook = in.readParcelable(TKSDKEventMessage.class.getClassLoader());
        adjust = in.readParcelable(TKSDKEventMessage.class.getClassLoader());
        firebase = in.readParcelable(TKSDKEventMessage.class.getClassLoader());
        in_house = in.readParcelable(TKSDKEventMessage.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly. Swapping two provider lines would
        // quietly hand one provider's message to another.
        dest.writeString(name);
        dest.writeString(version);
        dest.writeParcelable(facebook, flags);
        dest.writeParcelable(adjust, flags);
        dest.writeParcelable(firebase, flags);
        dest.writeParcelable(in_house, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // For example, name "signup" and version "2" give "signup@2". A null part prints as
        // "null".
        return name + "@" + version;
    }

    /**
     * Android looks up this static field to rebuild instances from a Parcel, and newArray builds
     * typed arrays of them.
     */
    public static final Creator<TKSDKEvent> CREATOR = new Creator<TKSDKEvent>() {
        @Override
        public TKSDKEvent createFromParcel(Parcel in) {
            return new TKSDKEvent(in);
        }

        @Override
        public TKSDKEvent[] newArray(int size) {
            return new TKSDKEvent[size];
        }
    };
}
