package com.ralrilia.cooking.madness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velsavan.core.ZenApp;
import com.velsavan.core.ui.ZenHTMLActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.NativeCalls;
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
        // The server stand-in (issue 7) is started here, before the app.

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
        // ZenApp reports the end of its init on its worker thread; wait for it, then for the GL
        // thread, then print what reached the game.
        CountDownLatch done = new CountDownLatch(1);
        ZenApp.INSTANCE.getSDKHandler().post(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        CountDownLatch gl = new CountDownLatch(1);
        ((Main) screen).runOnGLThread(gl::countDown);
        gl.await(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Presses the page's Accept button: runs its onclick calls on the page's "ZenHTML" bridge. */
    private static void pressAccept(ZenHTMLActivity dialog) throws Exception {
        WebView page = find((ViewGroup) dialog.getWindow().getDecorView());
        String url = shadowOf(page).getLastLoadedUrl();
        say("  page " + url);
        String html;
        try (InputStream in = dialog.getAssets().open(url.replace("file:///android_asset/", ""))) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher button = Pattern.compile("<button onclick=\"([^\"]*)\">Accept<").matcher(html);
        button.find();
        Object bridge = shadowOf(page).getJavascriptInterface("ZenHTML");
        Matcher call = Pattern.compile("ZenHTML\\.(\\w+)\\(('([^']*)')?\\)").matcher(button.group(1));
        while (call.find()) {
            say("  press Accept: ZenHTML." + call.group(1) + "(" + (call.group(3) == null ? "" : call.group(3)) + ")");
            if (call.group(3) == null) {
                method(bridge, call.group(1)).invoke(bridge);
            } else {
                method(bridge, call.group(1), String.class).invoke(bridge, call.group(3));
            }
        }
    }

    private static Method method(Object o, String name, Class<?>... types) throws Exception {
        Method m = o.getClass().getMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    private static WebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof WebView) {
                return (WebView) v;
            } else if (v instanceof ViewGroup && find((ViewGroup) v) != null) {
                return find((ViewGroup) v);
            }
        }
        return null;
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
