package com.brilano.paymentsmall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * One store. ZenPaymentChannelManager creates channels by reflection, so implementations need a
 * public no-arg constructor; results go back through the listener given to init.
 */
public interface ZenPaymentChannel {
    void init(ZenPaymentChannelConfig config, Activity activity, ZenPaymentListener listener);

    ZenPaymentChannelConfig getConfig();

    String getPaymentChannelName();

    void onStart();

    void onStop();

    void onResume();

    void onPause();

    /**
     * Returns true if the channel claims the result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onCreate(Bundle savedInstanceState);

    void onDestroy();

    void onNewIntent(Intent intent);

    void requestProducts(String[] productIds);

    /**
     * The argument is a JSON payment object.
     */
    void purchase(String payment);

    void consume(String receipt);

    void getUnverifiedReceiptList();

    void restore();

    void registerSubscriptionGroup(String groupId, String[] subscriptionIds);
}
