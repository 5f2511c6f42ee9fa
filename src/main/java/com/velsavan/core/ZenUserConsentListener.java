package com.velsavan.core;

public interface ZenUserConsentListener {
    /**
     * @param success true when the consent dialog was shown, not when it was accepted
     */
    void onUserConsentPromptedResult(boolean success);

    /**
     * Called at most once, when the user accepts.
     */
    void onUserConsentAccepted();
}
