/*
 * Row item with a title, an optional subtitle and a button. The click handler is fixed at
 * construction: either a plain listener, or a ZenCallable wrapped so that its exceptions are
 * logged. setupItemView inflates a fresh row on each call and wires the same listener and enabled
 * flag into it.
 */
package com.velsavan.core.ui.listview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velsavan.core.LogTool;
import com.velsavan.core.R;
import com.velsavan.core.ui.ZenCallable;

/**
 * A row with a button. Without a button text the title is the button's text.
 */
public class ButtonItem extends ListItem {
    private final String title;
    private final String subtitle;
    private final String buttonText;
    private final View.OnClickListener listener;
    private final boolean buttonEnabled;

    /**
     * A button labelled by the title alone, with no subtitle and always enabled.
     */
    public ButtonItem(String title, View.OnClickListener listener) {
        this(title, null, null, listener, true);
    }

    public ButtonItem(String title, String buttonText, View.OnClickListener listener) {
        this(title, null, buttonText, listener, true);
    }

    /**
     * The action gets the clicked button and the activity; enabled sets whether the button works.
     */
    public ButtonItem(String title, String subtitle, String buttonText, ZenCallable<View, Activity> action, Activity activity, boolean enabled) {
        // The wrapper catches every exception from the action and only logs it with the title, so
        // a failing action never propagates out of the click.
        this(title, subtitle, buttonText, v -> {
            try {
                action.call(v, activity);
            } catch (Exception e) {
                LogTool.e("ZEN:", "ButtonItem %s action failed: %s", title, e.getMessage());
            }
        }, enabled);
    }

    private ButtonItem(String title, String subtitle, String buttonText, View.OnClickListener listener, boolean enabled) {
        this.title = title;
        this.subtitle = subtitle;
        this.buttonText = buttonText;
        this.listener = listener;
        this.buttonEnabled = enabled;
    }

    @Override
    public int getType() {
        return TYPE_BUTTON;
    }

    @Override
    public View setupItemView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.zen_list_item_button, parent, false);
        TextView titleView = view.findViewById(R.id.title);
        TextView subtitleView = view.findViewById(R.id.subtitle);
        Button button = view.findViewById(R.id.action_button);
        titleView.setText(title);
        // With no buttonText the title moves onto the button, so the title view is hidden to avoid
        // showing it twice; for example, ButtonItem("Reset", l) shows one button reading Reset.
        titleView.setVisibility(buttonText == null ? View.GONE : View.VISIBLE);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
        button.setText(buttonText == null ? title : buttonText);
        button.setEnabled(buttonEnabled);
        button.setOnClickListener(listener);
        return view;
    }
}
