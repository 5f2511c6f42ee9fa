/*
 * Follows the app from SplashActivity through the first-launch HTML dialog to Main. The helper
 * next advances the main looper and builds whichever activity was started meanwhile. The helper
 * press replays the dialog page's own handlers: it reads the page's asset HTML and uses reflection
 * to invoke each ZenHTML call on the page's JavaScript interface object. The tests check that
 * accepting starts Main with its SDK modules, payment channel and notification channel, and that
 * the choice is remembered. They also check that exiting ends the process and that the dialog
 * comes back on the next launch.
 */
package com.ralrilia.cooking.madness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brilano.paymentsmall.ZenPaymentChannelManager;
import com.velsavan.ad.AdManager;
import com.velsavan.core.CoreTestSupport;
import com.velsavan.core.ZenApp;
import com.velsavan.core.modules.SDKModule.ModuleType;
import com.velsavan.core.ui.ZenHTMLActivity;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /** Runs the main looper for ms, then builds the activity the app started meanwhile, if any. */
    private static Activity next(long ms) throws Exception {
        // idleFor runs every task posted to the main looper that falls due within ms, so delayed
        // activity starts fire here.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        // getNextStartedActivity consumes the intent, so each started activity is returned by only
        // one call of next.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // The class named in the intent's component is built with that intent and run up to
        // resumed.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** What the page does on load and on that button: the ZenHTML calls of its handlers on the page's bridge, in order. */
    private static void press(Activity dialog, String label) throws Exception {
        // The dialog's page is taken as the first child of the content view.
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        Object bridge = shadowOf(page).getJavascriptInterface("ZenHTML");
        String html;
        try (InputStream in = dialog.getAssets().open(shadowOf(page).getLastLoadedUrl().replace("file:///android_asset/", ""))) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Group 1 captures the body's onload handler, and group 2 captures the onclick of a button
        // whose text starts with label; both are replayed in document order.
        Matcher handler = Pattern.compile("<body onload=\"([^\"]*)\"|<button onclick=\"([^\"]*)\">" + label + "<").matcher(html);
        while (handler.find()) {
            // For a call such as ZenHTML.open('p'), group 1 gives "open" and group 3 gives "p"; a
            // call with no quoted argument leaves group 3 null and selects the no-argument method.
            Matcher call = Pattern.compile("ZenHTML\\.(\\w+)\\(('([^']*)')?\\)").matcher(handler.group(1) != null ? handler.group(1) : handler.group(2));
            while (call.find()) {
                Method method = call.group(3) == null ? bridge.getClass().getMethod(call.group(1)) : bridge.getClass().getMethod(call.group(1), String.class);
                // setAccessible lets methods of a non-public bridge class be invoked.
                method.setAccessible(true);
                // Anything a handler throws arrives wrapped in InvocationTargetException, which
                // the exit test relies on.
                method.invoke(bridge, call.group(3) == null ? new Object[0] : new Object[] {call.group(3)});
            }
        }
    }

    @Test
    public void firstLaunchShowsTheDialogAndAcceptStartsTheGame() throws Exception {
        CoreTestSupport.resetZenApp();
        Robolectric.setupActivity(SplashActivity.class);
        // The dialog must be started within the first 100 ms after the splash.
        Activity dialog = next(100);
        assertTrue(dialog instanceof ZenHTMLActivity);
        press(dialog, "Accept");
        assertTrue(dialog.isFinishing());
        // Nothing starts in the 999 ms after accepting; Main starts at the next millisecond, 1000
        // ms after the press.
        assertNull(next(999));
        Main main = (Main) next(1);

        for (ModuleType type : new ModuleType[] {ModuleType.ZENTracking, ModuleType.ZENAd, ModuleType.ZENSocial}) {
            assertNotNull(ZenApp.INSTANCE.getSDKModule(type));
        }
        assertTrue(ZenPaymentChannelManager.getInstance().getSelectedChannel() instanceof ZenPaymentChannelCn);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // The notification channel is looked up by the id in R.string.local_channel_id.
        assertNotNull(notifications.getNotificationChannel(main.getString(R.string.local_channel_id)));
        // ChannelCallBack hands the channel's answers to JS
        NativeCalls.clear();
        ChannelManagerBridge.callFunction("checkInit");
        // The channel's init answer reaches the game as a script passed to evalString, with "2000"
        // as its first argument.
        assertTrue(NativeCalls.await("evalString", 5000).args[0].contains("onZenChannelInitFinished(\"2000\""));

        // once ZenApp's init completed: the ad listeners (isAd) and the share listener (socialEnabled)
        CoreTestSupport.drainSdkWorker();
        AdManager ads = AdManager.getInstance();
        for (String type : new String[] {AdManager.AD_TYPE_APP_OPEN, AdManager.AD_TYPE_INTERSTITIAL, AdManager.AD_TYPE_REWARDED_VIDEO}) {
            assertFalse(ads.getListeners(type).isEmpty());
        }
        assertFalse(ads.getBannerListeners().isEmpty());
        NativeCalls.clear();
        // A share to platform 1 with an empty image path reaches JS as onZenSocialSharedFailed.
        com.tortanix.zensocialconnect.ZenSocialCocosWrapper.shareToPlatform(1, "no app", "");
        assertTrue(NativeCalls.await("evalString", 5000).args[0].contains("onZenSocialSharedFailed()"));

        // accepted once: the next launch goes straight to Main
        Robolectric.setupActivity(SplashActivity.class);
        // On a second launch no dialog appears within 100 ms, and Main is started within the
        // following 1000 ms.
        assertNull(next(100));
        assertTrue(next(1000) instanceof Main);
    }

    @Test
    public void exitInTheDialogQuitsAndTheNextLaunchShowsItAgain() throws Exception {
        Robolectric.setupActivity(SplashActivity.class);
        Activity dialog = next(100);
        // checkPermission allows everything, so System.exit is the only call blocked; checkExit
        // throws with the status instead of letting the JVM end.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            press(dialog, "Exit");
            // Reaching fail means the Exit handler returned without calling System.exit.
            fail("the process goes on");
        } catch (InvocationTargetException e) {
            // The SecurityException from checkExit is the cause of the reflective
            // InvocationTargetException and carries status 0.
            assertEquals("exit 0", e.getCause().getMessage());
        } finally {
            // The manager is removed in finally so later code runs without it even when an
            // assertion fails.
            System.setSecurityManager(null);
        }
        assertTrue(dialog.isFinishing());
        // After Exit, nothing else is started within 2000 ms.
        assertNull(next(2000));

        Robolectric.setupActivity(SplashActivity.class);
        // Exit did not record acceptance, so the next launch shows the dialog again.
        assertTrue(next(100) instanceof ZenHTMLActivity);
    }
}
