/*
 * An immutable record of one product, held as five strings that cannot change after construction
 * and are returned unchanged by the getters.
 */
package com.brilano.paymentsmall;

/**
 * One product of a store's product list.
 */
public class ZenPaymentSkuData {
    private final String m_productId;
    private final String m_title;
    private final String m_price;
    private final String m_introductoryPrice;
    private final String m_description;

    /**
     * The arguments are stored without checks, so nulls pass through, and the price fields keep
     * whatever text they were given with no parsing.
     */
    public ZenPaymentSkuData(String productId, String title, String price, String introductoryPrice, String description) {
        m_productId = productId;
        m_title = title;
        m_price = price;
        m_introductoryPrice = introductoryPrice;
        m_description = description;
    }

    public String getProductId() { return m_productId; }
    public String getTitle() { return m_title; }
    public String getPrice() { return m_price; }
    public String getIntroductoryPrice() { return m_introductoryPrice; }
    public String getDescription() { return m_description; }
}
