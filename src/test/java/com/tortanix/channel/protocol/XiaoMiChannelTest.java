/*
 * Exercises the channel framework with XiaoMiProtocol, loaded at application start from the
 * manifest and the channel asset. setUp installs a listener that turns each IChannelListener
 * callback into a string such as "pay Xiaomi 2 {...}" on a blocking queue. It then initialises
 * ChannelManager with a fresh activity. next and nextJson take the oldest string, waiting up to
 * five seconds. Tests drive the protocol through ChannelManagerBridge and ChannelManager.
 * MiCommplatform's setNextPayResult and setNextLoginResult choose the answers they read back.
 */
package com.tortanix.channel.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import com.ralrilia.cooking.madness.ChannelManagerBridge;
import com.tortanix.channel.framework.ChannelInfo;
import com.tortanix.channel.framework.ChannelManager;
import com.tortanix.channel.framework.ChannelWrapper;
import com.tortanix.channel.framework.EnvType;
import com.tortanix.channel.framework.IChannelListener;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The Xiaomi channel as MainApplication (named in the manifest) loads it. */
@RunWith(RobolectricTestRunner.class)
public class XiaoMiChannelTest {
    /**
     * Answers may come from another thread, so a blocking queue lets next wait for them in arrival
     * order.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        // The listener is installed before init, so answers to anything init triggers are queued
        // as well.
        ChannelManager.getInstance().setChannelListener(new IChannelListener() {
            public void onPayFinished(String payType, int code, String msg) { results.add("pay " + payType + " " + code + " " + msg); }
            public void onConsume(int code, String msg) { results.add("consume " + code); }
            public void onReceiveProducts(int code, String data, String msg) { results.add("products " + code); }
            public void onInitFinished(int code, String msg) { results.add("init " + code + " " + msg); }
            public void onLoginFinished(int code, String msg) { results.add("login " + code + " " + msg); }
            // The brackets make an empty message visible, as in "service 5000 []".
            public void onGameServiceCallBack(int code, String msg) { results.add("service " + code + " [" + msg + "]"); }
            public void onUnverifiedReceiptProducts(String payType, int code, String msg) { results.add("receipts " + code); }
        });
        ChannelManager.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private String next() throws InterruptedException {
        // poll gives null after 5 seconds, which fails the test with "no channel result".
        String result = results.poll(5, TimeUnit.SECONDS);
        assertTrue("no channel result", result != null);
        return result;
    }

    private JSONObject nextJson(String prefix) throws Exception {
        String result = next();
        assertTrue(result, result.startsWith(prefix));
        // For "login 3000 {...}" with prefix "login 3000 ", the rest is parsed as the JSON
        // message.
        return new JSONObject(result.substring(prefix.length()));
    }

    @Test
    public void applicationStartLoadsChannelFromManifestAndAsset() {
        assertEquals(EnvType.Production, ChannelWrapper.getEnvType());
        // getPackageCodes reports the channel code loaded at start.
        assertEquals("xiaomi", ChannelManager.getInstance().getPackageCodes());
        assertTrue(ChannelManager.getInstance().getProtocol() instanceof XiaoMiProtocol);
    }

    @Test
    public void bridgeAnswersFromTheProtocol() throws Exception {
        assertEquals("Xiaomi", ChannelManagerBridge.getChannelName());
        JSONObject params = new JSONObject(ChannelManagerBridge.getChannelParams());
        assertEquals("true", params.getString("isAd"));
        assertEquals("true", params.getString("socialEnabled"));
        assertTrue(ChannelManagerBridge.isSupportFunction("login"));
        assertFalse(ChannelManagerBridge.isSupportFunction("noSuchFunction"));
        // Before any login, isLogin is false.
        assertFalse(ChannelManagerBridge.callFunctionReturnBoolean("isLogin"));
    }

    @Test
    public void loginReportsAccountAndLogoutAsksAgain() throws Exception {
        ChannelManagerBridge.callFunction("login");
        // A login answers code 3000 with JSON carrying channelUserId and loginToken.
        JSONObject first = nextJson("login 3000 ");
        assertTrue(first.getString("channelUserId").length() > 0);
        assertTrue(ChannelManagerBridge.callFunctionReturnBoolean("isLogin"));

        ChannelManagerBridge.callFunction("logout");
        assertFalse(ChannelManagerBridge.callFunctionReturnBoolean("isLogin"));
        ChannelManagerBridge.callFunction("login");
        // A login after logout yields a different loginToken from the first one.
        assertNotEquals(first.getString("loginToken"), nextJson("login 3000 ").getString("loginToken"));
    }

    @Test
    public void checkInitAndExitGame() throws Exception {
        ChannelManagerBridge.callFunction("checkInit");
        assertTrue(next().startsWith("init 2000 "));
        ChannelManagerBridge.callFunction("exitGame");
        // exitGame answers through onGameServiceCallBack with code 5000 and an empty message.
        assertEquals("service 5000 []", next());
    }

    @Test
    public void payAnswersUnpaidUnlessPaid() throws Exception {
        String order = "{\"payType\":\"Xiaomi\",\"signData\":\"{\\\"cpOrderId\\\":\\\"o1\\\",\\\"extInfo\\\":\\\"x\\\",\\\"amount\\\":\\\"600\\\"}\"}";
        ChannelManager.getInstance().pay("Xiaomi", order);
        // Without a set pay result, pay answers code 2 with the order's cpOrderId as orderId;
        // after setNextPayResult(0), it answers code 0.
        assertEquals("o1", nextJson("pay Xiaomi 2 ").getString("orderId"));

        MiCommplatform.setNextPayResult(0);
        ChannelManager.getInstance().pay("Xiaomi", order);
        assertEquals("o1", nextJson("pay Xiaomi 0 ").getString("orderId"));
    }

    @Test
    public void errorPaths() throws Exception {
        // forName returns null for the lowercase name and for null.
        assertNull(EnvType.forName("production"));
        assertNull(EnvType.forName(null));

        // an app without meta-data is Production; a channel config that can't be read keeps the last one
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo bare = new PackageInfo();
        bare.packageName = "com.example.bare";
        Shadows.shadowOf(app.getPackageManager()).installPackage(bare);
        // The wrapper reports the bare package's name, so its metadata lookup finds no meta-data
        // and the env type is Production.
        ChannelWrapper.analysisChannelInfo(new ContextWrapper(app) {
            @Override
            public String getPackageName() { return "com.example.bare"; }
        });
        assertEquals(EnvType.Production, ChannelWrapper.getEnvType());
        ChannelInfo loaded = ChannelWrapper.getChannelInfo();
        // An empty AssetManager supplies no channel config, so parsing throws "analysisChannelInfo
        // parse error" and the ChannelInfo loaded before stays in place.
        Exception missing = assertThrows(Exception.class, () -> ChannelWrapper.analysisChannelInfo(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() { return new AssetManager(); }
        }));
        assertEquals("analysisChannelInfo parse error", missing.getMessage());
        assertSame(loaded, ChannelWrapper.getChannelInfo());

        // signData without an amount gives code 1.
        ChannelManager.getInstance().pay("Xiaomi", "{\"signData\":\"{\\\"cpOrderId\\\":\\\"o2\\\",\\\"extInfo\\\":\\\"x\\\"}\"}");
        assertTrue(next().startsWith("pay Xiaomi 1 "));

        MiCommplatform.setNextLoginResult(-18006);
        ChannelManagerBridge.callFunction("login");
        // A failed login answers code 3001 and passes the login result through as errorCode.
        assertEquals("-18006", nextJson("login 3001 ").getString("errorCode"));

        MiCommplatform.setNextLoginResult(-12);
        // With the login result set to -12, this pay answers code 2 and carries that result as
        // errorCode along with the order id.
        ChannelManager.getInstance().pay("Xiaomi", "{\"signData\":\"{\\\"cpOrderId\\\":\\\"o3\\\",\\\"extInfo\\\":\\\"x\\\",\\\"amount\\\":\\\"1\\\"}\"}");
        JSONObject cancelled = nextJson("pay Xiaomi 2 ");
        assertEquals("-12", cancelled.getString("errorCode"));
        assertEquals("o3", cancelled.getString("orderId"));
    }
}
