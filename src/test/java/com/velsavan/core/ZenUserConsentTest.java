/*
 * Tests ZenApp's consent prompt for GDPR and for other countries without a privacy server, so the
 * location check always ends Failed. startIn sets the SIM country and re-initialises ZenApp, and
 * prompt drains the worker and main looper before listener calls, dialogs or started activities
 * are read. The test registers on the default EventBus to record accepted events and to wait for
 * the check to fail.
 */
package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velsavan.core.ui.ZenWebViewActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZenUserConsentTest {
    /**
     * The URL that both the GDPR dialog link and showPrivacyPolicy are expected to open here.
     */
    private static final String POLICY = "https://www.policy.example/privacy-policy";

    private final List<Object> events = new ArrayList<>();
    /**
     * Released when a data-changed event shows a Failed check, so the first test can wait for the
     * check to end.
     */
    private final CountDownLatch checkFailed = new CountDownLatch(1);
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

    @Subscribe
    public void onAccepted(ZenEvents.UserConsentAccepted event) {
        events.add(event);
    }

    @Subscribe
    public void onDataChanged(ZenEvents.UserConsentDataChanged event) {
        // Only Failed counts; other data-changed events leave the latch alone.
        if (event.userConsent.locationReader.getCheckStatus() == ZenUserConsent.CHECK_PRIVACY_STATUS.Failed) {
            checkFailed.countDown();
        }
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private Activity startIn(String country) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The SIM country is set before init, so ZenApp's consent region follows it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
        CoreTestSupport.initZenApp(false);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void prompt(Activity activity) throws Exception {
        ZenApp.INSTANCE.promptUserConsent(activity, listener);
        CoreTestSupport.drainSdkWorker();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gdprPromptShowsPolicyLinkAndAcceptingStoresConsentOnce() throws Exception {
        // A SIM in de puts the device under GDPR, and the prompt reports true.
        Activity activity = startIn("de");
        prompt(activity);

        assertEquals(List.of("prompted true"), calls);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(android.R.id.message);
        Spanned message = (Spanned) text.getText();
        // The first clickable span in the message is the policy link, and it opens
        // ZenWebViewActivity with the policy URL.
        message.getSpans(0, message.length(), ClickableSpan.class)[0].onClick(text);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZenWebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(POLICY, link.getStringExtra("url"));

        // Accepting and idling the main looper delivers the listener call, a single accepted event
        // of type GDPR and the stored consent flag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ZenUserConsent consent = ZenApp.INSTANCE.getUserConsent();
        assertEquals(List.of("prompted true", "accepted"), calls);
        assertEquals(1, events.size());
        assertEquals(ZenUserConsent.CONSENT_TYPE_GDPR, ((ZenEvents.UserConsentAccepted) events.get(0)).consentedType);
        assertEquals(ZenUserConsent.CONSENT_TYPE_GDPR, consent.getConsentType());
        assertTrue(activity.getSharedPreferences("zencore_pref", Context.MODE_PRIVATE).getBoolean("com.velsavan.core.got.user.consent", false));

        // consented to the current policy: no second prompt
        prompt(activity);
        assertEquals(List.of("prompted true", "accepted", "prompted false"), calls);
        // the privacy server check has no server here and ends Failed
        assertTrue(checkFailed.await(10, TimeUnit.SECONDS));
        assertEquals(ZenUserConsent.CHECK_PRIVACY_STATUS.Failed, consent.locationReader.getCheckStatus());
    }

    @Test
    public void noPromptOutsideEuAndUsOrBeforeInit() throws Exception {
        Activity activity = startIn("br");
        // A Brazil SIM gets no prompt.
        prompt(activity);
        CoreTestSupport.resetZenApp();
        // After the reset ZenApp is not initialised, and the prompt still reports false through
        // the listener.
        prompt(activity);
        assertEquals(List.of("prompted false", "prompted false"), calls);
    }

    @Test
    public void showPrivacyPolicyOpensWebView() throws Exception {
        Activity activity = startIn("us");
        // The policy is opened by going through the worker and then the main looper, so both are
        // drained before the started intent is read.
        ZenApp.INSTANCE.showPrivacyPolicy(activity);
        CoreTestSupport.drainSdkWorker();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZenWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(POLICY, intent.getStringExtra("url"));
    }
}
