package com.velsavan.tracking.manager.debug;

import android.app.Application;

/**
 * Debug state of tracking. TKManager initialises it only outside production, and the dispatcher
 * logs events into it only then.
 */
public class TKDebugManager {
    private static final TKDebugManager instance = new TKDebugManager();
    private final TKDebugEventLogRecorder eventLogRecorder = new TKDebugEventLogRecorder();
    private Application application;

    public static TKDebugManager getInstance() {
        return instance;
    }

    public void initManager(Application application) {
        this.application = application;
    }

    public TKDebugEventLogRecorder getEventLogRecorder() {
        return eventLogRecorder;
    }
}
