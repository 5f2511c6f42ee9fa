/*
 * Decides whether and how to ask the user for privacy consent, and records the answer in
 * SharedPreferences under "zencore_pref". initUserConsent loads the saved consent state and starts
 * a background server check. That check fills a location reader with a country, region and status,
 * and sets the current policy URL. promptUserConsent then picks the GDPR dialog for EU devices, or
 * for US devices the CCPA dialog when the region resolves to "US-CA". If the server check is still
 * running, it polls the status on the main looper until the timeout. Accepting the dialog persists
 * the consented URL, notifies the listener once and posts EventBus events.
 */
package com.velsavan.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.core.ui.ZenCallable;
import com.velsavan.core.ui.ZenListProperty;
import com.velsavan.core.ui.ZenWebViewActivity;
import com.velsavan.core.util.DeviceTool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ZenUserConsent {
    private final String ZEN_GET_PRIVACY_API_BETA = "https://privacy-beta.example/get_privacy";
    private final String ZEN_GET_PRIVACY_API_PROD = "https://privacy.example/get_privacy";
    private final String ZEN_PRIVACY_POLICY_URL_DEFAULT = "https://www.policy.example/privacy-policy";
    /**
     * Compared against LocationReader.getCountryRegion(), so a server reply with country "US" and
     * region "CA" yields "US-CA" and matches.
     */
    private final static String CALIFORNIA_REGION_CODE = "US-CA";
    public final static String CONSENT_TYPE_GDPR = "gdpr";
    public final static String CONSENT_TYPE_CCPA = "ccpa";
    /**
     * Holds the server-resolved country and region plus the check status. The status is written by
     * the executor thread and read by main-thread polling, so its accessors are synchronized on
     * the reader.
     */
    static class LocationReader {
        Context context;

        /**
         * Lazily created process-wide reader; the first caller's Context is the one kept for the
         * DeviceTool checks.
         */
        static LocationReader instance;

        String country;
        String region;
        CHECK_PRIVACY_STATUS status = CHECK_PRIVACY_STATUS.Init;

        private LocationReader(Context context) {
            this.context = context;
        }

        boolean isInEU() {
            return DeviceTool.isInEU(context);
        }

        boolean isInUS() {
            return DeviceTool.isInUS(context);
        }

        /**
         * The null check and assignment are not synchronized, so the first call is expected from
         * one thread (initUserConsent).
         */
        static LocationReader getInstance(Context context) {
            if (instance == null)
                instance = new LocationReader(context);

            return instance;
        }

        synchronized CHECK_PRIVACY_STATUS getCheckStatus() {
            return status;
        }

        synchronized void setStatus(CHECK_PRIVACY_STATUS status) {
            this.status = status;
        }

        /**
         * Storing a location is what marks the check Done; there is no separate call to set Done
         * after a successful reply.
         */
        synchronized void setCountryRegion(String country, String region) {
            this.country = country;
            this.region = region;
            status = CHECK_PRIVACY_STATUS.Done;
        }

        /**
         * Joins the parts with "-", keeping the dash when a part is null: ("US", "CA") gives
         * "US-CA", and (null, null) gives "-", which never equals the California code.
         */
        synchronized String getCountryRegion() {
            StringBuilder builder = new StringBuilder();
            if (country != null) {
                builder.append(country);
            }

            builder.append("-");

            if (region != null) {
                builder.append(region);
            }

            return builder.toString();
        }
    }

    /**
     * Reader for QA that pretends the device is in California with a finished check, so
     * promptUserConsent goes straight to the CCPA dialog without a server reply. setStatus still
     * runs but never changes what getCheckStatus returns.
     */
    static class LocationReaderUSCA extends ZenUserConsent.LocationReader {
        LocationReaderUSCA(Context context) {
            super(context);
        }

        @Override
        boolean isInEU() {
            return false;
        }

        @Override
        boolean isInUS() {
            return true;
        }

        @Override
        synchronized CHECK_PRIVACY_STATUS getCheckStatus() {
            return CHECK_PRIVACY_STATUS.Done;
        }

        @Override
        synchronized String getCountryRegion() {
            return CALIFORNIA_REGION_CODE;
        }
    }

    /**
     * Reader for QA that forces the EU branch. Status and region are inherited, so this fresh
     * instance starts at Init until a check updates it.
     */
    static class LocationReaderEU extends ZenUserConsent.LocationReader {
        LocationReaderEU(Context context) {
            super(context);
        }

        @Override
        boolean isInEU() {
            return true;
        }

        @Override
        boolean isInUS() {
            return false;
        }
    }

    /**
     * Reader for QA that is stuck in Checking, so a US prompt polls until the timeout and then
     * reports false. Its fixed "US-NY" region would not match California even if polling ended.
     */
    static class LocationReaderChecking extends ZenUserConsent.LocationReader {
        LocationReaderChecking(Context context) {
            super(context);
        }

        @Override
        boolean isInEU() {
            return false;
        }

        @Override
        boolean isInUS() {
            return true;
        }

        @Override
        synchronized CHECK_PRIVACY_STATUS getCheckStatus() {
            return CHECK_PRIVACY_STATUS.Checking;
        }

        @Override
        synchronized String getCountryRegion() {
            return "US-NY";
        }
    }

    private final static String TAG = "ZEN:";

    private final static String ZEN_CURRENT_PRIVACY_POLICY_URL = "com.velsavan.core.current.privacy.policy.url";
    private final static String ZEN_GOT_USER_CONSENT_KEY = "com.velsavan.core.got.user.consent";
    private final static String ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_URL = "com.velsavan.core.got.user.consent.privacy.policy.url";
    private final static String ZEN_GOT_USER_CONSENT_TYPE_KEY = "com.velsavan.core.got.user.consent.type";

    /**
     * Set only by initUserConsent. Methods that persist consent check it for null, so calls made
     * before init change only the in-memory state.
     */
    SharedPreferences preferences;
    /**
     * Weakly held so this object does not keep an Activity alive. Callers use get() without a null
     * check, and that is covered only where a surrounding catch exists.
     */
    WeakReference<Context> context;

    /**
     * Listener of the most recent promptUserConsent call that got past the early returns. It is
     * cleared after it receives onUserConsentAccepted, so acceptance is reported at most once per
     * prompt.
     */
    private ZenUserConsentListener listener;

    /**
    * Url of the privacy policy.
    */
    private String  privacyPolicyUrl;

    /**
     * The consent was given to this page.
     */
    private String consentedPrivacyPolicyUrl;
    private boolean hasGotUserConsent;
    /**
     * "gdpr" | "ccpa"
     */
    private String consentType;
    /**
     * Selects the production or beta privacy endpoint in getPrivacyApiUrl.
     */
    boolean isProduction;
    /**
     * Null until initUserConsent runs; promptUserConsent uses this to detect a missing init. The
     * QA menu in getProperties may replace it with a test reader.
     */
    LocationReader locationReader = null;

    /**
     * Must run before any prompt. The reader is assigned first because checkPrivacyStatus reads it
     * at the end of this method.
     */
    public void initUserConsent(Context context, boolean isProduction){
        locationReader = LocationReader.getInstance(context);

        this.context = new WeakReference<>(context);
        this.isProduction = isProduction;
        preferences = context.getSharedPreferences("zencore_pref", Context.MODE_PRIVATE);
        hasGotUserConsent = preferences.getBoolean(ZEN_GOT_USER_CONSENT_KEY, false);
        consentType = preferences.getString(ZEN_GOT_USER_CONSENT_TYPE_KEY, "");
        // The consented URL is loaded only when consent was recorded, so for a new user it stays
        // null.
        if (hasGotUserConsent)
            consentedPrivacyPolicyUrl = preferences.getString(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_URL, "");
        // Until a server check succeeds, the last URL the server sent (or the default) is used as
        // the current policy.
        privacyPolicyUrl = preferences.getString(ZEN_CURRENT_PRIVACY_POLICY_URL, ZEN_PRIVACY_POLICY_URL_DEFAULT);

        // Starts the asynchronous server check. Its result arrives later through
        // setCheckPrivacyStatusSucceed or setCheckPrivacyStatusFailed.
        checkPrivacyStatus();
    }

    /**
     * Updates and persists the current policy URL; the server check calls it from the executor
     * thread. If the weak Context has been collected, get() throws, and the catch logs it, so only
     * the in-memory value changes.
     */
    synchronized void setPrivacyUrl(String url) {
        privacyPolicyUrl = url;
        try {
            SharedPreferences.Editor editor = context.get().getSharedPreferences("zencore_pref", Context.MODE_PRIVATE).edit();
            editor.putString(ZEN_CURRENT_PRIVACY_POLICY_URL, url);
            editor.commit();
        } catch (Exception e) {
            LogTool.e(TAG, e.getLocalizedMessage());
        }

        // Posted even when saving failed, so listeners still see the new in-memory URL.
        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));
    }

    public boolean getHasGotUserConsent() {
        return hasGotUserConsent;
    }

    public String getConsentType() {
        return consentType;
    }

    private String getPrivacyApiUrl() {
        return isProduction ? ZEN_GET_PRIVACY_API_PROD : ZEN_GET_PRIVACY_API_BETA;
    }

    //Check privacy status failed.
    void setCheckPrivacyStatusFailed(String reason) {
        // Locks this object before touching the reader; the reader's own setter also locks the
        // reader. Any polling loop will then read Failed on its next tick.
        synchronized (this) {
            locationReader.setStatus(CHECK_PRIVACY_STATUS.Failed);
        }

        LogTool.e(TAG, "check privacy policy status failed: %s", reason);
        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));
    }

    //Check privacy status successfully, country or region values could be different as real location.
    void setCheckPrivacyStatusSucceed(String country, String region, String privacyPolicyUrl) {
        // The URL and location are updated together under this object's lock. setCountryRegion
        // also moves the status to Done, which ends any polling in checkStatusResultDelay.
        synchronized (this) {
            this.privacyPolicyUrl = privacyPolicyUrl;
            locationReader.setCountryRegion(country, region);
        }

        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));
    }

    //Check privacy policy status from server.
    void checkPrivacyStatus() {
        //Only check privacy status when location is in EU or US.
        if (!locationReader.isInEU() && !locationReader.isInUS()) {
            LogTool.i(TAG, "Not in EU or US, skip checking privacy status.");
            return;
        }

        // Set before the task is submitted, so a prompt made right after init sees Checking and
        // polls instead of giving up as Failed.
        locationReader.setStatus(CHECK_PRIVACY_STATUS.Checking);
        ZenApp.INSTANCE.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                //build request json object.
                JsonObject reqObj = new JsonObject();
                try {
                    reqObj.addProperty("sdk_version", "5.11.14");
                    reqObj.addProperty("platform", "android");
                    reqObj.addProperty("gameVersion", ZenApp.INSTANCE.getAppVersion());
                    // get() throws if the Context was collected, and the catch below turns that
                    // into a Failed status.
                    reqObj.addProperty("packageName", context.get().getPackageName());

                    //Send request and get response.
                    String strResult = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, reqObj.toString(), getPrivacyApiUrl());

                    //Check if request failed.
                    if (strResult == null || strResult.isEmpty()){
                        setCheckPrivacyStatusFailed("failed to get server response");
                        return;
                    }

                    //Check if server function is closed.
                    JsonParser parser = new JsonParser();
                    JsonObject resultObj = parser.parse(strResult).getAsJsonObject();
                    // A missing "enable", "privacy_url", "country" or "region" field makes get()
                    // return null. The chained call then throws, and the catch marks the check
                    // Failed.
                    boolean enable = resultObj.get("enable").getAsBoolean();
                    if (!enable) {
                        setCheckPrivacyStatusFailed("check privacy status function is closed by server.");
                        return;
                    }

                    //Check if success response is valid.
                    String strUrl = resultObj.get("privacy_url").getAsString();
                    if (strUrl == null || strUrl.isEmpty()) {
                        setCheckPrivacyStatusFailed("invalid server response");
                        return;
                    }
                    // The URL is saved before the country and region are validated, so a reply
                    // with a valid URL but a bad location still updates the stored policy URL.
                    setPrivacyUrl(strUrl);

                    //Check if country and region valid.
                    String country = resultObj.get("country").getAsString();
                    String region = resultObj.get("region").getAsString();
                    if (country == null || country.isEmpty() || region == null || region.isEmpty()) {
                        setCheckPrivacyStatusFailed("invalid country or region code");
                        return;
                    }
                    setCheckPrivacyStatusSucceed(country, region, strUrl);
                } catch (Exception e) {
                    // Every exception, including JSON parse errors, ends as a Failed status, so
                    // the main-thread poller never waits past its timeout for this task.
                    LogTool.d(TAG, "Got exception when sending req " + reqObj.toString() + " to url: " + getPrivacyApiUrl());
                    e.printStackTrace();
                    setCheckPrivacyStatusFailed(e.getMessage());
                }
            }
        });
    }

    /**
     * Prompts only when a current URL exists and either no consent is recorded or the consent was
     * for a different URL. Example: consented "a", current "b" gives true. Recorded consent with a
     * null consented URL gives false.
     */
    private boolean shouldPromptUserConsent() {
        boolean result = false;
       //The privacy url should be valid.
        if (privacyPolicyUrl != null && !privacyPolicyUrl.isEmpty()) {
            // Not got user consent yet.
            if (!hasGotUserConsent){
                result = true;
            }
            // Existing user, but the consent was on another url.
            else if (consentedPrivacyPolicyUrl !=null && !consentedPrivacyPolicyUrl.equals(privacyPolicyUrl)){
                result = true;
            }
        }

        return result;
    }

    /**
     * Removes the three consent keys but keeps the stored current policy URL. The next
     * shouldPromptUserConsent call therefore returns true whenever that URL is non-empty.
     */
    void clearUserConsent() {
        hasGotUserConsent = false;
        consentedPrivacyPolicyUrl = null;

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(ZEN_GOT_USER_CONSENT_KEY);
            editor.remove(ZEN_GOT_USER_CONSENT_TYPE_KEY);
            editor.remove(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_URL);
            editor.commit();
        }

        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));
    }

    /**
     * Builds the rows of a QA/debug property list. Plain values are captured at call time, so the
     * list must be rebuilt to show changes. It returns an empty list before initUserConsent,
     * because context is still null then.
     */
    public List<ZenListProperty> getProperties() {
        List<ZenListProperty> props = new ArrayList<ZenListProperty>();
        if (context == null)
            return props;

        props.add(new ZenListProperty("isInEU", locationReader.isInEU() ? "Yes" : "No"));
        props.add(new ZenListProperty("isInUS", locationReader.isInUS() ? "Yes" : "No"));

        // Swaps the reader used by every later check and prompt. Choosing the first item restores
        // the shared singleton, which keeps whatever status and location it already had.
        props.add(new ZenListProperty("ChangeLocationReader", "Can change to EU | USCA for testing. (QA only)", "Change", new ZenCallable<View, Activity>() {
            @Override
            public Object call(View view, Activity activity) throws Exception {
                final String[] readerItems = new String[]{"Location by Device & Server", "Location always USCA", "Location always EU", "Location in checking..."};
                androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog);
                builder.setTitle("Pick a location provider:");
                builder.setItems(readerItems, (dialog, which) -> {
                    // The indexes match the readerItems order: 0 is the real reader, 1 California,
                    // 2 EU, 3 stuck in Checking.
                    switch (which) {
                        case 1:
                            locationReader = new LocationReaderUSCA(context.get());
                            break;
                        case 2:
                            locationReader = new LocationReaderEU(context.get());
                            break;
                        case 3:
                            locationReader = new LocationReaderChecking(context.get());
                            break;
                        case 0:
                            locationReader = LocationReader.getInstance(context.get());
                            break;
                    }
                    EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(ZenUserConsent.this));
                });
                builder.show();
                return null;
            }
        }));

        // Runs the same asynchronous server check as init, against whichever reader is currently
        // active.
        props.add(new ZenListProperty("checkPrivacyStatus", "manually check privacy policy status from server.", "Check", new ZenCallable<View, Activity>() {
            @Override
            public Object call(View view, Activity activity) throws Exception {
                checkPrivacyStatus();
                return null;
            }
        }));

        //Clear user consent button for test.
        props.add(new ZenListProperty("hasGotUserConsent", String.valueOf(hasGotUserConsent), "Clear", new ZenCallable<View, Activity>() {
            @Override
            public Object call(View view, Activity activity) throws Exception {
                clearUserConsent();
                return null;
            }
        }));

        //Input url to set consent to a page. (for test)
        props.add(new ZenListProperty("setHasGotUserConsentWithUrl", "directly set consented url", "Set", new ZenCallable<View, Activity>() {
            @Override
            public Object call(View view, Activity activity) throws Exception {
                androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog);
                builder.setTitle("User has consented with url: ");

                final EditText editText = new EditText(activity);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(editText);

                // Records consent for the typed URL and also makes it the current URL (see
                // setGotUserConsentWithUrl), so no further prompt happens until another URL
                // arrives.
                builder.setPositiveButton("OK", (dialog, which) -> setGotUserConsentWithUrl(editText.getText().toString()));
                builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

                builder.show();
                return null;
            }
        }));

        props.add(new ZenListProperty("consentedPrivacyPolicyUrl", consentedPrivacyPolicyUrl));
        props.add(new ZenListProperty("privacyPolicyUrl", privacyPolicyUrl));

        // Runs the full prompt flow with a listener that only logs both callbacks.
        props.add(new ZenListProperty("promptUserConsent", "ask for user consent on GDPR or CCPA.", "Prompt", new ZenCallable<View, Activity>() {
            @Override
            public Object call(View view, Activity activity) throws Exception {
                promptUserConsent(activity, new ZenUserConsentListener() {
                    @Override
                    public void onUserConsentPromptedResult(boolean success) {
                        LogTool.i(TAG, "user consent prompt is shown: %s", String.valueOf(success));
                    };

                    @Override
                    public void onUserConsentAccepted() {
                        LogTool.i(TAG, "user consent accepted.");
                    }
                });
                return null;
            }
        }));

        return props;
    }

    /**
     * Uses a 500 ms default for waiting on a server check that is still running.
     */
    public void promptUserConsent(Activity activity, ZenUserConsentListener listener){
        promptUserConsent(activity, 500, listener);
    }

    /**
     * Listen to onUserConsentPromptedResult and onUserConsentAccepted to check user consent status.
     * @param activity UI thread Activity, used to show UI alert dialog.
     * @param timeOutMS Max time to waiting for privacy status from server, if status is in checking.
     */
    public void promptUserConsent(Activity activity, long timeOutMS, ZenUserConsentListener listener){
        // Every early exit reports onUserConsentPromptedResult(false), so the caller always gets
        // exactly one prompted result from this method path.
        if (locationReader == null){
            LogTool.e(TAG, "ZenUserConsent is not initialized properly, did you call ZenApp.getInstance().onActivityCreated first?");

            if (listener != null)
                listener.onUserConsentPromptedResult(false);
            return;
        }

        // Skipped when consent already matches the current URL or no URL is known. This check runs
        // before the region logic, so an up-to-date user is never asked again.
        if (!shouldPromptUserConsent()) {
            LogTool.d(TAG, "No need to prompt user consent: %s, consentedPrivacyPolicyUrl: %s, privacyPolicyUrl: %s",
                    hasGotUserConsent ? "already got user consent" : "not get user consent.", consentedPrivacyPolicyUrl, privacyPolicyUrl);

            if (listener != null)
                listener.onUserConsentPromptedResult(false);
            return;
        }

        // Stored so the CCPA path and the delayed polling, which do not take a listener parameter,
        // can report to the same caller.
        this.listener = listener;
        // EU takes priority over US, and GDPR needs no server-side region check.
        if (locationReader.isInEU()) {
            LogTool.i(TAG, "get user consent at EU, prompt GDPR consent.");
            promptGDPRConsent(activity, listener);
        } else if (locationReader.isInUS()) {
            // A US device needs the server's region to know whether CCPA applies. Done goes
            // straight to the California check, Checking starts polling every 50 ms, and Init or
            // Failed gives up.
            if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Done) {
                checkAndPromptCCPAConsent(activity);
            } else if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Checking){
                checkStatusResultDelay(activity, 50, timeOutMS);
            } else {
                LogTool.e(TAG, "location is in US but can not check region info with server.");
                if (listener != null)
                    listener.onUserConsentPromptedResult(false);
            }
        } else {
            LogTool.i(TAG, "location is not in EU or US, no user consent prompt happens.");
            if (listener != null)
                listener.onUserConsentPromptedResult(false);
        }
    }

    /**
     * Prompts CCPA only for an exact "US-CA" match. Any other US region reports false to the
     * stored listener.
     */
    void checkAndPromptCCPAConsent(Activity activity) {
        //Currently only california state need user consent for CCPA law.
        if (locationReader.getCountryRegion().equals(CALIFORNIA_REGION_CODE)) {
            // The dialog is shown on the UI thread inside promptCCPAConsent, because this method
            // can be reached from a Handler callback.
            promptCCPAConsent(activity);
        } else {
            LogTool.i(TAG, "CCPA user consent is not prompted because user is not in USCA.");
            if (listener != null)
                listener.onUserConsentPromptedResult(false);
        }
    }

    //Delay to check check privacy status result.
    void checkStatusResultDelay(Activity activity, long delayMS, long timeOutMS) {
        // Init here means no server check was ever started for the active reader, so waiting would
        // never end.
        if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Init) {
            LogTool.e(TAG, "checkStatusResultDelay, check user consent is properly initialized.");

            if (listener != null)
                listener.onUserConsentPromptedResult(false);
            return;
        }

        // With the default call (50 ms step, 500 ms budget) the budget goes 500, 450, …, 0, -50.
        // That makes eleven scheduled checks, about 550 ms in total, before the timeout result.
        if (timeOutMS < 0) {
            LogTool.e(TAG, "checkStatusResultDelay timeout");
            if (listener != null)
                listener.onUserConsentPromptedResult(false);
            return;
        }

        // Polling runs on the Activity's main looper, so the CCPA dialog shown later is created on
        // the UI thread. Every branch ends the loop except Checking.
        new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Failed) {
                    LogTool.e(TAG, "checkStatusResultDelay, locationReader.getCheckStatus failed.");
                    if (listener != null)
                        listener.onUserConsentPromptedResult(false);
                }
                else if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Checking) {
                    // Each round subtracts one step from the remaining budget, which guarantees
                    // the loop ends even if the reader stays in Checking.
                    checkStatusResultDelay(activity, delayMS, timeOutMS - delayMS);
                }
                else if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Done) {
                    ZenUserConsent.this.checkAndPromptCCPAConsent(activity);
                }
                else {
                    LogTool.e(TAG, "checkStatusResultDelay, locationReader.getCheckStatus unknown.");
                    if (listener != null)
                        listener.onUserConsentPromptedResult(false);
                }
            }
        }, delayMS);
    }

    /**
     * Called from the dialog's accept button. It records consent for the URL shown, saves the
     * consent type, then notifies the listener and the event bus.
     */
    void setGotUserConsent(String privacyPolicyUrl, String consentType) {
        try {
            // This also makes the consented URL the current one, so shouldPromptUserConsent
            // returns false right after acceptance.
            setGotUserConsentWithUrl(privacyPolicyUrl);
            this.consentType = consentType;
            if (preferences != null) {
                preferences.edit().putString(ZEN_GOT_USER_CONSENT_TYPE_KEY, consentType).commit();
            }

            try{
                // Clearing the listener after the callback stops a second acceptance from reaching
                // a caller that was already told. An exception in the callback is logged and does
                // not block the event below.
                if (listener != null){
                    listener.onUserConsentAccepted();
                    listener = null;
                }
            }catch (Exception e){
                LogTool.e(TAG, e.getLocalizedMessage());
            }


            EventBus.getDefault().post(new ZenEvents.UserConsentAccepted(privacyPolicyUrl, consentType));
        } catch (Exception e) {
            LogTool.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * @param privacyPolicyUrl Consented privacy url.
     */
    public void setGotUserConsentWithUrl(String privacyPolicyUrl) {
        // The in-memory flag and URL change before the preferences are checked, so without init
        // the consent still holds for this process.
        hasGotUserConsent = true;
        consentedPrivacyPolicyUrl = privacyPolicyUrl;
        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));
        if (preferences == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;

        editor.putBoolean(ZEN_GOT_USER_CONSENT_KEY, hasGotUserConsent);
        editor.putString(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_URL, privacyPolicyUrl);
        // The current URL is replaced only after the null checks pass, and it is persisted
        // together with the consent keys in one commit.
        this.privacyPolicyUrl = privacyPolicyUrl;
        editor.putString(ZEN_CURRENT_PRIVACY_POLICY_URL, privacyPolicyUrl);

        //Ensure data is saved immediately before return.
        editor.commit();
    }

    /**
     * Wording depends on hasGotUserConsent: existing users get the policy-update title and text,
     * and new users get the first-time GDPR text. The current URL is formatted into the chosen
     * string resource.
     */
    private void promptGDPRConsent(Activity activity, ZenUserConsentListener listener){
        activity.runOnUiThread(() -> {
            try {
                String title, message;
                // The resource text is turned into a plain String before formatting.
                // promptAlertDialog later parses the result as HTML, so links in the resource must
                // be written as HTML anchors.
                if (hasGotUserConsent) {
                    title = context.get().getString(R.string.TID_UI_PRIVACYUPDATE_TITLE);
                    message = String.format(context.get().getText(R.string.TID_UI_PRIVACYUPDATE_DESC).toString(), privacyPolicyUrl);
                } else {
                    title = context.get().getString(R.string.TID_UI_IMPORTANT_NEWS);
                    message = String.format(context.get().getText(R.string.TID_UI_PRIVACY_UPDATA).toString(), privacyPolicyUrl);
                }

                // The prompted result is reported as true only after the dialog is shown. A
                // failure while loading resources or building the dialog reports false instead.
                promptAlertDialog(title, message, context.get().getString(R.string.TID_UI_ACCEPT), activity, CONSENT_TYPE_GDPR);
                LogTool.i(TAG, "user consent for GDPR prompted.");

                if (listener != null)
                    listener.onUserConsentPromptedResult(true);
            } catch (Exception e) {
                if (listener != null)
                    listener.onUserConsentPromptedResult(false);

                e.printStackTrace();
            }
        });
    }

    /**
     * Same flow as the GDPR prompt, with CCPA text for new users and the consent type "ccpa". It
     * reports to the stored listener field rather than a parameter.
     */
    private void promptCCPAConsent(Activity activity){
        activity.runOnUiThread(() -> {
            try {
                String title, message;
                if (hasGotUserConsent) {
                    title = context.get().getString(R.string.TID_UI_PRIVACYUPDATE_TITLE);
                    message = String.format(context.get().getText(R.string.TID_UI_PRIVACYUPDATE_DESC).toString(), privacyPolicyUrl);
                } else {
                    title = context.get().getString(R.string.TID_UI_IMPORTANT_NEWS);
                    message = String.format(context.get().getText(R.string.TID_UI_PRIVACY_CCPA).toString(), privacyPolicyUrl);
                }

                promptAlertDialog(title, message, context.get().getString(R.string.TID_UI_ACCEPT), activity, CONSENT_TYPE_CCPA);
                LogTool.i(TAG, "user consent for CCPA prompted.");

                if (listener != null)
                    listener.onUserConsentPromptedResult(true);
            } catch (Exception e) {
                if (listener != null)
                    listener.onUserConsentPromptedResult(false);

                e.printStackTrace();
            }
        });
    }

    /**
     * Opens the current policy URL in ZenWebViewActivity without changing consent. It logs and
     * returns when the activity is missing or no URL is known.
     */
    public void showPrivacyPolicy(Activity activity) {
        if (activity == null) {
            LogTool.e(TAG, "showPrivacyPolicy failed, activity is null.");
            return;
        }

        if (privacyPolicyUrl == null || privacyPolicyUrl.isEmpty()) {
            LogTool.e(TAG, "showPrivacyPolicy failed, no valid privacyPolicyUrl exists.");
            return;
        }

        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, ZenWebViewActivity.class);
            intent.putExtra("url", privacyPolicyUrl);
            activity.startActivity(intent);
        });
    }

    /**
     * Adds a ClickableSpan over the exact range and flags of an existing URLSpan. A tap opens that
     * link in ZenWebViewActivity and posts UserConsentLinkViewed with the consent type and whether
     * consent was given before.
     */
    private void setLinkClickable(final Context context, final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan, String consentType) {
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View view) {
                LogTool.i(TAG, "onClick url: %s", urlSpan.getURL());

                Intent intent = new Intent(context, ZenWebViewActivity.class);
                intent.putExtra("url", urlSpan.getURL());
                context.startActivity(intent);

                EventBus.getDefault().post(new ZenEvents.UserConsentLinkViewed(urlSpan.getURL(), consentType, hasGotUserConsent));
            }
        };
        // The original URLSpan is not removed, so both spans cover the same text.
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
    }

    /**
     * Converts the parsed HTML message into a mutable copy where every link gets the in-app
     * handler from setLinkClickable.
     */
    private CharSequence getClickableHtml(final Context context, Spanned html, String consentType) {
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(html);
        URLSpan[] urls = clickableHtmlBuilder.getSpans(0, html.length(), URLSpan.class);

        for(final URLSpan span : urls){
            setLinkClickable(context, clickableHtmlBuilder, span, consentType);
        }
        return clickableHtmlBuilder;
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so pressing the confirm button is
     * the only way to close it and record consent.
     */
    private void promptAlertDialog(String title, String message, String confirm, Activity activity, String consentType) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.AppTheme2);
        // Accepting records consent for the privacyPolicyUrl in effect when the button is pressed,
        // not a copy taken when the dialog was built.
        AlertDialog dialog = new MaterialAlertDialogBuilder(ctw, R.style.MaterialAlertDialog_Policy)
                .setTitle(title)
                .setMessage(getClickableHtml(activity, Html.fromHtml(message), consentType))
                .setPositiveButton(confirm, (d, which) -> setGotUserConsent(privacyPolicyUrl, consentType))
                .show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Posted after show(), so subscribers know the dialog is on screen, along with whether it
        // is an update prompt for an existing user.
        EventBus.getDefault().post(new ZenEvents.UserConsentPrompted(privacyPolicyUrl, consentType, hasGotUserConsent));

        ((TextView)dialog.findViewById(android.R.id.message)).setAutoLinkMask(Linkify.WEB_URLS);
        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

        // Hides every sibling of the confirm button in its container, leaving accept as the only
        // visible action.
        ViewGroup buttonContainer = ((ViewGroup)dialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent());
        for (int i = 0; i < buttonContainer.getChildCount(); i++) {
            View view = buttonContainer.getChildAt(i);
            if (view == dialog.getButton(DialogInterface.BUTTON_POSITIVE))
                continue;
            view.setVisibility(View.GONE);
        }
    }

    // status for checking privacy policy from server.
    enum CHECK_PRIVACY_STATUS {
        /**
         * The status moves from Init to Checking when a check starts, then to Done through
         * setCountryRegion or to Failed through setCheckPrivacyStatusFailed.
         */
        Init, // Initial state, not checked yet.
        Checking, // checking from server.
        Failed, // failed to get info from server, or closed by server.
        Done // got region info from server.
    }
}
