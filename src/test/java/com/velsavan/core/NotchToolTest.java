/*
 * Starts ZenCoreNotchActivity under Robolectric, where no display cutout is reported, and checks
 * that NotchTool reports no notch with height 0 and that the activity shows both values as text.
 */
package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsavan.core.ui.ZenCoreNotchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotchToolTest {
    @Test
    public void noCutoutReportedAndNotchActivityShowsIt() {
        ZenCoreNotchActivity activity = Robolectric.buildActivity(ZenCoreNotchActivity.class).setup().get();
        // Idles the main looper so work the activity posted during setup has run before its view
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(NotchTool.hasNotchScreen(activity));
        assertEquals(0, NotchTool.getNotchHeight(activity));
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The first child of the content frame holds the text, with the two values on separate
        // lines.
        assertEquals("hasNotchScreen: false\nnotchHeight: 0", text.getText().toString());
    }
}
