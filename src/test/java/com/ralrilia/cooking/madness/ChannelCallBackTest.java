/*
 * Checks that the channel callbacks reach JS as scripts run through `evalString` on the GL thread.
 * It drives the channel functions from the bridge, then calls `ChannelCallBack` directly with a
 * message that needs escaping.
 */
package com.ralrilia.cooking.madness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilano.tortanix.GameActivity;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelCallBackTest {
    @Before
    public void setUp() {
        // `GameActivity` registers a `ChannelCallBack` as the channel listener, so channel
        // functions lead to JS calls.
        Robolectric.setupActivity(GameActivity.class);
    }

    /** Calls the channel function and returns the script it sent to JS. */
    private static String js(String function) throws InterruptedException {
        NativeCalls.clear();
        ChannelManagerBridge.callFunction(function);
        // Each channel function is expected to send its script on the GL thread.
        NativeCalls.Call call = NativeCalls.await("evalString", 5000);
        assertEquals("GLThread", call.thread);
        return call.args[0];
    }

    @Test
    public void loginCheckInitAndExitReachJs() throws Exception {
        // Login reports code 3000 with a message that begins as an escaped JSON object.
        assertTrue(js("login").contains("onZenChannelLoginFinished(\"3000\", \"{\\\""));
        assertTrue(js("checkInit").contains("onZenChannelInitFinished(\"2000\", \"{\\\""));
        // Exit reports code 5000 with an empty message.
        assertTrue(js("exitGame").contains("onZenChannelGameServiceCallBack(\"5000\", \"\")"));
    }

    @Test
    public void messagesAreEscapedForTheJsString() throws Exception {
        NativeCalls.clear();
        ChannelCallBack callBack = new ChannelCallBack();
        // A quote and a backslash are the characters that would break a JS string literal if they
        // were left unescaped.
        callBack.onInitFinished(2001, "a\"b\\c");
        callBack.onLoginFinished(3001, "a\"b\\c");
        callBack.onGameServiceCallBack(5002, "a\"b\\c");
        GameActivity.awaitGLThread();
        List<String> scripts = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.all()) {
            scripts.add(call.args[0]);
        }
        // Each script escapes the quote and the backslash in the message, and the scripts are
        // recorded in the order the callbacks were made.
        assertTrue(scripts.get(0).contains("onZenChannelInitFinished(\"2001\", \"a\\\"b\\\\c\")"));
        assertTrue(scripts.get(1).contains("onZenChannelLoginFinished(\"3001\", \"a\\\"b\\\\c\")"));
        assertTrue(scripts.get(2).contains("onZenChannelGameServiceCallBack(\"5002\", \"a\\\"b\\\\c\")"));
    }
}
