/*
 * Immutable row data for the debug lists: a name and a value, plus a button title and a callback
 * for action rows; the callback takes the clicked view and the host activity.
 */
package com.velsavan.core.ui;

import android.app.Activity;
import android.view.View;

/**
 * A name and value row, optionally with an action button.
 */
public class ZenListProperty {
    private final String name;
    private final String value;
    private final String actionTitle;
    private final ZenCallable<View, Activity> action;

    public ZenListProperty(String name, String value) {
        // Without an action, ZenUserConsentActivity shows the property as a plain info row.
        this(name, value, null, null);
    }

    public ZenListProperty(String name, String valueOrDescription, String actionTitle, ZenCallable<View, Activity> action) {
        this.name = name;
        this.value = valueOrDescription;
        this.actionTitle = actionTitle;
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public ZenCallable<View, Activity> getAction() {
        return action;
    }
}
