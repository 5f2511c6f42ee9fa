/*
 * Adapts the payment-mall channel interface to the channel framework's ChannelManager singleton.
 * init stores the config, activity, listener and device id, and creates a ReceiptRecords keyed by
 * the current channel name, so getConfig and m_receipts stay null until it runs. Product requests,
 * purchases, consumption and unverified-receipt queries all forward to ChannelManager. purchase
 * reads the payType field of the JSON to choose a PayType and reports any failure back through
 * ChannelManager.onPayFinish. The lifecycle hooks, restore and subscription registration do
 * nothing, and onActivityResult always returns false.
 */
package com.ralrilia.cooking.madness;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tortanix.channel.framework.BuilderData;
import com.tortanix.channel.framework.ChannelManager;
import com.tortanix.channel.framework.ChannelResult;
import com.tortanix.channel.framework.ChannelWrapper;
import com.tortanix.channel.framework.PayType;
import com.brilano.paymentsmall.ZenPaymentChannelBase;
import com.brilano.paymentsmall.ZenPaymentChannelConfig;
import com.brilano.paymentsmall.ZenPaymentListener;
import com.brilano.paymentsmall.utils.ReceiptRecords;

import org.json.JSONException;
import org.json.JSONObject;

public class ZenPaymentChannelCn extends ZenPaymentChannelBase {

    static public String TAG = "ZenPaymentChannelCn";

    protected Activity m_activity;

    /**
     * Copied from config.device_id in init.
     */
    protected String m_strAndroidId;

    protected ZenPaymentListener m_listener;

    protected ZenPaymentChannelConfig m_config;

    /**
     * Stays null until init runs, and each later init call replaces it.
     */
    protected ReceiptRecords m_receipts =  null;

    public ZenPaymentChannelCn(){
        // Registers this instance with the base class under the Cn channel identifier.
        SetPaymentChannel(ZenPaymentChannelBase.ZenPaymentChannelCn);
    }

    @Override
    public void init(ZenPaymentChannelConfig config, Activity activity, ZenPaymentListener listener) {

        m_config = config;
        m_strAndroidId = config.device_id;
        m_activity = activity;
        m_listener = listener;
        // The records are keyed by the channel name that ChannelWrapper reports at the moment init
        // is called.
        m_receipts = new ReceiptRecords(m_activity, ChannelWrapper.getChannelInfo().geChannelName());
    }

    @Override
    public ZenPaymentChannelConfig getConfig() {
        return m_config;
    }

    @Override
    public String getPaymentChannelName()
    {
        return ChannelManager.getInstance().ChannelName();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning false means this channel handles no activity results.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void requestProducts(String[] strProductIDs) {

        ChannelManager.getInstance().requestProducts(strProductIDs);
    }

    @Override
    public void purchase(String paymentJson) {
        try {
            JSONObject payment = new JSONObject(paymentJson);
            String storeName = payment.optString("payType");
            PayType payType = PayType.forName(storeName);
            if (payType != null) {
                // The whole original JSON string is passed on to pay, not just the payType field.
                ChannelManager.getInstance().pay(payType, paymentJson);
            } else {
                // An unrecognised payType is reported as a failed payment tagged PayType.NONE
                // instead of throwing.
                ChannelManager.getInstance().onPayFinish(PayType.NONE, ChannelResult.PAY_FAIL,
                        new BuilderData().setMsg("unknown store"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON becomes a PAY_FAIL carrying the parser's message, so callers see a
            // failed payment instead of an exception.
            ChannelManager.getInstance().onPayFinish(PayType.NONE, ChannelResult.PAY_FAIL,
                    new BuilderData().setMsg(e.getMessage()));
        }
    }

    @Override
    public void consume(String strOrderID) {

        ChannelManager.getInstance().consume(strOrderID);
    }

    @Override
    public void getUnverifiedReceiptList() {

        ChannelManager.getInstance().getUnverifiedReceiptList();
    }

    @Override
    public void restore() {

    }

    @Override
    public void registerSubscriptionGroup(String strGroupID, String[] strSubscriptIDs) {

    }
}
