/*
 * Exercises the debug panel's user-profile and user-act items while StandInServer runs. Before
 * each test, setUp starts the app and the server, opens TKDebugActivity through the Intent that
 * showDebugView records, and keeps its function list; tearDown stops the server. The click helper
 * finds a row by its button or title text. editAndShowProfile chains the Edit User Profile dialog,
 * its success toast and the User Profile dialog into one call that returns the payback line.
 */
package com.velsavan.tracking.ui;

import static com.velsavan.tracking.TKTestApp.waitFor;
import static com.velsavan.tracking.manager.TKManagerServerTest.received;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.velsavan.tracking.R;
import com.velsavan.tracking.TKTestApp;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.manager.TKRuntimeProperties;
import com.velsavan.tracking.manager.userprofile.TKAutoEventsHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** The debug panel's user profile and user-act items against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TKDebugFragmentServerTest {
    /**
     * Set again in setUp for each test, and searched by click.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TKTestApp.start();
        StandInServer.start();
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        TKManager.getInstance().showDebugView(main);
        list = Robolectric.buildActivity(TKDebugActivity.class, shadowOf(main).getNextStartedActivity()).setup().get()
                .findViewById(R.id.debug_functions);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    private void click(String text) {
        // The list is laid out tall so that the ListView creates a child for every row, not just
        // the few that fit by default.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView button = list.getChildAt(i).findViewById(R.id.action_button);
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            // A row counts only if it has an action button, and it matches on either the button's
            // text or its title.
            if (button != null && (text.contentEquals(button.getText()) || title != null && text.contentEquals(title.getText()))) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Edit User Profile with the values, then User Profile: the payback line it shows. */
    private String editAndShowProfile(String adRevenue, String iapRevenue, String cpi) throws Exception {
        click("Edit User Profile");
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(edit).getView();
        ((EditText) form.getChildAt(3)).setText(adRevenue);
        ((EditText) form.getChildAt(5)).setText(iapRevenue);
        ((EditText) form.getChildAt(7)).setText(cpi);
        // Counting toasts before submitting lets the wait tell a new toast from an old one.
        int toasts = ShadowToast.shownToastCount();
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Update user profile successfully!", ShadowToast.getTextOfLatestToast());

        click("User Profile");
        // The User Profile dialog may show later, so the wait ends once the latest dialog is no
        // longer the edit dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != edit);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Cuts from the label to the next line break, for example "Is Payback: true". A missing
        // label, or a label on the last line with no break after it, makes substring throw.
        return info.substring(info.indexOf("Is Payback"), info.indexOf('\n', info.indexOf("Is Payback")));
    }

    @Test
    public void editedProfileSetsPaybackAndAutoEventsSendItsTriggers() throws Exception {
        // Leaving the seventh form child, the CPI field, empty must be refused with a failure
        // toast.
        click("Edit User Profile");
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(edit).getView()).getChildAt(7)).setText("");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to setup user profile.", ShadowToast.getTextOfLatestToast());

        // With IAP revenue 2 and CPI 3.0, ad revenue 1.5 gives no payback, while ad revenue 3
        // gives payback.
        assertEquals("Is Payback: false", editAndShowProfile("1.5", "2", "3.0"));
        assertEquals("Is Payback: true", editAndShowProfile("3", "2", "3.0"));

        // Two checks run here; the test expects each to send payback_session and payback_user to
        // be sent only once.
        new TKAutoEventsHandler(list.getContext()).checkAndSendAutoEvents();
        new TKAutoEventsHandler(list.getContext()).checkAndSendAutoEvents();
        // Waits for both payback_session events to reach the server before checking payback_user.
        waitFor(() -> received("payback_session") == 2, 120);
        assertEquals(1, received("payback_user"));
    }

    @Test
    public void debugUserActEventsListsTheUsersEvents() throws Exception {
        // Sets the user whose act events the item should list.
        TKRuntimeProperties.setUserId("u1");
        NavController nav = Navigation.findNavController(list);
        click("Debug User Act Events");
        waitFor(() -> nav.getCurrentDestination().getId() == R.id.fragment_tk_user_act_events);
        List<String> events = new ArrayList<>();
        // The destination receives the events as a parcelable list argument named events, and each
        // one is compared by its toString text.
        for (Object event : nav.getCurrentBackStackEntry().getArguments().getParcelableArrayList("events")) {
            events.add(event.toString());
        }
        assertEquals(List.of("act_login_days@1", "act_level_up@2"), events);
    }
}
