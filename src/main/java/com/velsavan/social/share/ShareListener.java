package com.velsavan.social.share;

/**
 * Outcome of a share request.
 */
public interface ShareListener {
    void shareSuccessCallback();

    void shareFailedCallback();
}
