/*
 * Tests the HTML dialog's only-once mode end to end. The listener records each result together
 * with the activity it came from, and finishes that activity on "accept". The test opens the
 * dialog from the intent the host started and calls the page's JavaScript bridge object directly
 * instead of running its script. It then checks that once the page has opted in, it is not shown
 * again until the dialog storage is cleared.
 */
package com.velsavan.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velsavan.core.ZenHTMLListener;
import com.velsavan.core.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZenHTMLActivityTest {
    private static final String PAGE = "dialog/html_dialog_onlyonce.html";

    /**
     * keys and dialogs stay parallel: entry i of each comes from the same onHTMLResult call.
     */
    private final List<String> keys = new ArrayList<>();
    private final List<Activity> dialogs = new ArrayList<>();

    /** The listener SplashActivity passes: "accept" closes the dialog. */
    private final ZenHTMLListener listener = new ZenHTMLListener() {
        @Override
        public void onFailure(String reason) {
        }

        @Override
        public void onHTMLResult(String message, Activity activity) {
            keys.add(message);
            dialogs.add(activity);
            if ("accept".equals(message)) {
                activity.finish();
            }
        }
    };

    private ZenHTMLActivity open(Activity host) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ZenHTMLActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity dialog) {
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void onlyOncePageShowsOnceUntilStorageCleared() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String page = FileUtil.loadJsonFile(PAGE, host);
        // Confirms the page's button calls setShowOnlyOnce before onResult('accept'); the direct
        // bridge calls below copy that order.
        assertTrue(page.contains("onclick=\"ZenHTML.setShowOnlyOnce(); ZenHTML.onResult('accept')\""));

        // The true argument asks for only-once mode; true is returned while the page has not been
        // opted out yet.
        assertTrue(ZenHTMLActivity.showHTMLDialog(host, true, PAGE, listener));
        ZenHTMLActivity dialog = open(host);
        WebView webView = webView(dialog);
        assertEquals("file:///android_asset/" + PAGE, shadowOf(webView).getLastLoadedUrl());

        // what the page's Accept button does: opt in, then report the button
        ZenHTMLActivity.Bridge bridge = (ZenHTMLActivity.Bridge) shadowOf(webView).getJavascriptInterface("ZenHTML");
        bridge.setShowOnlyOnce();
        bridge.onResult("accept");
        // Idling lets the result reach the listener, which records it and finishes the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("accept"), keys);
        assertSame(dialog, dialogs.get(0));
        assertTrue(dialog.isFinishing());

        assertTrue(ZenHTMLActivity.isHTMLDialogShownInOnlyOnceMode(host, PAGE));
        // After the opt-in the dialog is refused and false is returned.
        assertFalse(ZenHTMLActivity.showHTMLDialog(host, true, PAGE, listener));

        ZenHTMLActivity.clearHTMLDialogStorage(host);
        assertTrue(ZenHTMLActivity.showHTMLDialog(host, true, PAGE, listener));
        ZenHTMLActivity again = open(host);
        // Closes the open dialog without being handed a reference to it.
        ZenHTMLActivity.closeHTMLDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }
}
