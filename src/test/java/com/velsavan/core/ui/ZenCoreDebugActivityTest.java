/*
 * Drives the core debug panel under Robolectric with a test module whose validation always reports
 * one issue. openPanel asks the module manager to show the debug view and builds the panel from
 * the intent the host activity started. The tests then click rows, checkboxes and buttons,
 * locating each one by the exact text a TextView in it shows. setUp reinitialises the app and
 * registers the module, and tearDown unregisters it by its ZENPush type so registrations do not
 * carry over into the next test.
 */
package com.velsavan.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import com.velsavan.core.CoreTestSupport;
import com.velsavan.core.R;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The very tall screen qualifier matters because a ListView only creates child views for rows that
 * fit on screen, and find searches only those children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class ZenCoreDebugActivityTest {
    /**
     * A ZENPush module that is never ready, counts how often its debug view is requested, and
     * reports one issue with a known text and hint, so the issue screen has rows the test can
     * find.
     */
    static class IssueModule extends SDKModule {
        /**
         * Starts at zero for each test because JUnit builds a new test instance per method; the
         * first test expects exactly 1 after one click on the module row.
         */
        int debugViews;

        @Override
        public ModuleType getModuleType() {
            return ModuleType.ZENPush;
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public String getModuleVersion() {
            return "1.0";
        }

        @Override
        public void showDebugView(Activity activity) {
            debugViews++;
        }

        @Override
        public ZenModuleValidationResult validateModule() {
            ZenModuleValidationResult result = new ZenModuleValidationResult();
            // Both strings are later found as rows of the issues list, and the single issue makes
            // the summary row read "1 issues exist".
            result.addIssue("not started", "call init first");
            return result;
        }
    }

    private final IssueModule module = new IssueModule();
    private Activity host;

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.initZenApp(false);
        ZenApp.INSTANCE.getModuleManager().registerModule(module);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        CoreTestSupport.unregisterModule(SDKModule.ModuleType.ZENPush);
    }

    /**
     * Goes through the manager rather than starting the activity directly, so the panel receives
     * exactly the intent the app would send.
     */
    private ZenCoreDebugActivity openPanel() {
        ZenApp.INSTANCE.getModuleManager().showDebugView(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ZenCoreDebugActivity panel = Robolectric.buildActivity(ZenCoreDebugActivity.class, intent).setup().get();
        // Lets the work posted while the panel was created run, so the list has rows before the
        // caller searches it.
        shadowOf(Looper.getMainLooper()).idle();
        return panel;
    }

    /** The row of the list whose views show this text, and the view showing it. */
    private static View[] find(ListView list, String text) {
        // Returns a pair: the row itself, then the view inside it that shows the text; a missing
        // row fails the test with that text in the message.
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = findText(list.getChildAt(i), text);
            if (found != null) {
                return new View[]{list.getChildAt(i), found};
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given string;
     * contentEquals compares against any CharSequence, so styled text also matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void panelTogglesConfigFlagOpensModuleAndShowsIssues() throws Exception {
        ZenCoreDebugActivity panel = openPanel();
        ListView list = panel.findViewById(R.id.core_modules_list);

        // The checkbox row whose click must set the disable-load-config-from-server flag; index 0
        // of the pair is the row.
        View checkRow = find(list, "禁止服务器拉取config")[0];
        ((CheckBox) checkRow.findViewById(R.id.check_box)).performClick();
        // Drains the SDK worker so any work the click queued there has run before the flag is
        // read.
        CoreTestSupport.drainSdkWorker();
        assertTrue(ZenApp.INSTANCE.getConfigManager().getDisableLoadConfigFromServer());

        View moduleRow = find(list, "ZenPush")[0];
        // performItemClick needs the adapter position, which getPositionForView derives from the
        // row view.
        list.performItemClick(moduleRow, list.getPositionForView(moduleRow), 0);
        assertEquals(1, module.debugViews);

        findText(find(list, "1 issues exist")[0], "Detail").performClick();
        // Idling lets the navigation to the issues screen finish before the current destination is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        NavHostFragment host = (NavHostFragment) panel.getSupportFragmentManager().findFragmentById(R.id.zen_core_nav_host);
        assertEquals(R.id.fragment_module_issues, host.getNavController().getCurrentDestination().getId());
        // The primary navigation fragment of the nav host is the fragment for the current
        // destination, here the issues screen.
        ListView issues = host.getChildFragmentManager().getPrimaryNavigationFragment().getView().findViewById(R.id.content_list);
        shadowOf(Looper.getMainLooper()).idle();
        // find throws when no row shows the text, so these two calls are the assertions.
        find(issues, "not started");
        find(issues, "call init first");
    }

    @Test
    public void panelButtonsOpenScreensAndCommonListClosesItself() throws Exception {
        ZenCoreDebugActivity panel = openPanel();
        ListView list = panel.findViewById(R.id.core_modules_list);

        find(list, "UserConsent")[0].findViewById(R.id.action_button).performClick();
        findText(find(list, "DeviceTool")[0], "Detail").performClick();
        find(list, "Request Review")[0].findViewById(R.id.action_button).performClick();
        Set<String> opened = new HashSet<>();
        // Collects every activity the panel started into a set, so the three clicks are checked
        // without depending on their order.
        for (Intent next; (next = shadowOf(panel).getNextStartedActivity()) != null; ) {
            opened.add(next.getComponent().getClassName());
        }
        assertEquals(Set.of(ZenUserConsentActivity.class.getName(), ZenDeviceToolActivity.class.getName(),
                ZenReviewDebugActivity.class.getName()), opened);
        // The review debug screen is expected to finish itself during setup.
        assertTrue(Robolectric.buildActivity(ZenReviewDebugActivity.class).setup().get().isFinishing());
        ListView consent = (ListView) ((ViewGroup) Robolectric.buildActivity(ZenUserConsentActivity.class).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        find(consent, "hasGotUserConsent");

        List<ListItem> items = new ArrayList<>();
        items.add(new BasicInfoItem("key", "value"));
        // The 1000 passed here is matched by the 1000 ms idle below, after which the list screen
        // must be finishing.
        ZenCommonListActivity.startCommonListActivity(items, "Common", 1000, host);
        ZenCommonListActivity common = Robolectric.buildActivity(ZenCommonListActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().recreate().get(); // a rotation restores the list
        assertEquals("Common", ((TextView) common.findViewById(R.id.title)).getText().toString());
        find(common.findViewById(R.id.content_list), "value");
        // Advancing the main looper by 1000 ms runs the close that startCommonListActivity
        // scheduled for that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(common.isFinishing());
    }
}
