package com.brilano.tortanix;

import android.widget.FrameLayout;

/**
 * Implemented by the game activity and handed to TortaNix.Initialize: the container for overlay
 * views and the hops between the GL thread and the UI thread.
 */
public interface ZenGameListener {
    FrameLayout getFrameLayout();

    /**
     * Runs the task on the Android main thread; the SDK's hop from the GL thread to the UI.
     */
    void runOnJavaThread(Runnable runnable);

    /**
     * Queues the task on the Cocos2d-x GL thread, where native code and the JS engine run.
     */
    void runOnGLThread(Runnable runnable);
}
