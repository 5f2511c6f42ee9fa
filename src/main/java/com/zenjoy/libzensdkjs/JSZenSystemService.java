package com.zenjoy.libzensdkjs;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Bridge the game's scripts reach through the engine's reflection calls. It keeps the game
 * activity those calls run against; the weak reference does not keep the activity alive.
 */
public class JSZenSystemService {
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);

    public static void init(Activity activity) {
        sActivity = new WeakReference<>(activity);
    }
}
