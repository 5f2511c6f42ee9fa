package com.velsavan.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class AlertDialogUtil {
    /**
     * Shows a short toast on the main thread; callable from any thread. A null context is ignored.
     */
    public static void toastMessage(String message, Context context) {
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
