/*
 * Singleton hub that builds payment channels by reflection from configuration, forwards Android
 * activity lifecycle events to every registered channel, and routes purchase, consume, restore and
 * subscription requests to one selected channel. Channels report back through the
 * ZenPaymentListener callbacks on this object. Those callbacks turn the results into JSON and pass
 * them to native functions on the GL thread through TortaNix.AsyncRunOnGLThread.
 * createChannelsFromConfig should run first, because it stores the Activity that channel init and
 * the purchase error dialog use. onDestory clears the singleton, so the next getInstance builds a
 * new manager with no channels.
 */
package com.brilano.paymentsmall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brilano.thirdparty.R;
import com.brilano.tortanix.TortaNix;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZenPaymentChannelManager implements ZenPaymentListener {
    private static ZenPaymentChannelManager s_instance;
    private Activity m_context;
    /**
     * Gates purchase only; it stays false until setEnable is called, so until the config enables
     * payment every purchase fails with result 1.
     */
    private Boolean m_enable = false;
    /**
     * Target of every single-channel call; null when no loaded config was marked selected or
     * default.
     */
    private ZenPaymentChannel m_selected_channel = null;
    /**
     * Every channel whose init succeeded, in registration order; lifecycle events and product
     * requests go to all of them.
     */
    private List<ZenPaymentChannel> m_channels = new ArrayList<>();
    private static String TAG = "zenpaymentchannelmanager";

    private ZenPaymentChannelManager() {
    }

    /**
     * Creates the instance lazily on first call and reuses it until onDestory resets it; the null
     * check is not synchronized.
     */
    public static ZenPaymentChannelManager getInstance() {
        if (s_instance == null) {
            s_instance = new ZenPaymentChannelManager();
        }
        return s_instance;
    }

    /**
     * Loads each configured class by name through its no-arg constructor, initializes it with the
     * stored context and this manager as listener, then registers it. A selected config wins, and
     * the last one wins if several are marked selected. Otherwise the last is_default channel is
     * used. Any failure (missing class, wrong type, exception in init) is printed, that channel is
     * skipped, and the rest still load. Example: configs [A default, B, C selected] select C; [A
     * default, B] select A.
     */
    public void createChannelsFromConfig(ZenPaymentChannelManagerConfig config){
        // a default channel is only used when no channel is marked as selected
        ZenPaymentChannel backup_channel = null;
        // Stored before the loop because each channel's init receives it.
        m_context = config.context;
        for (ZenPaymentChannelConfig channel_config : config.channel_configs) {
            try{
                Class clazz = Class.forName(channel_config.channel_class_name);
                ZenPaymentChannel channel = (ZenPaymentChannel)clazz.newInstance();
                channel.init(channel_config, m_context, this);
                registerNewPaymentChannel(channel);
                if(channel_config.selected)
                    m_selected_channel = channel;
                else if(channel_config.is_default)
                    backup_channel = channel;
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        // The default is applied only after the loop, so a selected channel that comes after a
        // default one still takes priority.
        if(m_selected_channel == null) m_selected_channel = backup_channel;
        setEnable(config.enable);
    }

    /**
     * Adds one channel after setup, using the context saved by createChannelsFromConfig (null if
     * that has not run). A selected config replaces the current channel; a default one only fills
     * an empty selection. On failure the error is printed and nothing is registered.
     */
    public void addChannelFromConfig(ZenPaymentChannelConfig channel_config){
        try{
            Class clazz = Class.forName(channel_config.channel_class_name);
            ZenPaymentChannel channel = (ZenPaymentChannel)clazz.newInstance();
            channel.init(channel_config, m_context, this);
            registerNewPaymentChannel(channel);
            if(channel_config.selected)
                m_selected_channel = channel;
            else if(channel_config.is_default && m_selected_channel == null)
                m_selected_channel = channel;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Appends without a duplicate check, so a channel added twice receives every forwarded event
     * twice.
     */
    public void registerNewPaymentChannel(ZenPaymentChannel channel){
        m_channels.add(channel);
    }

    public ZenPaymentChannel getSelectedChannel(){
        return m_selected_channel;
    }

    /**
     * Reflects only the enable flag, not whether any channel is selected.
     */
    public boolean CanPurchase() {
        return m_enable;
    }
    public void setEnable(Boolean enable) {
        m_enable = enable;
    }

    /**
     * Each forwarder like this one calls every registered channel in list order; a channel added
     * later misses events that were delivered before it joined.
     */
    public void onCreate(Bundle savedInstanceState){
        for(ZenPaymentChannel channel : m_channels){
            channel.onCreate(savedInstanceState);
        }
    }

    public void onStart(){
        for(ZenPaymentChannel channel : m_channels){
            channel.onStart();
        }
    }

    public void onStop(){
        for(ZenPaymentChannel channel : m_channels){
            channel.onStop();
        }
    }

    public void onPause(){
        for(ZenPaymentChannel channel : m_channels){
            channel.onPause();
        }
    }

    public void onResume(){
        for(ZenPaymentChannel channel : m_channels){
            channel.onResume();
        }
    }

    /**
     * Stops at the first channel that reports it handled the result, so later channels never see
     * that request; returns false when no channel claims it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        for(ZenPaymentChannel channel : m_channels){
            if(channel.onActivityResult(requestCode, resultCode, data))
                return true;
        }
        return false;
    }

    public void onNewIntent(Intent intent){
        for(ZenPaymentChannel channel : m_channels){
            channel.onNewIntent(intent);
        }
    }

    /**
     * After every channel is destroyed, the singleton is dropped: getInstance then returns a new,
     * empty manager, while this object still holds its old channel list.
     */
    public void onDestory(){
        for(ZenPaymentChannel channel : m_channels){
            channel.onDestroy();
        }
        s_instance = null;
    }

    /**
     * Asks every channel, not only the selected one, for product details; results come back
     * through onReceiveProducts.
     */
    public void requestProducts(final String[] productList) {
        for(ZenPaymentChannel channel : m_channels){
            channel.requestProducts(productList);
        }
    }

    /**
     * Failure codes sent to onPurchaseFinished here are 1 when payment is disabled and 2 when no
     * channel is selected; otherwise the selected channel reports the outcome itself.
     */
    public void purchase(String sku) {
        if (!CanPurchase()) {
            onPurchaseFinished(1, null, "payment is not enabled");
            return;
        }

        if(m_selected_channel == null){
            Log.e(TAG, "Cannot find suitable payment channel");
            try {
                // The dialog is best effort: if building or showing it throws, the exception is
                // logged, and the finally block still reports code 2 to native code.
                AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                String title = m_context.getString(R.string.error_iap);
                builder.setMessage("zenpayment: no payment channel\n");
                builder.setTitle(this.m_context.getString(R.string.error_title));
                builder.setPositiveButton(this.m_context.getString(R.string.error_button), null);
                builder.setCancelable(true);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
            finally {
                onPurchaseFinished(2, null, "no payment channel");
            }
            return;
        }

        m_selected_channel.purchase(sku);

        Log.i(TAG, "Buy using " + m_selected_channel.getPaymentChannelName());
    }

    /**
     * Like consume, restore and registerSubscriptionGroup, this only logs and returns when no
     * channel is selected, so no native callback follows.
     */
    public void getUnverifiedReceiptList(){
        if(m_selected_channel == null){
            Log.e(TAG, "Cannot find suitable payment channel");
            return;
        }

        m_selected_channel.getUnverifiedReceiptList();

        Log.i(TAG, "getUnverifiedReceiptList using " + m_selected_channel.getPaymentChannelName());
    }

    public void consume(String receipt){
        if(m_selected_channel == null){
            Log.e(TAG, "Cannot find suitable payment channel");
            return;
        }

        m_selected_channel.consume(receipt);

        Log.i(TAG, "consume using "+m_selected_channel.getPaymentChannelName());
    }

    public void restore(){
        if(m_selected_channel == null){
            Log.e(TAG, "Cannot find suitable payment channel");
            return;
        }
        m_selected_channel.restore();

        Log.i(TAG, "restore purchase");
    }

    public void registerSubscriptionGroup(String premierKey, String[] subscriptionKeys){
        if(m_selected_channel == null){
            Log.e(TAG, "Cannot find suitable payment channel");
            return;
        }

        m_selected_channel.registerSubscriptionGroup(premierKey, subscriptionKeys);

        Log.i(TAG, "register subscription group using "+m_selected_channel.getPaymentChannelName());
    }

    /**
     * Builds the JSON on the GL thread; 0 means success and any other value means failure. Failure
     * JSON carries failReason, plus payType, productId and extraData when purchase data is given.
     * Success JSON carries the purchase id, receipt, signature and the same product fields. A
     * JSONException instead sends result 1 with the plain string internal error rather than JSON.
     */
    @Override
    public void onPurchaseFinished(final int result, final ZenPaymentPurchaseData purchaseInfo, final String errorMsg){
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {

                if(result != 0){
                    JSONObject json = new JSONObject();
                    try{
                        json.put("failReason", errorMsg);
                        if(purchaseInfo != null) {
                            json.put("payType", purchaseInfo.getPayType());
                            json.put("productId", purchaseInfo.getProductId());
                            json.put("extraData", purchaseInfo.getExtraData());
                        }
                        NativeDidCompletedTransaction(result, json.toString());
                    }catch (JSONException ex){
                        NativeDidCompletedTransaction(1, "internal error");
                    }
                    return;
                }

                // Reached only when result is 0, and it reads purchaseInfo without a null check.
                JSONObject json = new JSONObject();
                try {
                    json.put("purchaseId", purchaseInfo.getPurchaseId());
                    json.put("productId", purchaseInfo.getProductId());
                    json.put("receipt", purchaseInfo.getReceipt());
                    json.put("signature", purchaseInfo.getSignature());
                    json.put("payType", purchaseInfo.getPayType());
                    json.put("extraData", purchaseInfo.getExtraData());
                    NativeDidCompletedTransaction(result, json.toString());
                }catch (JSONException ex){
                    ex.printStackTrace();
                    NativeDidCompletedTransaction(1, "internal error");
                }
            }
        });
    }

    /**
     * Calls native code exactly once in every case. A non-zero result gives an empty array, a
     * JSONException partway gives the objects built so far, and errorMsg is not forwarded.
     * Example: a success with two SKUs gives a two-element array of objects with productId, title,
     * description, price and introductoryPrice.
     */
    public void onReceiveProducts(final int result, final List<ZenPaymentSkuData> skuDataList, final String errorMsg){
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONArray json_array = new JSONArray();
                if(result == 0) {
                    try {
                        for (ZenPaymentSkuData sku : skuDataList) {
                            JSONObject json = new JSONObject();
                            json.put("productId", sku.getProductId());
                            json.put("title", sku.getTitle());
                            json.put("description", sku.getDescription());
                            json.put("price", sku.getPrice());
                            json.put("introductoryPrice", sku.getIntroductoryPrice());
                            json_array.put(json);
                        }
                    }catch (JSONException ex){
                        ex.printStackTrace();
                    }
                }
                NativeOnGetProductList(json_array.toString());
            }
        });
    }

    /**
     * Unlike onReceiveProducts, a JSONException here skips the native call entirely; errorMsg is
     * ignored.
     */
    public void onGetUnverifiedReceiptList(final List<ZenPaymentPurchaseData> purchaseInfos, final String errorMsg){
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONArray json_array = new JSONArray();
                try {
                    for (ZenPaymentPurchaseData info : purchaseInfos) {
                        JSONObject json = new JSONObject();
                        json.put("purchaseId", info.getPurchaseId());
                        json.put("productId", info.getProductId());
                        json.put("receipt", info.getReceipt());
                        json.put("signature", info.getSignature());
                        json.put("payType", info.getPayType());
                        json.put("extraData", info.getExtraData());
                        json_array.put(json);
                    }
                    NativeOnGetUnverifiedReceiptList(json_array.toString());
                } catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the result code reaches native code; errorMsg is dropped.
     */
    public void onConsume(final int result, final String errorMsg){
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeOnConsumeTransaction(result);
            }
        });
    }

    /**
     * Sends one restored purchase per call with four fields only; the native call still runs after
     * a JSONException, carrying whatever fields were added before it.
     */
    public void onRestore(final ZenPaymentPurchaseData purchaseInfo){
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("purchaseId", purchaseInfo.getPurchaseId());
                    json.put("productId", purchaseInfo.getProductId());
                    json.put("receipt", purchaseInfo.getReceipt());
                    json.put("signature", purchaseInfo.getSignature());
                }catch (JSONException ex){
                    ex.printStackTrace();
                }
                NativeOnRestore(json.toString());
            }
        });
    }

    /**
     * Forwards the restore completion code unchanged on the GL thread.
     */
    public void onRestoreFinish(final int result){
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeOnRestoreFinish(result);
            }
        });
    }

    /**
     * Same shape as onGetUnverifiedReceiptList but without payType and extraData; a JSONException
     * skips the native call, and errorMsg is ignored.
     */
    public void onGetSubscriptionList(final List<ZenPaymentPurchaseData> purchaseInfos, final String errorMsg){
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONArray json_array = new JSONArray();
                try {
                    for (ZenPaymentPurchaseData info : purchaseInfos) {
                        JSONObject json = new JSONObject();
                        json.put("purchaseId", info.getPurchaseId());
                        json.put("productId", info.getProductId());
                        json.put("receipt", info.getReceipt());
                        json.put("signature", info.getSignature());
                        json_array.put(json);
                    }
                    NativeOnGetSubscriptionList(json_array.toString());
                } catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    //----------------native event-------------------------------
    protected static native void NativeDidCompletedTransaction(int result, String json);
    /**
     * Implemented in native code and called only from the GL-thread runnables above, each
     * receiving a result code or a JSON string built there.
     */
    protected static native void NativeOnGetProductList(String json_array);
    protected static native void NativeOnGetUnverifiedReceiptList(String json_array);
    protected static native void NativeOnConsumeTransaction(int result);
    protected static native void NativeOnRestore(String json);
    protected static native void NativeOnRestoreFinish(int result);
    protected static native void NativeOnGetSubscriptionList(String json_array);

};
