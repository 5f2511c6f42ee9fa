/*
 * Shows NotchTool's notch check and notch height in a plain TextView.
 */
package com.velsavan.core.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.velsavan.core.NotchTool;

/**
 * Shows what NotchTool reports for this window, once the window is attached.
 */
public class ZenCoreNotchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        setContentView(textView);
        // Posting to the view delays the query until the view is attached, because the root window
        // insets the cutout comes from are null before that.
        textView.post(() -> textView.setText("hasNotchScreen: " + NotchTool.hasNotchScreen(this)
                + "\nnotchHeight: " + NotchTool.getNotchHeight(this)));
    }
}
