/*
 * Describes one store product (id, title, price, introductory price, description) and serializes
 * it to a JSON object string through Utils.mapToJsonStr. The fields are protected and the
 * no-argument constructor leaves them null, so subclasses can fill them in themselves.
 */
package com.tortanix.channel.framework;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ChannelSkuData {
    /**
     * JSON keys written by toString, one per field.
     */
    public static final String CONST_PRODUCT_ID = "product_id";
    public static final String CONST_TITLE = "title";
    public static final String CONST_PRICE = "price";
    public static final String CONST_INTRODUCTORY_PRICE = "errorCode";
    public static final String CONST_DESCRIPTION = "priceNum";

    protected String m_product_id;
    protected String m_title;
    protected String m_price;
    protected String m_introductoryPrice;
    protected String m_description;

    /**
     * Arguments are stored as given, with no checks, in the parameter order productId, title,
     * price, introductoryPrice, description.
     */
    public ChannelSkuData(String productId, String title, String price, String introductoryPrice, String description) {
        m_price = price;
        m_product_id = productId;
        m_description = description;
        m_title = title;
        m_introductoryPrice = introductoryPrice;
    }

    public ChannelSkuData() {}

    public String getProductId() {
        return m_product_id;
    }

    public String getPrice() {
        return m_price;
    }

    public String getIntroductoryPrice() {
        return m_introductoryPrice;
    }

    public String getTitle() {
        return m_title;
    }

    public String getDescription() {
        return m_description;
    }

    /**
     * Null or empty fields become "", so all five keys are always present in the output.
     */
    @Override
    public String toString() {
        Map<String, String> map = new HashMap<>();
        map.put(CONST_PRODUCT_ID, getParam(m_product_id));
        map.put(CONST_TITLE, getParam(m_title));
        map.put(CONST_PRICE, getParam(m_price));
        map.put(CONST_INTRODUCTORY_PRICE, getParam(m_introductoryPrice));
        map.put(CONST_DESCRIPTION, getParam(m_description));
        return Utils.mapToJsonStr(map);
    }

    private String getParam(String value) {
        if (TextUtils.isEmpty(value))
            return "";
        return value;
    }
}
