package com.velsavan.tracking.provider.adjust.deeplink;

/**
 * A deeplink Adjust reported, posted sticky on EventBus. An empty url when Adjust gave none.
 */
public class AdjustDeepLinkResponseEvent {
    public final String url;

    public AdjustDeepLinkResponseEvent(String url) {
        this.url = url;
    }
}
