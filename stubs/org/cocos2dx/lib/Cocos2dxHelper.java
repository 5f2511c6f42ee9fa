/* Stand-in for the Cocos2d-x engine's Cocos2dxHelper: only the members the shell uses. */
package org.cocos2dx.lib;

import android.os.Process;

public class Cocos2dxHelper {
    public interface Cocos2dxHelperListener {
        void runOnGLThread(Runnable runnable);
    }

    public static void terminateProcess() {
        Process.killProcess(Process.myPid());
    }
}
