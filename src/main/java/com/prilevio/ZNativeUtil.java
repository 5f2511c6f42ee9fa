/*
 * Static helpers for the native side of the game: an email intent, a group-join link, permission
 * checks and requests named by short aliases, opening the app's notification settings, and
 * reporting the notification permission result to JavaScript. Every activity lookup goes through
 * BaseMain.getInstance, so these calls need a registered activity. requestAndroidPermission asks
 * with request code 0, the only code onRequestPermissionsResult answers; BaseMain forwards results
 * there.
 */
package com.prilevio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ralrilia.cooking.madness.Main;
import com.brilano.tortanix.TortaNix;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ZNativeUtil {

    private static final String TAG = "ZNativeUtil";

    /**
     * Returns null when no activity is registered, and the cast fails if the registered one is not
     * a Main.
     */
    private static Main getGameActivity() {
        return (Main) BaseMain.getInstance();
    }

    public static final void sendEmail(final String email, final String emailSubject, final String emailBody) {
        try {
            Uri uri = Uri.parse("mailto:" + email);
            Intent emailIntent = new Intent(Intent.ACTION_VIEW, uri);
            // The subject gets the installed version code appended, so "Help" becomes
            // "Help(Android 42)" for version code 42. Any failure, including no app to handle
            // mailto, is printed and swallowed.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject + "(Android " + Main.getInstance().getPackageManager().getPackageInfo(Main.getInstance().getPackageName(), 0).versionCode + ")");
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            Main.getInstance().startActivity(emailIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean joinQQGroup(String key) {
        Intent intent = new Intent();
        // The key is appended as is after already percent-encoded text, so it must not contain
        // characters that need encoding.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            Main.getInstance().startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            return false;
        }
    }

    public static String getChannelType() {
        return "huawei";
    }

    public static boolean isNotificationPermissionOpen(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // IMPORTANCE_NONE means notifications are blocked for this app. This check also
        // works on versions that have no POST_NOTIFICATIONS runtime permission.
        return manager.getImportance() != NotificationManagerCompat.IMPORTANCE_NONE;
    }

    public static boolean checkPermissionStatus(String permissionAlias) {
        // The notification alias checks whether notifications are blocked, not the runtime
        // permission, so it also gives an answer on versions without POST_NOTIFICATIONS.
        if (permissionAlias.equals("notification")) {
            return isNotificationPermissionOpen(getGameActivity());
        }
        String permissionName = getManifestPermissionName(permissionAlias);
        getGameActivity();
        // Compares against PERMISSION_GRANTED, so any other result counts as false.
        int result = Main.getContext().checkCallingOrSelfPermission(permissionName);

        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowRequestPermissionRationale(String permissionAlias) {
        String permissionName = getManifestPermissionName(permissionAlias);
        return ActivityCompat.shouldShowRequestPermissionRationale(getGameActivity(), permissionName);
    }

    public static void requestAndroidPermission(String permissionAlias) {
        String permissionName = getManifestPermissionName(permissionAlias);
        // Request code 0 is what onRequestPermissionsResult filters on; a different code would
        // make the result go unreported.
        ActivityCompat.requestPermissions(getGameActivity(), new String[]{permissionName}, 0);
    }

    /**
     * Maps four aliases to manifest names and returns any other string unchanged, so a full name
     * such as android.permission.RECORD_AUDIO also works. A null alias throws on equals.
     */
    private static String getManifestPermissionName(String permissionAlias) {
        if (permissionAlias.equals("notification")) {
            return android.Manifest.permission.POST_NOTIFICATIONS;
        } else if (permissionAlias.equals("camera")) {
            return android.Manifest.permission.CAMERA;
        } else if (permissionAlias.equals("write_external_storage")) {
            return android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else if (permissionAlias.equals("read_external_storage")) {
            return android.Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        return permissionAlias;
    }

    public static int openNotificationSetting() {
        // Result codes: 1 when the app notification settings screen opened, 2 when the fallback
        // app details screen opened, 0 when both failed.
        int mod = 0;
        try {
            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getGameActivity().getPackageName());
            getGameActivity().startActivity(intent);
            mod = 1;
        } catch (Exception e) {
            Log.e(TAG, "open Notification setting exception.1: " + e.getMessage());
            try {
                // Fallback that opens the settings app's installed-app details screen by explicit
                // class name.
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", getGameActivity().getPackageName());
                getGameActivity().startActivity(intent);
                mod = 2;
            } catch (Exception e2) {
                Log.e(TAG, "open Notification setting exception.2: " + e2.getMessage());
                mod = 0;
            }
        }
        return mod;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // The arrays are captured by the lambda and read later on the GL thread.
            TortaNix.AsyncRunOnGLThread(() -> {
                try {
                    // grantResult stays -1 when POST_NOTIFICATIONS is not in the result, such as a request
                    // for camera or a cancelled request with empty arrays, so the script is told
                    // "false".
                    int grantResult = -1;
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        if (android.Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
                            grantResult = grantResults[i];
                            break;
                        }
                    }
                    // The result reaches the script as the string "true" or "false", not as a
                    // boolean.
                    String evalString = String.format("if (onAndroidNotificationAuthorization) onAndroidNotificationAuthorization(\"%s\");", grantResult == PackageManager.PERMISSION_GRANTED ? "true" : "false");
                    Cocos2dxJavascriptJavaBridge.evalString(evalString);

                } catch (Exception e) {
                    Log.e(TAG, "onRequestPermissionsResult: +" + e.getMessage());
                }
            });
        }
    }
}
