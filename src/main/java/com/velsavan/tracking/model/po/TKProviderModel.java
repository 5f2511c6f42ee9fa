package com.velsavan.tracking.model.po;

/**
 * A provider of tracking_config.json "providers". JSON keys: "provider", "betaUrl", "prodUrl",
 * "isAutoRecord", "appToken", "deeplinkScheme".
 */
public class TKProviderModel {
    public String provider;
    public String betaUrl;
    public String prodUrl;
    /**
     * The provider also gets events no config model names.
     */
    public boolean isAutoRecord;
    public String appToken;
    public String deeplinkScheme;
}
