package com.velsavan.tracking.manager.useract;

import android.content.Context;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.manager.protocol.TKSDKEvent;

/**
 * Fetches the act events of a user and sends each once per name@version.
 */
public class TKUserActEventsHandler {
    private final Context context;

    public TKUserActEventsHandler(Context context) {
        this.context = context;
    }

    /**
     * The request runs on the app executor, so the dispatch thread never waits for the network.
     * @param userId the user id the events are read for.
     */
    public void checkAndSendUserActEvents(String userId) {
        ZenApp.INSTANCE.getExecutorService().submit(() -> {
            TKUserActEventsReader.TKUserActEventsResponse response = new TKUserActEventsReader(context).loadUserActEvents(userId);
            if (response == null || !"OK".equals(response.err_code) || response.events == null) {
                LogTool.e("ztk", "checkAndSendUserActEvents(%s): no user act events.", userId);
                return;
            }
            for (TKSDKEvent event : response.events) {
                TKManager.getInstance().getEventDispatcher().trackSDKEvent(event, true);
            }
        });
    }
}
