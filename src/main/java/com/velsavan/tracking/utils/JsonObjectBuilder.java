/*
 * Collects properties into one JsonObject through chained calls and returns that same object from
 * build.
 */
package com.velsavan.tracking.utils;

import com.google.gson.JsonObject;

/**
 * Fluent builder of a flat JsonObject.
 */
public class JsonObjectBuilder {
    /**
     * build returns this very instance, so a later addKeyValue still changes an object already
     * built. Adding a key again overwrites its earlier value.
     */
    private final JsonObject jsonObject = new JsonObject();

    public JsonObjectBuilder addKeyValue(String key, Number value) {
        jsonObject.addProperty(key, value);
        return this;
    }

    public JsonObjectBuilder addKeyValue(String key, String value) {
        jsonObject.addProperty(key, value);
        return this;
    }

    public JsonObject build() {
        return jsonObject;
    }
}
