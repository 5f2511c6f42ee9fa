/*
 * Drives the tracking debug screens as a user would. showDebugView only records the Intent it
 * starts, so each test builds the started activity from that Intent. It then finds rows of the
 * debug_functions list by their visible text and clicks them. The first test walks the items in
 * order (tracking toggle, only-once records, test events, a typed event and a burst of 1000) and
 * checks TKManager state, the navigation destination, the event log and the packages
 * sdkHttpPackage finds. The second test checks the sdkHTTP provider's own debug view.
 */
package com.velsavan.tracking.ui;

import static com.velsavan.tracking.TKTestApp.sdkHttpPackage;
import static com.velsavan.tracking.TKTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.gson.JsonObject;
import com.velsavan.tracking.R;
import com.velsavan.tracking.TKTestApp;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.manager.debug.TKDebugManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class TKDebugActivityTest {

    /** Lays the list out tall enough for every row, then returns the row holding the text. */
    private static View row(ListView list, String text) {
        // A ListView only makes child views for the rows that fit its height, so the 20000-pixel
        // layout is needed for every row to exist as a child before the search.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Some rows are known by their title and others by their button's text, so both are
            // tried.
            for (int id : new int[]{R.id.title, R.id.action_button}) {
                TextView view = row.findViewById(id);
                if (view != null && text.contentEquals(view.getText())) return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void click(ListView list, String text) {
        // Idling the main looper runs the work the click posted, such as a navigation or a dialog,
        // before the caller checks for it.
        row(list, text).findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts test_event entries logged for the sdkHTTP provider; callers compare this with a count
     * taken earlier, because earlier steps may already have logged some.
     */
    private static long testEventLogs() {
        return TKDebugManager.getInstance().getEventLogRecorder().getEventLogs().stream()
                .filter(log -> log.eventName.equals("test_event") && log.providerName.equals("sdkHTTP")).count();
    }

    @Test
    public void debugViewListsItemsThatWork() throws Exception {
        TKTestApp.start();
        TKManager tk = TKManager.getInstance();
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        tk.showDebugView(main);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TKDebugActivity.class.getName(), started.getComponent().getClassName());
        TKDebugActivity activity = Robolectric.buildActivity(TKDebugActivity.class, started).setup().get();
        ListView list = activity.findViewById(R.id.debug_functions);
        NavController nav = Navigation.findNavController(list);

        // Clicking twice turns tracking off and then back on, so the later steps run with tracking
        // enabled.
        CheckBox enabled = row(list, "Tracking Enabled").findViewById(R.id.check_box);
        enabled.performClick();
        assertFalse(tk.isEnabled());
        enabled.performClick();
        assertTrue(tk.isEnabled());

        String once = "once_" + UUID.randomUUID();
        tk.trackOnlyOnceEvent(once, new JsonObject());
        // Waits for the record to exist before opening the screen that should list it.
        waitFor(() -> tk.getEventDispatcher().getOnlyOnceRecords().containsKey(once));
        click(list, "Only Once Record");
        assertEquals(R.id.fragment_tk_only_once_record, nav.getCurrentDestination().getId());
        // The records list is the root view of the child primary navigation fragment inside the
        // activity's primary navigation fragment.
        ListView records = (ListView) activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment().getView();
        // The record's action button removes the record, as the wait below checks.
        row(records, once).findViewById(R.id.action_button).performClick();
        waitFor(() -> !tk.getEventDispatcher().getOnlyOnceRecords().containsKey(once));
        nav.popBackStack();
        shadowOf(Looper.getMainLooper()).idle();

        // Coming back recreates the debug fragment's view.
        list = activity.findViewById(R.id.debug_functions);
        click(list, "Test Events");
        assertEquals(R.id.TKTriggerTestEventFragment, nav.getCurrentDestination().getId());
        nav.popBackStack();
        shadowOf(Looper.getMainLooper()).idle();

        list = activity.findViewById(R.id.debug_functions);
        String name = "typed_" + UUID.randomUUID();
        click(list, "Trigger Event");
        // In the dialog's form, child 0 takes the event name and child 1 takes its JSON
        // properties.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText(name);
        ((EditText) form.getChildAt(1)).setText("{\"dish\": \"pie\"}");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until sdkHttpPackage finds a package that matches the typed name and the text pie
        // from its properties.
        waitFor(() -> sdkHttpPackage(name, "pie") != null);

        // The baseline is needed because earlier steps or tests may already have logged
        // test_event.
        long before = testEventLogs();
        click(list, "Trigger 1000 times Event");
        // The wait ends only when the count is exactly 1000 above the baseline.
        waitFor(() -> testEventLogs() == before + 1000);
        // Each queued package rewrites the whole queue file: let the burst settle before other tests.
        waitFor(() -> sdkHttpPackage("test_event", "\"index\":999") != null, 300);
    }

    @Test
    public void httpProviderDebugViewShowsTheQueueSnapshot() {
        TKTestApp.start();
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        TKManager.getInstance().getProvider("sdkHTTP").showDebugView(main);
        Intent started = shadowOf(main).getNextStartedActivity();
        TKPackageQueueActivity activity = Robolectric.buildActivity(TKPackageQueueActivity.class, started).setup().get();
        TextView title = activity.findViewById(R.id.title);
        // Only the start of the title is fixed, so the rest of it is not compared.
        assertTrue(title.getText().toString().startsWith("Package queue of sdkHTTP"));
    }
}
