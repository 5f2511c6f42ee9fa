package com.velsavan.core.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Trampoline for the "Request Review" debug button: returns at once, and the caller starts the
 * review in onActivityResult.
 */
public class ZenReviewDebugActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
