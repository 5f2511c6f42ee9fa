package com.velsavan.tracking.provider.adjust.deeplink;

import com.velsavan.tracking.provider.adjust.TKAdjustListener;

import org.greenrobot.eventbus.Subscribe;

/**
 * Hands Adjust deeplinks to the listener. Sticky, so a deeplink posted before this dispatcher
 * registered is still delivered. A null listener drops them.
 */
public class AdjustDeeplinkDispatcher {
    private final TKAdjustListener listener;

    public AdjustDeeplinkDispatcher(TKAdjustListener listener) {
        this.listener = listener;
    }

    @Subscribe(sticky = true)
    public void onDeepLinkResponse(AdjustDeepLinkResponseEvent event) {
        if (listener != null) {
            listener.onDeeplinkResponse(event.url);
        }
    }
}
