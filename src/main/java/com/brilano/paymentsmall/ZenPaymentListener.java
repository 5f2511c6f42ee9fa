package com.brilano.paymentsmall;

/**
 * Receives a channel's purchase result.
 */
public interface ZenPaymentListener {
    /**
     * result 0 is success and then purchaseInfo is required; any other value is a failure.
     */
    void onPurchaseFinished(int result, ZenPaymentPurchaseData purchaseInfo, String errorMsg);
}
