/*
 * Runs ZenApp's privacy location check against StandInServer for a device whose SIM country is us.
 * check() re-initialises ZenApp each time, and the reset also clears the shared LocationReader, so
 * every call starts a new check on the server data as it is at that moment. prompt() then asks
 * ZenApp for consent and records the listener's calls.
 */
package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** The privacy check against the stand-in server, for a device in the US. */
@RunWith(RobolectricTestRunner.class)
public class ZenUserConsentServerTest {
    /**
     * The package key under which the server's privacy data for this app is held.
     */
    private static final String APP = "com.ralrilia.cooking.madness";

    private final List<String> calls = new ArrayList<>();
    private final ZenUserConsentListener listener = new ZenUserConsentListener() {
        @Override
        public void onUserConsentPromptedResult(boolean success) {
            calls.add("prompted " + success);
        }

        @Override
        public void onUserConsentAccepted() {
            calls.add("accepted");
        }
    };

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Set before any init, so every check in these tests runs for a US device.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** Starts ZenApp (which starts the check) and waits until the check has ended. */
    private ZenUserConsent.LocationReader check() throws Exception {
        CoreTestSupport.initZenApp(false);
        ZenUserConsent.LocationReader reader = ZenApp.INSTANCE.getUserConsent().locationReader;
        // Polls every 10 ms for up to 1000 rounds while the status is Checking, and returns the
        // reader either way.
        for (int i = 0; i < 1000 && reader.getCheckStatus() == ZenUserConsent.CHECK_PRIVACY_STATUS.Checking; i++) {
            Thread.sleep(10);
        }
        return reader;
    }

    private Activity prompt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZenApp.INSTANCE.promptUserConsent(activity, listener);
        // The prompt passes through the worker and then the main looper; both are drained before
        // the listener calls or the dialog are read.
        CoreTestSupport.drainSdkWorker();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void inCaliforniaTheCheckEndsDoneAndTheCcpaDialogShowsTheServerPolicy() throws Exception {
        String url = StandInServer.data("privacy").getAsJsonObject(APP).get("privacy_url").getAsString();
        ZenUserConsent.LocationReader reader = check();
        assertEquals(ZenUserConsent.CHECK_PRIVACY_STATUS.Done, reader.getCheckStatus());
        // With the server's default answer for the app, the region comes back as US-CA.
        assertEquals("US-CA", reader.getCountryRegion());

        Activity activity = prompt();
        assertEquals(List.of("prompted true"), calls);
        // the dialog's policy link opens the server's policy URL
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        Spanned message = (Spanned) text.getText();
        // The first clickable span in the dialog message is the policy link, and clicking it
        // starts an activity whose url extra is the server's privacy_url.
        message.getSpans(0, message.length(), ClickableSpan.class)[0].onClick(text);
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void otherRegionPromptsNothingWhileDisabledOrEmptyAnswersFail() throws Exception {
        JsonObject answer = StandInServer.data("privacy").getAsJsonObject(APP);
        // The answer object is changed in place, so the next check reads the new region.
        answer.addProperty("region", "NY");
        assertEquals(ZenUserConsent.CHECK_PRIVACY_STATUS.Done, check().getCheckStatus());
        prompt();
        // A region other than California ends the check Done, but the prompt reports false.
        assertEquals(List.of("prompted false"), calls);

        answer.addProperty("enable", false);
        // With enable set to false, the check ends Failed.
        assertEquals(ZenUserConsent.CHECK_PRIVACY_STATUS.Failed, check().getCheckStatus());

        // no privacy data for the package: an empty body
        StandInServer.data("privacy").remove(APP);
        assertEquals(ZenUserConsent.CHECK_PRIVACY_STATUS.Failed, check().getCheckStatus());
    }
}
