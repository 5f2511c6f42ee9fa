package com.velsavan.tracking.model.bo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.util.DeviceTool;
import com.velsavan.tracking.manager.TKEventDispatcher;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.manager.TKRuntimeProperties;
import com.velsavan.tracking.model.po.TKEvent;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.model.po.TKProviderModel;

import java.util.Locale;
import java.util.UUID;

/**
 * Base for tracking providers. Subclasses override the trackEvent/trackStandard* hooks they
 * support; every hook left as is returns false.
 */
public abstract class TKProvider implements TKApis {

    private static final String TAG = "ztk";
    Context context;
    private String sessionId;
    private int logId;

    protected boolean isInitialized;
    TKProviderModel model;
    JsonObject staticCommonParam = null;

    /**
     * Each tk provider should be initialized with context and model.
     *
     * @param context base context.
     * @param model   model with provider configs.
     * @return bool if success.
     */
    public boolean initWithModel(Context context, TKProviderModel model) {
        // Set before anything is checked, and the base accepts a null model and always returns
        // true. A subclass that rejects the model after calling super still leaves this flag true.
        isInitialized = true;
        this.model = model;
        this.context = context;

        // Each init starts a new session and restarts the counter, so log ids run "<uuid>-1",
        // "<uuid>-2", ... within one session.
        sessionId = UUID.randomUUID().toString();
        logId = 0;
        LogTool.d(TAG, "TKProvider %s initializating.", getProviderName());
        return true;
    }

    /**
     * Increments before formatting, so the first call yields "<sessionId>-1". A logId of 0 means
     * no id has been generated in this session.
     */
    protected String generateNewLogId() {
        logId++;
        return getCurrentLogId();
    }

    protected String getCurrentLogId() {
        // Locale.US keeps the counter in ASCII digits whatever the device locale is.
        return String.format(Locale.US, "%s-%d", sessionId, logId);
    }

    /**
     * Each sdk should provide their SDK version.
     *
     * @return string of sdk version, e.g., "1.0.0".
     */
    public String getSDKVersion() {
        return "0.1.0";
    }

    public String getProviderName() {
        return "TKProviderBase";
    }

    protected TKProviderModel getModel() {
        return model;
    }

    protected boolean isProduction() {
        return TKManager.getInstance().isProduction();
    }

    public boolean isInitialized() {
        return isInitialized;
    }


    public boolean isAutoRecord() {
        // Reads model directly, so calling this before initWithModel, or after init with a null
        // model, throws NullPointerException.
        return model.isAutoRecord;
    }

    /**
     * Import event track from event recorder.
     *
     * @param recorderModel event recorder model.
     * @param event         event.
     * @return bool bool if track success.
     */
    public boolean trackEvent(TKEventRecorderModel recorderModel, TKEvent event) {
        // Funnels into the name/parameters overload so subclasses only need to override that one.
        return trackEvent(recorderModel, event.getName(), event.getParameters());
    }

    // device property
    private JsonObject getDeviceProp() {
        // Called once per provider through the getCommonParams cache, so these values are a
        // snapshot taken at the first call.
        JsonObject deviceProperty = new JsonObject();

        // package name
        deviceProperty.addProperty("packageName", context.getPackageName());

        // target platform
        deviceProperty.addProperty("platform", "android");
        // phone system version, e.g API level.
        deviceProperty.addProperty("platformVersion", String.valueOf(android.os.Build.VERSION.SDK_INT));
        // current language.
        deviceProperty.addProperty("language", Locale.getDefault().getLanguage());
        // Zen sdk version
        deviceProperty.addProperty("tortanixVersion", ZenApp.getSdkVersion());

        // package versionCode.
        // package version name
        try {
            PackageInfo packageInfo = ZenApp.INSTANCE.getPackageInfo();
            // Package info is optional. A null result or a failing lookup only leaves out
            // versionCode and versionName.
            if (packageInfo != null) {
                deviceProperty.addProperty("versionCode", String.valueOf(packageInfo.versionCode));
                deviceProperty.addProperty("versionName", packageInfo.versionName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // device information.
        deviceProperty.addProperty("deviceModel", android.os.Build.DEVICE);
        deviceProperty.addProperty("manufacturer", android.os.Build.MANUFACTURER);
        deviceProperty.addProperty("brand", android.os.Build.BRAND);
        deviceProperty.addProperty("model", android.os.Build.MODEL);

        // is emulator.
        if (DeviceTool.isRunningOnEmulator()) {
            // The key is written only on emulators. On devices it is absent rather than false.
            deviceProperty.addProperty("isEmulator", DeviceTool.isRunningOnEmulator());
        }
        // Google advertising ID
        if(TKManager.getInstance().getAdvertisingId() != null) {
            deviceProperty.addProperty("advertisingId", TKManager.getInstance().getAdvertisingId());
            deviceProperty.addProperty("isLimitAdTracking", TKManager.getInstance().getIsLimitAdTrackingEnabled());
        }
        // Android ID
        String androidId = ZenApp.INSTANCE.getAndroidId(context);
        if (androidId != null){
            deviceProperty.addProperty("androidId", androidId);
        }
        deviceProperty.addProperty("isProduction", TKManager.getInstance().isProduction());
        return deviceProperty;
    }

    /**
     * For base http post event parameter.
     * Call addProperty(String property, Xxx value) method to add other parameters.
     * @return common param for event track.
     */
    public JsonObject getCommonParams() {
        // Device properties are built once and then reused. Later calls mutate this same cached
        // object.
        if (staticCommonParam == null) {
            staticCommonParam = getDeviceProp();
        }
        // These fields can change at runtime, so they are rewritten on every call.
        staticCommonParam.addProperty("country", DeviceTool.getCountryCode(this.context));
        // Fills in the advertising id if it became available after the cache was built. Once
        // present, it is never refreshed.
        if(!staticCommonParam.has("advertisingId")) {
            if(TKManager.getInstance().getAdvertisingId() != null) {
                staticCommonParam.addProperty("advertisingId", TKManager.getInstance().getAdvertisingId());
                staticCommonParam.addProperty("isLimitAdTracking", TKManager.getInstance().getIsLimitAdTrackingEnabled());
            }
        }
        staticCommonParam.addProperty("adjustId", TKRuntimeProperties.getAdjustId());
        staticCommonParam.addProperty("userId", TKRuntimeProperties.getUserId());
        // Callers get a deep copy, so the cache never carries a logId or a caller's edits.
        if (logId > 0) {
            JsonObject param4GenerateLog = staticCommonParam.deepCopy();
            param4GenerateLog.addProperty("logId", getCurrentLogId());
            return param4GenerateLog;
        }
        return staticCommonParam.deepCopy();
    }


    /**
     * Override this method to handle event.
     * When an event record meets it's related recorderModel, this method get called.
     * Default does nothing and returns false.
     *
     * @param recorderModel recorderModel of the event.
     * @param eventName     name of the event.
     * @param originPams    event parameters.
     * @return bool success flag of sending the event.
     */
     public boolean trackEvent(TKEventRecorderModel recorderModel, String eventName, JsonObject originPams) {
         return false;
     }

    public boolean trackStandardPurchase(TKEventRecorderModel recorderModel, float price, String currency, JsonObject originPams) {
        return false;
    }

    public boolean trackStandardLevelAchieved(TKEventRecorderModel recorderModel, int level, JsonObject originPams) {
        return false;
    }

    public boolean trackStandardCompleteRegistration(TKEventRecorderModel recorderModel, String registrationMethod, JsonObject originPams) {
        return false;
    }

    public boolean trackStandardTutorialBegin(TKEventRecorderModel recorderModel, String tutorialName, JsonObject originPams) {
        return false;
    }

    public boolean trackStandardTutorialComplete(TKEventRecorderModel recorderModel, String tutorialName, JsonObject originPams) {
        return false;
    }

    public boolean trackStandardUnlockAchievement(TKEventRecorderModel recorderModel, String achievementId, JsonObject originPams) {
        return false;
    }

    public boolean trackStandardAdClick(TKEventRecorderModel recorderModel, String adNetwork, JsonObject originPams) {
        return false;
    }

    public boolean trackStandardAdImpression(TKEventRecorderModel recorderModel, String adType, JsonObject originPams) {
        return false;
    }

    /**
     * Called after the provider is initialized. Default does nothing.
     */
    public void onProviderInitialized() {
    }


    /**
     * Override it to register event recorders via TKEventDispatcher.
     * Default do nothing.
     *
     * @param eventDispatcher dispatcher of event recorder.
     */
    public void onRegisterEventRecorders(TKEventDispatcher eventDispatcher) {
    }

    // Provider debug view flag
    public boolean hasDebugView() {
        return false;
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    // Override show if hasDebugView
    public void showDebugView(Context context) {
    }

    // Override show if hasDebugView
    public void onDebugViewCreated(Activity activity, FragmentManager fragmentManager, NavController navController) {
    }

}
