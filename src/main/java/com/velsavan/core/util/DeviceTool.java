/*
 * Static helpers that read device facts: manifest meta-data from the app's own package info,
 * country and language from telephony and the locale, total memory, and emulator markers. isInEU
 * and isInUS both go through getCountryCode, so they follow its order of SIM, then network, then
 * locale. The meta-data readers turn any lookup failure into null, false or the given default.
 */
package com.velsavan.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velsavan.core.ZenApp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DeviceTool {
    /**
     * EU members plus the other EEA states and the UK, where GDPR consent is asked.
     */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
            "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));

    /**
     * May return null when the application declares no meta-data, and each caller checks for that.
     */
    private static Bundle getMetaData(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
    }

    /**
     * The value as text (a numeric value such as 1001 becomes "1001"), or null if absent.
     */
    public static String getManifestMetaDataString(Context context, String key) {
        try {
            Bundle metaData = getMetaData(context);
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasManifestMetaDataObject(String key) {
        try {
            Bundle metaData = getMetaData(ZenApp.INSTANCE.getApplication());
            return metaData != null && metaData.containsKey(key);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean getManifestMetaDataBool(String key, boolean def) {
        try {
            Bundle metaData = getMetaData(ZenApp.INSTANCE.getApplication());
            // Bundle.getBoolean also falls back to def when the key holds a value that is not a
            // boolean.
            return metaData == null ? def : metaData.getBoolean(key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Upper-case ISO 3166 code of the SIM, else of the network, else of the default locale.
     */
    public static String getCountryCode(Context context) {
        String code = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            code = tm.getSimCountryIso();
            if (TextUtils.isEmpty(code)) {
                code = tm.getNetworkCountryIso();
            }
        }
        // Reached with null or "" when telephony gives nothing. The locale country can itself be
        // empty, which then yields "" and matches neither region check.
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        // The ISO codes may come in lower case; for example, "de" becomes "DE", the form that
        // GDPR_COUNTRIES and isInUS compare against.
        return code.toUpperCase(Locale.ROOT);
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static long getMemorySizeInMB() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) ZenApp.INSTANCE.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(info);
        // totalMem is in bytes; for example, 4294967296 / 1048576 = 4096 MB, and integer division
        // drops any remainder.
        return info.totalMem / (1024 * 1024);
    }

    public static boolean isInEU(Context context) {
        return GDPR_COUNTRIES.contains(getCountryCode(context));
    }

    public static boolean isInUS(Context context) {
        return "US".equals(getCountryCode(context));
    }

    public static boolean isRunningOnEmulator() {
        // Heuristic: true if any of the build fingerprint, model or hardware strings matches a
        // known emulator pattern.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu");
    }
}
