/*
 * Entry point of the tracking module. initOnApplicationCreated loads the tracking configuration,
 * builds the provider manager from the configured providers plus a built-in sdkHTTP provider, and
 * creates the event dispatcher from the configured events. It then subscribes a
 * TKManagerEventSender to EventBus so that core events become tracking events. Public tracking
 * calls don't run at once: each posts a task to the SDK handler, and that task checks
 * isInitialized and isEnabled when it runs before handing work to the dispatcher. isInitialized is
 * static and is set only at the end of a successful initialization, so queued calls before that,
 * or after a failed init, are logged and dropped.
 */
package com.velsavan.tracking.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.core.config.ServerInfo;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.util.adid.AdvertisingIdClient;
import com.velsavan.tracking.manager.debug.TKDebugManager;
import com.velsavan.tracking.manager.userltv.TKUAC25Recorder;
import com.velsavan.tracking.message.ActivityCreatedMessage;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKEvent;
import com.velsavan.tracking.model.po.TKProviderModel;
import com.velsavan.tracking.ui.TKDebugActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.EventBus;

public class TKManager extends SDKModule {
    private static final String TAG = "ztk";
    /**
     * Name given to the provider model that getProviderModelListWithSDKProvider appends to the
     * configured providers on every initialization.
     */
    public static final String ZENTRACKING_PROVIDER_SDK_SHTTP = "sdkHTTP";
    private TKProviderManager providerManager;
    /**
     * Static, unlike the rest of the state, so isIsInitialized works without an instance. It
     * blocks a second initialization and gates every posted tracking call.
     */
    private static boolean isInitialized;
    private TKEventDispatcher eventDispatcher;
    private TKManagerEventSender eventSender;
    /**
     * Checked inside each posted task, not at call time, so setEnabled(false) also drops calls
     * that are already queued but have not yet run.
     */
    private boolean isEnabled;

    @Override
    public ModuleType getModuleType() {
        return ModuleType.ZENTracking;
    }

    @Override
    public String getModuleVersion() {
        return ZenApp.getSdkVersion();
    }

    @Override
    public void showDebugView(Activity mainActivity) {
        if (mainActivity == null) {
            LogTool.e(TAG, "showDebugView failed, mainActivity is null, should call init first");
            return;
        }
        // startActivity goes through runOnUiThread so the debug screen can be requested from any
        // thread.
        mainActivity.runOnUiThread(() -> mainActivity.startActivity(new Intent(mainActivity, TKDebugActivity.class)));
    }

    private void initAdid(Context context) {
        // Runs later on the SDK handler. advertisingId and isLimitAdTrackingEnabled stay null and
        // false until this finishes. They stay that way if the lookup throws, since the exception
        // is only printed and setGpsAdid is skipped.
        getHandler().post(() -> {
            try {
                AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                advertisingId = adInfo.getId();
                TKRuntimeProperties.setGpsAdid(advertisingId);
                LogTool.i(TAG, "initAdid: %s isLimitAdTrackingEnabled: %s", advertisingId, isLimitAdTrackingEnabled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Private; instances come from getInstance. Constructing one also resets the static
     * isInitialized flag to false.
     */
    private TKManager() {
        providerManager = new TKProviderManager();
        isInitialized = false;
    }

    public static TKManager getInstance() {
        return SDKModule.getOrCreateModuleByType(ModuleType.ZENTracking, TKManager.class);
    }

    public static boolean isIsInitialized() {
        return isInitialized;
    }

    @Override
    public boolean isReady() {
        return isInitialized;
    }

    @Override
    public void initOnApplicationCreated(Application application) {
        super.initOnApplicationCreated(application);

        // This check comes after the superclass call, so a repeated call still reaches the
        // superclass before returning here.
        if (isInitialized) {
            LogTool.w(TAG, "TKManager already inited. (duplicated called.)");
            return;
        }

        try {
            LogTool.i(TAG, "TKManager(%s) initializing in %s mode...", "0.1.0", isProduction() ? "Production" : "Beta");
            // Turned on before anything can fail. After a failed init, isEnabled stays true but
            // isInitialized stays false, so tracking calls are still rejected.
            isEnabled = true;
            // Only queues the advertising-id lookup; initialization goes on without waiting for
            // it.
            initAdid(application);

            TKConfigLoader tkConfigLoader = new TKConfigLoader();
            //加载tracking配置 (events和providers)
            if (!tkConfigLoader.loadConfig()) {
                // A failed load is not fatal. The loader's lists stay as they were when it
                // stopped, so the providers can shrink to sdkHTTP alone and the dispatcher can get
                // no configured events.
                LogTool.e(TAG, "TKManager load config failed. ZenTracking will keep working without config.");
            }

            //初始化provider，包括sdkHTTP
            providerManager.initWithModels(application, getProviderModelListWithSDKProvider(tkConfigLoader));

            // The dispatcher is built on providerManager after that manager has been initialized
            // with the full model list.
            eventDispatcher = new TKEventDispatcher(application, providerManager);
            eventDispatcher.initWithEventModels(tkConfigLoader.getEventModels());

            if (!isProduction()) {
                TKDebugManager.getInstance().initManager(application);
            }

            //注册内核事件，如用户协议、HTML弹窗等
            registerCoreEvents();

            // Runs before isInitialized is set and calls the dispatcher directly, so the init and
            // enabled guards of the public track methods don't apply.
            eventDispatcher.checkAndSendAutoEvent();

            // Set last, so an exception anywhere above leaves the module uninitialized. Because
            // the duplicate-call check reads this flag, a later call runs the whole sequence
            // again.
            isInitialized = true;
            LogTool.i(TAG, "TKManager initialized! (Tracking starts working.)");
        } catch (Exception e) {
            LogTool.e(TAG, "TKManager init failed: %s", e.getLocalizedMessage());
        }
    }

    @Override
    public void initOnActivityCreated(Activity activity) {
        Uri data = null;
        try {
            // A missing intent or any other failure here is swallowed; data stays null and the
            // message is still posted.
            data = activity.getIntent().getData();
        } catch (Exception e) {
        }
        LogTool.i(TAG, "initOnActivityCreated, activity " + activity + " with intent data: " + data);
        // Posted sticky, so a subscriber that registers later still receives the latest
        // activity-created message. The WeakReference keeps that stored message from holding the
        // activity in memory.
        EventBus.getDefault().postSticky(new ActivityCreatedMessage(new WeakReference<>(activity), data));
    }

    public Handler getHandler() {
        return ZenApp.INSTANCE.getSDKHandler();
    }

    public boolean isProduction() {
        return ZenApp.INSTANCE.isProduction();
    }

    public ExecutorService getExecutorService() {
        return ZenApp.INSTANCE.getExecutorService();
    }

    public TKProvider getProvider(String registerProviderName) {
        return providerManager.getProvider(registerProviderName);
    }

    public List<TKProvider> getRegisteredProviders() {
        return providerManager.getRegisteredProviders();
    }

    public void registerProvider(TKProvider provider) {
        // Initialization is checked when the task runs on the handler, not when registerProvider
        // is called; if not initialized by then, the provider is discarded with an error log.
        getHandler().post(() -> {
            try {
                if (!isIsInitialized()) {
                    LogTool.e(TAG, "registerProvider can not be called on uninitialized TKManager.");
                    return;
                }
                providerManager.registerProvider(provider);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Appends to the loader's own list rather than a copy, which works because the loader always
     * holds ArrayLists. With no configured providers, the result is just the sdkHTTP model.
     * betaUrl comes from getServerInfo(false, ...) and prodUrl from getServerInfo(true, ...), both
     * with ZenApp's isCN() value.
     */
    private List<TKProviderModel> getProviderModelListWithSDKProvider(TKConfigLoader tkConfigLoader) {
        // 添加sdkHTTP provider
        TKProviderModel sdkHTTPProviderModel = new TKProviderModel();
        sdkHTTPProviderModel.provider = ZENTRACKING_PROVIDER_SDK_SHTTP;
        sdkHTTPProviderModel.betaUrl = ServerInfo.Servers.getServerInfo(false, ZenApp.INSTANCE.isCN()).getSdkBiConfigServerUrl();
        sdkHTTPProviderModel.prodUrl = ServerInfo.Servers.getServerInfo(true, ZenApp.INSTANCE.isCN()).getSdkBiConfigServerUrl();

        List<TKProviderModel> tkProviderModels = tkConfigLoader.getProviderModels();
        tkProviderModels.add(sdkHTTPProviderModel);
        return tkProviderModels;
    }

    @Override
    public ZenModuleValidationResult validateModule() {
        ZenModuleValidationResult result = new ZenModuleValidationResult();

        if (!isInitialized)
            result.addIssue("ZenTracking is not initialized", "TKManager.init should be called.");

        // Provider issues are added to the same result even when the module is not initialized.
        providerManager.validateModule(result);

        return result;
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        super.onNewIntent(activity, intent);

        // Forwards the intent, after the superclass has handled it, to each provider registered at
        // this moment.
        List<TKProvider> allProviders = providerManager.getRegisteredProviders();
        for (TKProvider provider : allProviders) {
            provider.onNewIntent(activity, intent);
        }
    }

    void registerCoreEvents() {
        // The null check makes repeated calls harmless. isRegistered avoids a second EventBus
        // registration of the same subscriber, which EventBus rejects with an exception.
        if (eventSender == null) {
            eventSender = new TKManagerEventSender(getContext(), this, getEventDispatcher());
            if (!EventBus.getDefault().isRegistered(eventSender))
                EventBus.getDefault().register(eventSender);
        }
    }

    public TKEventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public TKUAC25Recorder getUAC25Recorder() {
        // Requires initialization to have created eventDispatcher; before that, this dereferences
        // null.
        return eventDispatcher.getUAC25Recorder();
    }

    public Context getContext() {
        return ZenApp.INSTANCE.getApplication();
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    String advertisingId;
    boolean isLimitAdTrackingEnabled;

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean getIsLimitAdTrackingEnabled() {
        return isLimitAdTrackingEnabled;
    }

    public String getAndroidId(Context context) {
        // Reads ANDROID_ID through the caller's context rather than getContext().
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // region 用户行为回传事件
    public void sendUserActEventsByUserId(String userId) {
        // Unlike the track methods, this checks only that eventDispatcher exists, not
        // isInitialized or isEnabled. The dispatcher is assigned partway through init, so this can
        // run after an init that failed later. The runtime user id is stored before the
        // dispatcher's check.
        getHandler().post(() -> {
            if (eventDispatcher == null) {
                LogTool.e(TAG, "checkAndSendUserActEvents failed, eventDispatcher ");
                return;
            }
            TKRuntimeProperties.setUserId(userId);
            eventDispatcher.checkAndSendUserActEvents(userId);
        });
    }
    // endregion

    // region 标准事件接口
    public void trackStandardPurchase(float value, String currency, JsonObject customData) {
        // Pattern shared by every track method below: the arguments are captured by the posted
        // task, and both checks happen when it runs on the SDK handler. An uninitialized call logs
        // an error, a disabled one only a debug line, and both drop the event.
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardPurchase failed, should call initialize first.");
                return;
            }
            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardPurchase ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardPurchase(value, currency, customData);
        });
    }

    /**
     * 成就-通关
     */
    public void trackStandardLevelAchieved(int level, JsonObject customData) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardLevelAchieved failed, should call initialize first.");
                return;
            }
            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardLevelAchieved ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardLevelAchieved(level, customData);
        });
    }

    public void trackStandardAdImpression(String adType, JsonObject customDatas) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardAdImpression failed, should call initialize first.");
                return;
            }
            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardAdImpression ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardAdImpression(adType, customDatas);
        });
    }

    public void trackStandardAdClick(String adType, JsonObject customDatas) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardAdClick failed, should call initialize first.");
                return;
            }
            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardAdClick ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardAdClick(adType, customDatas);
        });
    }

    public void trackStandardTutorialBegin(String contentId, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardTutorialBegin failed, should call initialize first.");
                return;
            }
            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardTutorialBegin ignored, TKManager is not enabled.");
                return;
            }
            eventDispatcher.trackStandardTutorialBegin(contentId, params);
        });
    }

    public void trackStandardTutorialComplete(String contentId, JsonObject customData) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardTutorialComplete failed, should call initialize first.");
                return;
            }
            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardTutorialComplete ignored, TKManager is not enabled.");
                return;
            }
            eventDispatcher.trackStandardTutorialComplete(contentId, customData);
        });
    }

    /**
     * 成就-解锁
     */
    public void trackStandardUnlockAchievement(String achievementId, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardUnlockAchievement failed, should call initialize first.");
                return;
            }
            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardUnlockAchievement ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardUnlockAchievement(achievementId, params);
        });
    }


    /**
     * 普通事件
     */
    public void trackEvent(String eventName, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackEvent failed, should call initialize first.");
                return;
            }
            if (!isEnabled) {
                LogTool.d(TAG, "trackEvent ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackEvent(eventName, params);
        });
    }

    /**
     * 只发送一次的事件
     */
    public void trackOnlyOnceEvent(String eventName, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackOnlyOnceEvent failed, should call initialize first.");
                return;
            }
            if (!isEnabled) {
                LogTool.d(TAG, "trackOnlyOnceEvent ignored, TKManager is not enabled.");
                return;
            }

            // Only the shared guards live here; the once-only behaviour is left to the dispatcher.
            eventDispatcher.trackOnlyOnceEvent(eventName, params);
        });
    }

    /**
     * 对外提供通过特定provider发送指定事件
     */
    public void trackEventByProvider(String registerProviderName, TKEvent event) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackEventByProvider failed, should call initialize first.");
                return;
            }
            if (!isEnabled) {
                LogTool.d(TAG, "trackEventByProvider ignored, TKManager is not enabled.");
                return;
            }
            // An unknown name gives a null provider, which is logged and passed on to the
            // dispatcher unchanged, with null as the second argument.
            TKProvider provider = getProvider(registerProviderName);

            LogTool.d(TAG, "trackEventByProvider: %s (%s) eventName: %s, param: %s", registerProviderName, provider, event.getName(), event.getParameters().toString());
            eventDispatcher.trackEventByProvider(provider, null, event);
        });
    }
    // endregion
}
