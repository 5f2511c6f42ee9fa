/*
 * Routes the SDK's log calls to a replaceable Logger and lets the user share a log file from
 * external storage. Each level method (e, w, i, d, v) first returns when ZenApp.INSTANCE reports
 * production, so nothing is logged in production builds. It then silently drops the call if its
 * tag, message or format is null. Overloads without a tag use TAG, and overloads with a format
 * pass it and its args through Utils.formatString before the text reaches the current logger.
 */
package com.velsavan.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.velsavan.core.logger.AndroidLogger;
import com.velsavan.core.logger.Logger;
import com.velsavan.core.util.Utils;

import java.io.File;
import java.security.InvalidParameterException;

public class LogTool {
    public static final String TAG = "ZEN:";

    @SuppressWarnings("SpellCheckingInspection")
    public static final String ZEN_LOCAL_SETTING = "zen_local_setting";

    private static final String fileName = "zen_log.txt";
    /**
     * Shared by every static log method. It starts as an AndroidLogger and changes only through
     * setLogger, which rejects null, so the log methods never call a null logger.
     */
    private static Logger logger  = new AndroidLogger();

    public static void setLogger(Logger newLogger) {
        if (newLogger == null) {
            throw new InvalidParameterException("new logger must not be null.");
        }

        logger = newLogger;
    }

    public static void e(String msg) {
        if (ZenApp.INSTANCE.isProduction()) {
            return;
        }

        if (msg == null) {
            return;
        }

        logger.e(TAG, msg);
    }

    public static void e(String format, Object... args) {
        if (ZenApp.INSTANCE.isProduction()) {
            return;
        }

        if (format == null) {
            return;
        }

        logger.e(TAG, Utils.formatString(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        if (ZenApp.INSTANCE.isProduction()) {
            return;
        }

        if (tag == null || format == null) {
            return;
        }

        logger.e(tag, Utils.formatString(format, args));
    }

    /**
     * Java picks fixed-arity methods before varargs ones, so a call with exactly two strings lands
     * here as tag and message, not in the format overload below. The same holds for i, d and v,
     * but e has no such two-string overload.
     */
    public static void w(String tag, String msg) {
        if (ZenApp.INSTANCE.isProduction()) {
            return;
        }

        if (tag == null || msg == null) {
            return;
        }

        logger.w(tag, msg);
    }

    public static void w(String format, Object... args) {
        if (ZenApp.INSTANCE.isProduction()) {
            return;
        }

        if (format == null) {
            return;
        }

        logger.w(TAG, Utils.formatString(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        if (ZenApp.INSTANCE.isProduction()) {
            return;
        }

        if (tag == null || format == null) {
            return;
        }

        logger.w(tag, Utils.formatString(format, args));
    }

    public static void i(String tag, String msg) {
        if (ZenApp.INSTANCE.isProduction()) {
            return;
        }

        if (tag == null || msg == null) {
            return;
        }

        logger.i(tag, msg);
    }

    public static void i(String format, Object... args) {
        if (ZenApp.INSTANCE.isProduction()) {
            return;
        }

        if (format == null) {
            return;
        }

        logger.i(TAG, Utils.formatString(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        if (ZenApp.INSTANCE.isProduction()) {
            return;
        }

        if (tag == null || format == null) {
            return;
        }

        logger.i(tag, Utils.formatString(format, args));
    }

    public static void d(String tag, String msg) {
        if (ZenApp.INSTANCE.isProduction()) {
            return;
        }

        if (tag == null || msg == null) {
            return;
        }

        logger.d(tag, msg);
    }

    public static void d(String format, Object... args) {
        if (ZenApp.INSTANCE.isProduction()) {
            return;
        }

        if (format == null) {
            return;
        }

        logger.d(TAG, Utils.formatString(format, args));
    }

    public static void d(String tag, String format, Object... args) {
        if (ZenApp.INSTANCE.isProduction()) {
            return;
        }

        if (tag == null || format == null) {
            return;
        }

        logger.d(tag, Utils.formatString(format, args));
    }

    public static void v(String tag, String format, Object... args) {
        if (ZenApp.INSTANCE.isProduction()) {
            return;
        }

        if (tag == null || format == null) {
            return;
        }

        logger.v(tag, Utils.formatString(format, args));
    }

    public static void v(String tag, String msg) {
        if (ZenApp.INSTANCE.isProduction()) {
            return;
        }

        if (tag == null || msg == null) {
            return;
        }

        logger.v(tag, msg);
    }

    /**
     * Runs only on API level 18 and above, the level where StrictMode's file URI exposure
     * detection exists. It replaces the process-wide VM policy.
     */
    private static void checkFileUriExposure() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
    }

    /**
     * Does nothing for a null activity. The log file is looked up only at the root of external
     * storage under fileName. When it exists, it is offered through a send chooser as a file URI;
     * otherwise a long toast says it is missing.
     */
    public static void shareLog(Activity activity) {
        if (activity == null) {
            return;
        }

        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        if (file.exists()) {

            // Runs just before a file URI is put into the intent.
            checkFileUriExposure();

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.putExtra(Intent.EXTRA_SUBJECT, "shareLog");
            // The flag is set on the inner send intent, not on the chooser that is actually
            // started.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(Intent.createChooser(intent,  "shareLog"));
        } else {
            Toast.makeText(activity, "Log file does not exists.", Toast.LENGTH_LONG).show();
        }
    }
}
