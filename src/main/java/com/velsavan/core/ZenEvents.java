/*
 * Plain immutable event payloads that the core posts on the default EventBus, where subscribers
 * pick events by class, so each nested class is one event type. The consent events carry the
 * consent type and a policy or link URL. The HTML dialog events all carry the page path, so a
 * subscriber can tell which dialog a show, close, action or link belongs to.
 */
package com.velsavan.core;

/**
 * Events posted by the core on the default EventBus.
 */
public class ZenEvents {

    /**
     * Carries the whole consent object; ZenUserConsentActivity rebuilds its list when this event
     * arrives.
     */
    public static class UserConsentDataChanged {
        public final ZenUserConsent userConsent;

        public UserConsentDataChanged(ZenUserConsent userConsent) {
            this.userConsent = userConsent;
        }
    }

    public static class UserConsentAccepted {
        public final String privacyPolicyUrl;
        public final String consentedType;

        public UserConsentAccepted(String privacyPolicyUrl, String consentedType) {
            this.privacyPolicyUrl = privacyPolicyUrl;
            this.consentedType = consentedType;
        }
    }

    public static class UserConsentPrompted {
        public final String privacyPolicyUrl;
        public final String consentedType;
        public final boolean hasGotUserConsent;

        public UserConsentPrompted(String privacyPolicyUrl, String consentedType, boolean hasGotUserConsent) {
            this.privacyPolicyUrl = privacyPolicyUrl;
            this.consentedType = consentedType;
            this.hasGotUserConsent = hasGotUserConsent;
        }
    }

    public static class UserConsentLinkViewed {
        public final String url;
        public final String consentedType;
        public final boolean hasGotUserConsent;

        public UserConsentLinkViewed(String url, String consentedType, boolean hasGotUserConsent) {
            this.url = url;
            this.consentedType = consentedType;
            this.hasGotUserConsent = hasGotUserConsent;
        }
    }

    public static class OnHTMLDialogShow {
        /**
         * The asset file name or URL given to showHTMLDialog, which is also the key for only-once
         * mode.
         */
        public final String htmlPath;

        public OnHTMLDialogShow(String htmlPath) {
            this.htmlPath = htmlPath;
        }
    }

    public static class OnHTMLDialogClose {
        public final String htmlPath;

        public OnHTMLDialogClose(String htmlPath) {
            this.htmlPath = htmlPath;
        }
    }

    /**
     * key is the string the page's script passed to ZenHTML.onResult.
     */
    public static class OnHTMLDialogAction {
        public final String htmlPath;
        public final String key;

        public OnHTMLDialogAction(String htmlPath, String key) {
            this.htmlPath = htmlPath;
            this.key = key;
        }
    }

    /**
     * Posted when the page follows a link, just before ZenWebViewActivity opens it.
     */
    public static class OnHTMLDialogLinkViewed {
        public final String htmlPath;
        public final String url;

        public OnHTMLDialogLinkViewed(String htmlPath, String url) {
            this.htmlPath = htmlPath;
            this.url = url;
        }
    }
}
