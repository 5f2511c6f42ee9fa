package com.velsavan.tracking.model.po;

import com.google.gson.JsonObject;

/**
 * One event as the providers get it. The parameters are kept as given and may be null; callers
 * that print or copy them must pass an object.
 */
public class TKEvent {
    private final String name;
    private final JsonObject parameters;

    public TKEvent(String name, JsonObject parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public JsonObject getParameters() {
        return parameters;
    }
}
