package com.velsavan.core;

/**
 * Runtime values produced by other modules (the tracking module sets them) and read by the game
 * wrappers.
 */
public class ZenRuntimeProperties {
    private static volatile String adjustId;
    private static volatile String gpsAdid;

    public static String getAdjustId() {
        return adjustId;
    }

    public static void setAdjustId(String value) {
        adjustId = value;
    }

    /**
     * @return the Google advertising id, or null until it is known
     */
    public static String getGpsAdid() {
        return gpsAdid;
    }

    public static void setGpsAdid(String value) {
        gpsAdid = value;
    }
}
