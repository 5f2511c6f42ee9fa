/*
 * Checks how the payment channel manager picks its selected channel from its configs, and how
 * purchase results are turned into calls to native code. The manager is a singleton, so
 * `onDestory` runs before every build to reset it. Purchase results reach native code through the
 * GL thread, so that thread is drained before the recorded calls are read.
 */
package com.brilano.paymentsmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.brilano.tortanix.GameActivity;

import org.cocos2dx.lib.NativeCalls;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZenPaymentChannelManagerTest {
    private GameActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(GameActivity.class);
        // The manager outlives each test as a singleton; resetting it here keeps channels made by
        // one test out of the next.
        ZenPaymentChannelManager.getInstance().onDestory();
    }

    private static ZenPaymentChannelConfig channel(boolean selected, boolean isDefault) {
        ZenPaymentChannelConfig config = new ZenPaymentChannelConfig();
        // Every config names the same channel class, so the configs differ only in their
        // `selected` and `is_default` flags.
        config.channel_class_name = "com.ralrilia.cooking.madness.ZenPaymentChannelCn";
        config.selected = selected;
        config.is_default = isDefault;
        return config;
    }

    /** Builds a fresh manager from the configs and returns the config of its selected channel. */
    private ZenPaymentChannelConfig selectedOf(ZenPaymentChannelConfig... configs) {
        // Each call starts from an empty manager, so the three builds in one test do not add up.
        ZenPaymentChannelManager.getInstance().onDestory();
        ZenPaymentChannelManagerConfig config = new ZenPaymentChannelManagerConfig();
        config.enable = true;
        config.context = activity;
        for (ZenPaymentChannelConfig c : configs) {
            config.AddChannelConfig(c);
        }
        ZenPaymentChannelManager.getInstance().createChannelsFromConfig(config);
        ZenPaymentChannel selected = ZenPaymentChannelManager.getInstance().getSelectedChannel();
        // Null here means the manager chose no channel.
        return selected == null ? null : selected.getConfig();
    }

    @Test
    public void selectsTheSelectedChannelElseTheDefaultElseNone() {
        ZenPaymentChannelConfig selected = channel(true, false);
        ZenPaymentChannelConfig byDefault = channel(false, true);
        // `assertSame` shows the manager keeps the given config object. A selected channel wins
        // even when the default one is listed before it.
        assertSame(selected, selectedOf(byDefault, selected));
        assertSame(byDefault, selectedOf(channel(false, false), byDefault));
        // A lone config that is neither selected nor default leaves the manager with no selection.
        assertNull(selectedOf(channel(false, false)));
    }

    @Test
    public void purchaseResultsBecomeNativeJson() throws Exception {
        ZenPaymentPurchaseData data = new ZenPaymentPurchaseData();
        data.setPurchaseId("t1");
        data.setProductId("pie");
        data.setReceipt("r1");
        data.SetPayType("Xiaomi");
        data.setExtraData("{}");
        NativeCalls.clear();
        // On code 0 the message "ignored" does not appear in the JSON; the data fields are sent
        // instead.
        ZenPaymentChannelManager.getInstance().onPurchaseFinished(0, data, "ignored");
        // On code 2 the message becomes `failReason`, followed by only payType, productId and
        // extraData; purchaseId and receipt are left out.
        ZenPaymentChannelManager.getInstance().onPurchaseFinished(2, data, "-18004");
        // With null data only `failReason` is sent.
        ZenPaymentChannelManager.getInstance().onPurchaseFinished(1, null, "failed");
        // The results are handed to native code on the GL thread, so the test waits for it before
        // reading the calls.
        GameActivity.awaitGLThread();

        String[] json = new String[3];
        for (int i = 0; i < 3; i++) {
            NativeCalls.Call call = NativeCalls.all().get(i);
            // The first argument is the result code and the second is the JSON. Re-serialising it
            // gives compact text, so the order of the keys is part of what the assertions check.
            json[i] = call.args[0] + " " + new JSONObject(call.args[1]);
        }
        assertEquals("0 {\"purchaseId\":\"t1\",\"productId\":\"pie\",\"receipt\":\"r1\",\"payType\":\"Xiaomi\",\"extraData\":\"{}\"}", json[0]);
        assertEquals("2 {\"failReason\":\"-18004\",\"payType\":\"Xiaomi\",\"productId\":\"pie\",\"extraData\":\"{}\"}", json[1]);
        assertEquals("1 {\"failReason\":\"failed\"}", json[2]);
    }
}
