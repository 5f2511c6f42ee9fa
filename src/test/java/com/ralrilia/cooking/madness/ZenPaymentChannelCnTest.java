/*
 * Checks ZenPaymentChannelCn as Main configures it. setUp builds a GameActivity and calls
 * onDestory on the payment manager; addChannels then registers the class through TortaNix.
 * purchase sends a payment string and waits for NativeDidCompletedTransaction on the GL thread,
 * returning that call's code and JSON. The tests cover MiCommplatform's cancelled and paid answers
 * and the failure codes for bad input, a disabled manager and no selected channel. They also cover
 * how product, receipt and consume answers from ChannelManager are rewritten before they reach
 * native code.
 */
package com.ralrilia.cooking.madness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilano.paymentsmall.ZenPaymentChannelConfig;
import com.brilano.paymentsmall.ZenPaymentChannelManager;
import com.brilano.paymentsmall.ZenPaymentChannelManagerConfig;
import com.brilano.tortanix.GameActivity;
import com.brilano.tortanix.TortaNix;
import com.tortanix.channel.framework.ChannelManager;
import com.tortanix.channel.framework.ChannelResult;
import com.tortanix.channel.framework.PayType;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.cocos2dx.lib.NativeCalls;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ZenPaymentChannelCnTest {
    /**
     * A payType plus a signData field whose value is itself a JSON string, escaped twice, holding
     * cpOrderId, extInfo and amount.
     */
    private static final String PAYMENT = "{\"payType\":\"Xiaomi\",\"signData\":\"{\\\"cpOrderId\\\":\\\"order-1\\\",\\\"extInfo\\\":\\\"ext\\\",\\\"amount\\\":\\\"600\\\"}\"}";
    private GameActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(GameActivity.class);
        ZenPaymentChannelManager.getInstance().onDestory();
    }

    /** The config of Main.CreateZenPaymentChannelManagerConfig, handed to TortaNix as BaseMain does. */
    private void addChannels(boolean enable, boolean selected) {
        ZenPaymentChannelManagerConfig paysdk_config = new ZenPaymentChannelManagerConfig();
        paysdk_config.enable = enable;
        paysdk_config.context = activity;
        ZenPaymentChannelConfig channel_config = new ZenPaymentChannelConfig();
        channel_config.channel_class_name = "com.ralrilia.cooking.madness.ZenPaymentChannelCn";
        // selected decides whether the channel becomes the manager's selected one; passing false
        // leads to the no-channel case below.
        channel_config.selected = selected;
        channel_config.device_id = TortaNix.getAndroidId();
        paysdk_config.AddChannelConfig(channel_config);
        TortaNix.AddPaymentChannelsFromConfig(paysdk_config);
    }

    /** Purchases and returns what reached NativeDidCompletedTransaction: [code, json]. */
    private static String[] purchase(String payment) throws InterruptedException {
        NativeCalls.clear();
        // The call returns before the answer arrives, so the answer is awaited for up to 5000 ms.
        ZenPaymentChannelManager.getInstance().purchase(payment);
        NativeCalls.Call call = NativeCalls.await("NativeDidCompletedTransaction", 5000);
        assertEquals("GLThread", call.thread);
        return call.args;
    }

    @Test
    public void xiaomiPurchaseReachesNativeUnpaidThenPaid() throws Exception {
        addChannels(true, true);
        // With no pay result set, the purchase ends unpaid: code "2" and a failReason equal to
        // MiCommplatform.PAY_CANCEL.
        String[] unpaid = purchase(PAYMENT);
        JSONObject json = new JSONObject(unpaid[1]);
        assertEquals("2", unpaid[0]);
        assertEquals(String.valueOf(MiCommplatform.PAY_CANCEL), json.getString("failReason"));
        assertEquals("Xiaomi", json.getString("payType"));
        // extraData is a JSON string whose orderId is signData's cpOrderId, "order-1".
        assertEquals("order-1", new JSONObject(json.getString("extraData")).getString("orderId"));

        // After setNextPayResult(0), the same payment completes with code "0".
        MiCommplatform.setNextPayResult(0);
        String[] paid = purchase(PAYMENT);
        json = new JSONObject(paid[1]);
        assertEquals("0", paid[0]);
        assertEquals("Xiaomi", json.getString("payType"));
        assertEquals("order-1", new JSONObject(json.getString("extraData")).getString("orderId"));
    }

    @Test
    public void failedPurchasesReachNativeWithTheirCodes() throws Exception {
        addChannels(true, true);
        // An unknown payType gives code "1" with payType "none", and a string that isn't JSON also
        // gives code "1".
        String[] unknownStore = purchase("{\"payType\":\"Nokia\"}");
        assertEquals("1", unknownStore[0]);
        assertEquals("none", new JSONObject(unknownStore[1]).getString("payType"));
        assertEquals("1", purchase("not json")[0]);

        // A disabled manager answers code "1" with a fixed failReason, without reaching the
        // channel.
        ZenPaymentChannelManager.getInstance().setEnable(false);
        String[] disabled = purchase(PAYMENT);
        assertEquals("1", disabled[0]);
        assertEquals("{\"failReason\":\"payment is not enabled\"}", disabled[1]);

        ZenPaymentChannelManager.getInstance().onDestory();
        // With the channel registered but not selected, an alert dialog is shown and the code is
        // "2".
        addChannels(true, false);
        String[] noChannel = purchase(PAYMENT);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("2", noChannel[0]);
        assertEquals("{\"failReason\":\"no payment channel\"}", noChannel[1]);
    }

    @Test
    public void productsReceiptsAndConsumeReachNative() throws Exception {
        addChannels(true, true);
        // Cleared so the empty check sees only what the two requests below produce.
        NativeCalls.clear();
        // The Xiaomi protocol answers neither, as written.
        ZenPaymentChannelManager.getInstance().requestProducts(new String[] { "pie" });
        ZenPaymentChannelManager.getInstance().consume("receipt-1");
        assertTrue(NativeCalls.all().isEmpty());

        // ChannelManager's callback is fed directly; the expected string shows the renames:
        // product_id to productId, priceNum to description, errorCode to introductoryPrice.
        ChannelManager.getInstance().onReceiveProducts(ChannelResult.PAY_GET_PRODUCTS_SUCCESS,
                "[{\"product_id\":\"pie\",\"title\":\"Pie\",\"price\":\"6\",\"errorCode\":\"5\",\"priceNum\":\"Apple pie\"}]", "group");
        JSONObject product = new JSONArray(NativeCalls.await("NativeOnGetProductList", 5000).args[0]).getJSONObject(0);
        assertEquals("{\"productId\":\"pie\",\"title\":\"Pie\",\"description\":\"Apple pie\",\"price\":\"6\",\"introductoryPrice\":\"5\"}", product.toString());

        // transactionId comes back as purchaseId, and PayType.XiaoMi comes back as payType
        // "Xiaomi".
        ChannelManager.getInstance().onUnverifiedReceiptProducts(PayType.XiaoMi, ChannelResult.PAY_UNVERIFIED_RECEIPT_LIST,
                "[{\"transactionId\":\"t1\",\"productId\":\"pie\",\"receipt\":\"r1\"}]");
        JSONObject receipt = new JSONArray(NativeCalls.await("NativeOnGetUnverifiedReceiptList", 5000).args[0]).getJSONObject(0);
        assertEquals("t1", receipt.getString("purchaseId"));
        assertEquals("r1", receipt.getString("receipt"));
        assertEquals("Xiaomi", receipt.getString("payType"));

        ChannelManager.getInstance().onConsume(ChannelResult.PAY_CONSUME_SUCCESS, "pie");
        // A consume success reaches native code with "8" as its first argument.
        assertEquals("8", NativeCalls.await("NativeOnConsumeTransaction", 5000).args[0]);
    }
}
