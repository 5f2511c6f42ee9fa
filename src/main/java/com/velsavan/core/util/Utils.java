package com.velsavan.core.util;

public class Utils {
    /**
     * String.format that never throws: a bad format or argument mismatch gives the format as is.
     */
    public static String formatString(String format, Object... args) {
        try {
            return String.format(format, args);
        } catch (Exception e) {
            return format;
        }
    }
}
