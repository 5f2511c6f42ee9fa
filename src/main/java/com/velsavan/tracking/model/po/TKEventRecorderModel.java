package com.velsavan.tracking.model.po;

/**
 * Binds an event to one provider. For Adjust, eventToken is the Adjust event token and level the
 * one level a "level_achieved" recorder tracks. JSON keys: "provider", "eventToken", "level".
 */
public class TKEventRecorderModel {
    public String provider;
    public String eventToken;
    public int level;

    public TKEventRecorderModel() {
    }

    public TKEventRecorderModel(String provider) {
        this.provider = provider;
    }

    @Override
    public String toString() {
        return "TKEventRecorderModel{provider='" + provider + "', eventToken='" + eventToken + "', level=" + level + '}';
    }
}
