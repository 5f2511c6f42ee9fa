package com.velsavan.tracking.manager.debug;

import java.util.ArrayList;
import java.util.List;

/**
 * The event log: written on the dispatch thread, read by the debug UI.
 */
public class TKDebugEventLogRecorder {
    private final List<TKDebugEventLog> eventLogs = new ArrayList<>();

    public synchronized void addEventLog(TKDebugEventLog eventLog) {
        eventLogs.add(eventLog);
    }

    /**
     * A copy, oldest first.
     */
    public synchronized List<TKDebugEventLog> getEventLogs() {
        return new ArrayList<>(eventLogs);
    }
}
