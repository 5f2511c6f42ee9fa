/*
 * Enum of payment types, each paired with a stored string; forName maps that string back to its
 * constant.
 */
package com.brilano.paymentsmall;

import android.text.TextUtils;

public enum ZenPaymentType {
    NONE("none"), Google("Google"), Amazon("Amazon"), WeiXin("Weixin"), AliPay("Alipay");

    private String m_name = null;

    private ZenPaymentType(String name) {
        m_name = name;
    }

    /**
     * Matches the stored string exactly, not the constant name: "Weixin" gives WeiXin, while
     * "WeiXin" or null gives null.
     */
    public static ZenPaymentType forName(String name) {
        for (ZenPaymentType type : values()) {
            if (TextUtils.equals(type.m_name, name)) {
                return type;
            }
        }
        return null;
    }

    public String getName() {
        return m_name;
    }
}
