package com.velsavan.core.rate;

public interface ReviewCallback {
    /**
     * Called when the review flow ends, whatever its outcome.
     */
    void onComplete();
}
