/*
 * Builds, but does not show, a dialog with two text fields. Its Send button passes the typed event
 * name and the raw params text to TKWrapper.trackEvent, and Cancel just closes it. The caller must
 * show the returned dialog.
 */
package com.velsavan.tracking.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velsavan.tracking.wrapper.TKWrapper;

/**
 * QA dialog: an event name and its parameters as a JSON object, sent with TKManager.trackEvent.
 */
public class TriggerEventDialog {

    public static AlertDialog getDialog(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText inputName = new EditText(context);
        inputName.setHint("event name");
        layout.addView(inputName);
        EditText inputParams = new EditText(context);
        inputParams.setHint("params, e.g. {\"key\": \"value\"}");
        layout.addView(inputParams);

        // The fields are read only when Send is tapped, so whatever text is there at that moment
        // is sent. The params string goes to TKWrapper unparsed.
        return new AlertDialog.Builder(context)
                .setTitle("Trigger Event")
                .setView(layout)
                .setPositiveButton("Send", (dialog, which) ->
                        TKWrapper.trackEvent(inputName.getText().toString(), inputParams.getText().toString()))
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                .create();
    }
}
