package com.ralrilia.cooking.madness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velsavan.core.ZenApp;
import com.velsavan.core.message.SdkConfigLoadedEvent;
import com.velsavan.core.ui.ZenHTMLActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.NativeCalls;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the app under Robolectric as Android would, from the
 * launcher, and prints each screen and what the app hands the game. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The servers the SDK names: the stand-in (stubs/server), before the app.
        server.StandInServer.start();
        say("Server stand-in on 127.0.0.1:443");

        // A device has an ANDROID_ID; Robolectric's has none until set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a1b9d8e7f60");
        say("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        while (screen != null && !(screen instanceof Main)) {
            say("Screen: " + screen.getClass().getSimpleName());
            if (screen instanceof ZenHTMLActivity) {
                pressAccept((ZenHTMLActivity) screen);
            }
            screen = next();
        }
        if (screen == null) {
            say("The app did not reach the game.");
            return;
        }
        say("Screen: Main");
        say("  ZenApp modules: " + ZenApp.INSTANCE.getModuleManager().getSortedRegisteredModules());
        // ZenApp reports the end of its init on its worker thread; wait for it, then for the GL
        // thread, then print what reached the game.
        CountDownLatch done = new CountDownLatch(1);
        ZenApp.INSTANCE.getSDKHandler().post(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        CountDownLatch gl = new CountDownLatch(1);
        ((Main) screen).runOnGLThread(gl::countDown);
        gl.await(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The SDK config comes from the server stand-in on a worker thread; wait up to 10 s.
        for (int ms = 0; ms < 10000 && EventBus.getDefault().getStickyEvent(SdkConfigLoadedEvent.class) == null; ms += 100) {
            Thread.sleep(100);
        }
        SdkConfigLoadedEvent config = EventBus.getDefault().getStickyEvent(SdkConfigLoadedEvent.class);
        say("  SDK config from the server: " + (config == null ? "none yet" : config.getConfig()));
        for (NativeCalls.Call call : NativeCalls.all()) {
            say("Game got: " + call);
        }
    }

    /** Runs the main looper up to 2 s and starts the activity the app asked for, if any. */
    private static Activity next() throws Exception {
        for (int ms = 0; ms < 2000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                say("Started: " + intent);
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(cls, intent).setup().get();
            }
        }
        return null;
    }

    /** Loads the page (its body's onload) and presses Accept: their calls on the page's "ZenHTML" bridge. */
    private static void pressAccept(ZenHTMLActivity dialog) throws Exception {
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        say("  page " + url);
        String html;
        try (InputStream in = dialog.getAssets().open(url.replace("file:///android_asset/", ""))) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Object bridge = shadowOf(page).getJavascriptInterface("ZenHTML");
        Matcher handler = Pattern.compile("<body onload=\"([^\"]*)\"|<button onclick=\"([^\"]*)\">Accept<").matcher(html);
        while (handler.find()) {
            String script = handler.group(1) != null ? handler.group(1) : handler.group(2);
            Matcher call = Pattern.compile("ZenHTML\\.(\\w+)\\(('([^']*)')?\\)").matcher(script);
            while (call.find()) {
                say("  " + (handler.group(1) != null ? "on load" : "press Accept") + ": ZenHTML." + call.group(1) + "(" + (call.group(3) == null ? "" : call.group(3)) + ")");
                if (call.group(3) == null) {
                    method(bridge, call.group(1)).invoke(bridge);
                } else {
                    method(bridge, call.group(1), String.class).invoke(bridge, call.group(3));
                }
            }
        }
    }

    private static Method method(Object o, String name, Class<?>... types) throws Exception {
        Method m = o.getClass().getMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
