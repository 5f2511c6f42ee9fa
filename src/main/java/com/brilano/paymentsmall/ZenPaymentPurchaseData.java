/*
 * A mutable bean whose fields all start null and are filled one by one through their setters
 * before the object is handed on.
 */
package com.brilano.paymentsmall;

/**
 * One purchase as it is sent to native code. No channel here sets a signature, so it stays null.
 */
public class ZenPaymentPurchaseData {
    private String m_purchaseId;
    private String m_productId;
    private String m_receipt;
    private String m_signature;
    private String m_payType;
    private String m_extraData;

    /**
     * Each getter returns the stored reference as is, so it returns null until the matching setter
     * has run.
     */
    public String getPurchaseId() { return m_purchaseId; }
    public void setPurchaseId(String purchaseId) { m_purchaseId = purchaseId; }

    public String getProductId() { return m_productId; }
    public void setProductId(String productId) { m_productId = productId; }

    public String getReceipt() { return m_receipt; }
    public void setReceipt(String receipt) { m_receipt = receipt; }

    public String getSignature() { return m_signature; }

    public String getPayType() { return m_payType; }
    /**
     * Unlike the other setters, this name starts with a capital S, so callers must use SetPayType
     * exactly as spelled.
     */
    public void SetPayType(String payType) { m_payType = payType; }

    public String getExtraData() { return m_extraData; }
    public void setExtraData(String extraData) { m_extraData = extraData; }
}
