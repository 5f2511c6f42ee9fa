/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the engine is not part of this repository).
 * Loads the game's native library named by the application meta-data android.app.lib_name, puts the
 * view from onCreateView() into mFrameLayout as the content, and runs GL-thread work through the
 * surface view's queue. There is no renderer.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public abstract class Cocos2dxActivity extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener {
    private static Cocos2dxActivity sContext = null;
    private static boolean sLoaded = false;

    protected FrameLayout mFrameLayout = null;
    private Cocos2dxGLSurfaceView mGLSurfaceView = null;

    public static Context getContext() {
        return sContext;
    }

    protected void onLoadNativeLibraries() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String libName = ai.metaData.getString("android.app.lib_name");
            if (!sLoaded) {
                loadLibrary(libName);
                sLoaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * System.loadLibrary, as the engine. A JVM lets one class loader hold a library, so a second
     * Robolectric sandbox in the same JVM loads a copy of its own.
     */
    private static void loadLibrary(String libName) throws Exception {
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
                File lib = new File(dir, System.mapLibraryName(libName));
                if (lib.exists()) {
                    File copy = File.createTempFile("lib" + libName, ".so");
                    copy.deleteOnExit();
                    Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.load(copy.getPath());
                    return;
                }
            }
            throw e;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onLoadNativeLibraries();
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        mGLSurfaceView = onCreateView();
        mFrameLayout.addView(mGLSurfaceView);
        setContentView(mFrameLayout);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    @Override
    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }
}
