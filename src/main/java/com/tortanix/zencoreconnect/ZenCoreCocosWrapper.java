/*
 * Static bridge for Cocos game code. The notch queries delegate straight to NotchTool.
 * showNotchActivity starts ZenCoreNotchActivity from the activity on the UI thread.
 */
package com.tortanix.zencoreconnect;

import android.app.Activity;
import android.content.Intent;

import com.velsavan.core.NotchTool;
import com.velsavan.core.ui.ZenCoreNotchActivity;

public class ZenCoreCocosWrapper {
    private static final String TAG = "ZenCore, CocosWrapper(CN)";

    public static boolean hasNotchScreen(Activity activity){
        return NotchTool.hasNotchScreen(activity);
    }

    public static int getNotchHeight(Activity activity){
        return NotchTool.getNotchHeight(activity);
    }

    public static void showNotchActivity(Activity activity) {
        // runOnUiThread runs the code at once when called on the UI thread, and otherwise posts it
        // there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ZenCoreNotchActivity.class);
                activity.startActivity(intent);
            }
        });
    }

}
