/*
 * Receives results from the channel SDK and sends them on by two paths. Payment results
 * (purchases, consumption, product lists and unverified receipts) are parsed from JSON with Utils
 * and handed to the ZenPaymentChannelManager singleton; getPaymentPurchaseData builds each
 * purchase. Init, login and game-service results are escaped and passed to JavaScript as string
 * arguments by evaluating a script on the GL thread.
 */
package com.ralrilia.cooking.madness;

import com.tortanix.channel.framework.ChannelResult;
import com.tortanix.channel.framework.IChannelListener;
import com.tortanix.channel.framework.Utils;
import com.brilano.paymentsmall.ZenPaymentChannelManager;
import com.brilano.paymentsmall.ZenPaymentPurchaseData;
import com.brilano.paymentsmall.ZenPaymentSkuData;
import com.brilano.tortanix.TortaNix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ChannelCallBack implements IChannelListener {
    @Override
    public void onPayFinished(String type, int code, String msg) {
        // msg is parsed as a JSON object; its errorCode value, or null if absent, goes to the
        // manager together with the raw SDK code.
        Map<String, String> response_data = Utils.jsonStrToMap(msg);
        String errorCode = response_data.get("errorCode");
        ZenPaymentChannelManager.getInstance().onPurchaseFinished(code, getPaymentPurchaseData(type, msg, response_data), errorCode);
    }

    @Override
    public void onConsume(int code, String product_id) {
        ZenPaymentChannelManager.getInstance().onConsume(code, product_id);
    }

    @Override
    public void onReceiveProducts(int code, String msg, String product_group) {
        // msg is a JSON array of objects. Each object becomes one ZenPaymentSkuData built from the
        // keys product_id, title, price, errorCode and priceNum, in that order, with null for any
        // missing key.
        List<Map<String, String>> list = Utils.jsonStrToListMap(msg);
        List<ZenPaymentSkuData> products = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> sku = list.get(i);
            products.add(new ZenPaymentSkuData(
                    sku.get("product_id"),
                    sku.get("title"),
                    sku.get("price"),
                    sku.get("errorCode"),
                    sku.get("priceNum")));
        }
        int iresult = code;
        ChannelResult result = ChannelResult.forValue(code);
        // Only PAY_GET_PRODUCTS_SUCCESS is translated, to 0; every other code reaches the manager
        // unchanged.
        if (result != null && result == ChannelResult.PAY_GET_PRODUCTS_SUCCESS) {
            iresult =0;
        }
        ZenPaymentChannelManager.getInstance().onReceiveProducts(iresult, products, product_group);
    }

    @Override
    public void onInitFinished(int code, String msg) {
        // Escape backslashes before quotes so msg stays inside the JS string literal
        final String replacedMsg = msg.replace("\\", "\\\\").replace("\"", "\\\"");
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The int code is formatted with %s, so the JavaScript callback receives both
                // arguments as strings.
                Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenChannelInitFinished) onZenChannelInitFinished(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenChannelInitFinished does not exist\");",
                        code, replacedMsg));
            }
        });
    }

    @Override
    public void onLoginFinished(int code, String msg) {
        // Same escaping and GL-thread hand-off as onInitFinished, aimed at the login callback.
        final String replacedMsg = msg.replace("\\", "\\\\").replace("\"", "\\\"");
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenChannelLoginFinished) onZenChannelLoginFinished(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenChannelLoginFinished does not exist\");",
                        code, replacedMsg));
            }
        });
    }

    @Override
    public void onGameServiceCallBack(int code, String msg) {
        // Same escaping and hand-off again, aimed at the game-service callback.
        final String replacedMsg = msg.replace("\\", "\\\\").replace("\"", "\\\"");
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenChannelGameServiceCallBack) onZenChannelGameServiceCallBack(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenChannelGameServiceCallBack does not exist\");",
                        code, replacedMsg));
            }
        });
    }

    @Override
    public void onUnverifiedReceiptProducts(String type, int code, String msg) {
        ChannelResult result = ChannelResult.forValue(code);
        // Any other code is ignored and nothing is forwarded.
        if (result != null && result == ChannelResult.PAY_UNVERIFIED_RECEIPT_LIST) {
            List<Map<String, String>> list = Utils.jsonStrToListMap(msg);
            List<ZenPaymentPurchaseData> result_data = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                Map<String, String> receipt_data = list.get(i);
                // Each receipt map is serialized back to JSON so it can be stored as that
                // purchase's extra data.
                result_data.add(getPaymentPurchaseData(type, Utils.mapToJsonStr(receipt_data), receipt_data));
            }
            ZenPaymentChannelManager.getInstance().onGetUnverifiedReceiptList(result_data, "");
        }
    }

    /**
     * Copies transactionId, productId and receipt from the parsed map and keeps msg as extra data,
     * so callers pass both the raw JSON and its parsed form.
     */
    private ZenPaymentPurchaseData getPaymentPurchaseData(String type, String msg, Map<String, String> response_data) {
        ZenPaymentPurchaseData purchase = new ZenPaymentPurchaseData();
        purchase.setPurchaseId(response_data.get("transactionId"));
        purchase.setProductId(response_data.get("productId"));
        purchase.setReceipt(response_data.get("receipt"));
        purchase.SetPayType(type);
        purchase.setExtraData(msg);
        return purchase;
    }
}
