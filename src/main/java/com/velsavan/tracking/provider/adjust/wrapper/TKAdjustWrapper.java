/*
 * Hooks a caller's deeplink listener into the Adjust provider. Each deeplink response is sent on
 * to the caller as a task on the app's shared executor service rather than on the thread that
 * delivered it.
 */
package com.velsavan.tracking.provider.adjust.wrapper;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.tracking.provider.adjust.TKAdjustListener;
import com.velsavan.tracking.provider.adjust.TKProviderAdjust;

/**
 * Forwards Adjust deeplink responses to the given listener on the app executor.
 */
public class TKAdjustWrapper {

    private static final String TAG = TKAdjustWrapper.class.getSimpleName();

    public static void setTKAdjustListener(final TKAdjustListener tkAdjustListener) {
        LogTool.e(TAG, "TKAdjustWrapper init TKProviderAdjust");
        // The provider only ever holds this wrapper. Calling this method again replaces the
        // wrapper, and with it the caller whose listener is used.
        TKProviderAdjust.setTkAdjustListener(new TKAdjustListener() {
            @Override
            public void onDeeplinkResponse(final String deeplink) {
                ZenApp.INSTANCE.getExecutorService().submit(
                        new Runnable() {
                            @Override
                            public void run() {
                                // A null listener is still installed, and each response it gets is
                                // then dropped inside the task.
                                if (tkAdjustListener != null) {
                                    tkAdjustListener.onDeeplinkResponse(deeplink);
                                }
                            }
                        });
            }
        });
    }
}
