package com.velsavan.tracking.manager;

import com.velsavan.core.ZenRuntimeProperties;

import org.greenrobot.eventbus.EventBus;

import java.util.Objects;

/**
 * Ids known at run time, written into every event payload. Any of them may be null. A changed
 * user id or adjust id is posted on EventBus; the adjust id and the advertising id are also handed
 * to ZenRuntimeProperties, which core and the game read.
 */
public class TKRuntimeProperties {
    private static volatile String userId;
    private static volatile String adjustId;
    private static volatile String gpsAdid;

    public static class RuntimeUserIdUpdated {
        public final String userId;

        public RuntimeUserIdUpdated(String userId) {
            this.userId = userId;
        }
    }

    public static class RuntimeAdjustIdUpdated {
        public final String adjustId;

        public RuntimeAdjustIdUpdated(String adjustId) {
            this.adjustId = adjustId;
        }
    }

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String value) {
        boolean changed = !Objects.equals(userId, value);
        userId = value;
        if (changed) {
            EventBus.getDefault().post(new RuntimeUserIdUpdated(value));
        }
    }

    public static String getAdjustId() {
        return adjustId;
    }

    public static void setAdjustId(String value) {
        boolean changed = !Objects.equals(adjustId, value);
        adjustId = value;
        ZenRuntimeProperties.setAdjustId(value);
        if (changed) {
            EventBus.getDefault().post(new RuntimeAdjustIdUpdated(value));
        }
    }

    public static String getGpsAdid() {
        return gpsAdid;
    }

    public static void setGpsAdid(String value) {
        gpsAdid = value;
        ZenRuntimeProperties.setGpsAdid(value);
    }
}
