/*
 * Routes tracking calls to the analytics providers registered with a TKProviderManager. Most
 * public methods post their work to one background HandlerThread, so registration, aliasing and
 * tracking run one at a time in the order they were posted. An event name is first mapped through
 * the alias table. Standard event names are then parsed into typed per-provider calls, registered
 * names go to the provider of each recorder in the model's recorderGroup, and unregistered names
 * go to every provider that auto-records. A SharedPreferences file holds keys of send-once events
 * so they are skipped on later calls. Outside production, each successful dispatch is also added
 * to the debug event log.
 */
package com.velsavan.tracking.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.tracking.manager.debug.TKDebugEventLog;
import com.velsavan.tracking.manager.debug.TKDebugManager;
import com.velsavan.tracking.manager.protocol.TKSDKEvent;
import com.velsavan.tracking.manager.protocol.TKSDKEventMessage;
import com.velsavan.tracking.manager.useract.TKUserActEventsHandler;
import com.velsavan.tracking.manager.userltv.TKUAC25Recorder;
import com.velsavan.tracking.manager.userprofile.TKAutoEventsHandler;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKEvent;
import com.velsavan.tracking.model.po.TKEventModel;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.utils.JsonObjectBuilder;
import com.velsavan.tracking.utils.TKUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 专注于分发事件跟踪调用
 */
public class TKEventDispatcher {
    /**
     * Name of the SharedPreferences file for send-once flags. Each key is either a plain event
     * name (trackOnlyOnceEvent) or "name@version" (trackSDKEvent), stored with the value true.
     */
    private static final String ONLY_ONCE_RECORDS = "TKOnlyOnceRecords";
    /**
     * Event name to model. It is written only inside posted tasks, but getRegisteredEvents reads
     * it on the caller's thread, so it is wrapped as a synchronized map.
     */
    private Map<String, TKEventModel> eventModelMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Event name to the name it is tracked under. A plain HashMap is enough because it is only
     * read and written inside tasks on the dispatch thread.
     */
    private Map<String, String> aliasNameMap = new HashMap<>(); //不同名称的混淆问题

    /**
     * Bound to the looper of disptachThread. Every post through it runs on that one thread, one
     * task at a time, first in first out.
     */
    private Handler mHandler;
    private HandlerThread disptachThread;

    private SharedPreferences eventOnlyOnceRecords;

    private TKProviderManager mProviderManager;

    private TKAutoEventsHandler mAutoEventsHandler;

    private TKUserActEventsHandler mUserActEventsHandler;

    private TKUAC25Recorder mUAC25Recorder;

    /**
     * The provider manager is read only inside posted tasks. It is assigned before the first post,
     * so those tasks always see it set.
     */
    public TKEventDispatcher(Context context, TKProviderManager providerManager) {
        eventOnlyOnceRecords = context.getSharedPreferences(ONLY_ONCE_RECORDS, Context.MODE_PRIVATE);
        disptachThread = new HandlerThread("ZTKEventDispatcher");
        // The thread must be started before getLooper is called. On a thread that is not alive,
        // HandlerThread.getLooper returns null and the Handler constructor would fail.
        disptachThread.start();
        mHandler = new Handler(disptachThread.getLooper());
        mAutoEventsHandler = new TKAutoEventsHandler(context);
        mUserActEventsHandler = new TKUserActEventsHandler(context);
        mUAC25Recorder = new TKUAC25Recorder(context);

        mProviderManager = providerManager;
        // Recorder setup runs on the dispatch thread. Because it is the first task queued, every
        // later revenue update posted through mHandler runs after it.
        mHandler.post(()->{
            mUAC25Recorder.initRecorder();
        });
    }

    public TKUAC25Recorder getUAC25Recorder() {
        return mUAC25Recorder;
    }

    /**
     * Queued behind the recorder's initialisation. The log line reports whether the recorder
     * accepted the amount and the day's running total after the update.
     */
    public void trackOnAdRevenuePaid(double revenue) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean result = mUAC25Recorder.updateUserAdRevenue(revenue);
                LogTool.i("ztk", "get ad revenue paid message: %f, today accu ad revenue: %f, record it %s",
                        revenue, mUAC25Recorder.getTodayAdRevenue(), result? "SUCCEED" : "FAILED");
            }
        });
    }

    /**
     * Returns true at once, whatever happens later. The list is read on the dispatch thread
     * afterwards, not during this call.
     */
    public boolean initWithEventModels(List<TKEventModel> eventModels) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TKEventModel eventModel : eventModels) {
                    // registerEventModel posts another task, so these registrations run after this
                    // task ends. Provider registrations made through
                    // registerEventModelWithRecorder are queued behind them, so config models are
                    // merged first.
                    registerEventModel(eventModel);
                }

                // Each provider receives this dispatcher and can add its own recorders for events.
                for (TKProvider provider : mProviderManager.getRegisteredProviders()) {
                    //添加自定义事件模型
                    provider.onRegisterEventRecorders(TKEventDispatcher.this);
                }
            }
        });


        return true;
    }

    public void checkAndSendAutoEvent() {
        mHandler.post(()->{
            if (null != mAutoEventsHandler) {
                // Runs on the dispatch thread, so it is ordered with registrations and tracking
                // calls posted earlier.
                mAutoEventsHandler.checkAndSendAutoEvents();
            }
        });
    }

    /**
     * 刷新useract的状态，触发事件状态的更新
     */
    public void checkAndSendUserActEvents(String userId) {
        // Posted with the given userId. The handler runs on the dispatch thread, after any tasks
        // already queued.
        mHandler.post(()->{
            if (null != mUserActEventsHandler) {
                mUserActEventsHandler.checkAndSendUserActEvents(userId);
            }
        });
    }

    /**
     * A second model with a name already in the map is not stored. Its recorders are appended to
     * the existing model. Example: registering "level_up" with a facebook recorder and then again
     * with a firebase recorder leaves one "level_up" model holding both recorders.
     */
    public void registerEventModel(TKEventModel eventModel) {
        mHandler.post(()->{
            if (eventModelMap.containsKey(eventModel.name)) {
                LogTool.i("ztk", "event: " + eventModel.name + " already exist in eventModelMap, registering a new eventModel with same name merges recorderGroup");
                eventModelMap.get(eventModel.name).recorderGroup.addAll(eventModel.recorderGroup);
            } else {
                eventModelMap.put(eventModel.name, eventModel);
                LogTool.i("ztk", "register event model: " + eventModel.name + " succeed.");
            }
        });
    }

    /**
     * Always returns true, because the standard-event check runs later on the dispatch thread. A
     * rejected alias is only logged. A second alias for the same eventName replaces the first.
     */
    public boolean registerEventAliasName(String eventName, String aliasName) {
        mHandler.post(()->{
            //标准事件不允许设置别名
            if (TKUtils.getAllStandardEvents().contains(eventName)) {
                LogTool.e("ztk", "registerAliasForEvent: failed for invalid aliasName(%s) should not alias standard event name to other name.",
                        eventName);
                return;
            }

            aliasNameMap.put(eventName, aliasName);
            LogTool.i("ztk", "registerAlias: %s forEvent: %s", aliasName, eventName);
        });

        return true;
    }

    /**
     * Lets code outside the config, such as a provider during onRegisterEventRecorders, attach one
     * recorder to an event. An empty model is created first when the name is unknown.
     */
    public void registerEventModelWithRecorder(String eventName, TKEventRecorderModel recoderModel) {
        mHandler.post(()->{
            if (!eventModelMap.containsKey(eventName)) {
                TKEventModel eventModel = new TKEventModel(eventName);
                eventModelMap.put(eventName, eventModel);
            }
            eventModelMap.get(eventName).addRecorder(recoderModel);

            LogTool.i("ztk", "register event model " + eventName + " with recorder: " + recoderModel);
        });
    }

    /**
     * A copy of the keys taken on the caller's thread. Registrations still waiting in the handler
     * queue are not included.
     */
    public List<String> getRegisteredEvents() {
        return new ArrayList<>(eventModelMap.keySet());
    }

    /**
     * Always returns true, because dispatch happens later on the dispatch thread. The other
     * trackStandard* methods below follow the same shape: look up a fixed model name, resolve each
     * recorder's provider, skip recorders whose provider is missing, call the provider's typed
     * method, then log and debug-record on success.
     */
    public boolean trackStandardPurchase(float revenue, String currency, JsonObject params) {
        mHandler.post(()->{
            TKEventModel eventModel = eventModelMap.get("purchase");
            if (null == eventModel) {
                LogTool.e("ztk", "trackStandardPurchase failed, no 'purchase' event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            // Each recorder is handled on its own, so a missing or refusing provider does not stop
            // the remaining recorders.
            for (TKEventRecorderModel recorderModel : eventModel.recorderGroup) {
                TKProvider provider = mProviderManager.getProvider(recorderModel.provider);
                if (null == provider) {
                    LogTool.e("ztk", "trackStandardPurchase failed, failed to get provider: " + recorderModel.provider);
                    continue;
                }

                // A false return means this provider did not send the event. Nothing is added to
                // the debug log for it.
                if (provider.trackStandardPurchase(recorderModel, revenue, currency, params)) {
                    LogTool.i("ztk", String.format(Locale.ENGLISH, "[%s]trackStandardPurchase with recorder model: %s revenue: %f currency: %s param: %s",
                            provider.getProviderName(), recorderModel, revenue, currency, params.toString()));

                    // Debug entries keep the typed arguments (revenue, currency) apart from the
                    // caller's params and the provider's common params.
                    if (!TKManager.getInstance().isProduction()) {
                        TKDebugManager.getInstance()
                                .getEventLogRecorder()
                                .addEventLog(TKDebugEventLog.createStandardEventLog (provider.getProviderName(), recorderModel,
                                        "purchase",
                                        new JsonObjectBuilder().addKeyValue("revenue", revenue).addKeyValue("currency", currency).build(),
                                        provider.getCommonParams(),
                                        params
                                ));
                    }

                } else {
                    LogTool.e("ztk", "trackStandardPurchase failed, provider " + recorderModel.provider + " not implemented this method.");
                }
            }
        });

        return true;
    }

    /**
     * Sends a level number to each recorder of the "level_achieved" model.
     * checkAndTrackStandardEvent reaches it with the int read from the "level" key.
     */
    public void trackStandardLevelAchieved(int level, JsonObject params) {
        mHandler.post(()->{
            TKEventModel eventModel = eventModelMap.get("level_achieved");
            if (null == eventModel) {
                LogTool.e("ztk", "trackStandardLevelAchieved failed, no level_achieved event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel : eventModel.recorderGroup) {
                TKProvider provider = mProviderManager.getProvider(recorderModel.provider);
                if (null == provider) {
                    LogTool.e("ztk", "trackStandardLevelAchieved failed, provider " + recorderModel.provider + " not exist.");
                    continue;
                }

                // Unlike the other standard handlers, a false return here is logged at debug
                // level, as the provider's own decision to skip.
                if (provider.trackStandardLevelAchieved(recorderModel, level, params)) {
                    LogTool.i("ztk", String.format(Locale.ENGLISH, "[%s]trackStandardLevelAchieved with recorder model: %s level: %d param: %s",
                            provider.getProviderName(), recorderModel, level, params.toString()));

                    if (!TKManager.getInstance().isProduction()) {
                        TKDebugManager.getInstance()
                                .getEventLogRecorder()
                                .addEventLog(TKDebugEventLog.createStandardEventLog(provider.getProviderName(), recorderModel,
                                        "level_achieved",
                                        new JsonObjectBuilder().addKeyValue("level", level).build(),
                                        provider.getCommonParams(),
                                        params
                                ));
                    }

                } else {
                    LogTool.d("ztk", "trackStandardLevelAchieved failed, provider " + recorderModel.provider
                            + " returns false for tracking this event(check log for detail reason).");
                }
            }
        });
    }

    /**
     * Ad impression handler. The adType string is passed unchanged to each provider and stored in
     * the debug entry under "adType".
     */
    public void trackStandardAdImpression(String adType, JsonObject params) {
        mHandler.post(()->{
            TKEventModel eventModel = eventModelMap.get("ztk_ad_impression");
            if (null == eventModel) {
                LogTool.e("ztk", "trackStandardAdImpression failed, no ztk_ad_impression event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel : eventModel.recorderGroup) {
                TKProvider provider = mProviderManager.getProvider(recorderModel.provider);
                if (null == provider) {
                    LogTool.e("ztk", "trackStandardAdImpression failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                // Only providers that return true get an info log and a debug log entry.
                if (provider.trackStandardAdImpression(recorderModel, adType, params)) {
                    LogTool.i("ztk", String.format("[%s]trackStandardAdImpression with recorder model: %s adType: %s param: %s",
                            provider.getProviderName(), recorderModel, adType, params.toString()));

                    if (!TKManager.getInstance().isProduction()) {
                        TKDebugManager.getInstance()
                                .getEventLogRecorder()
                                .addEventLog(TKDebugEventLog.createStandardEventLog(provider.getProviderName(), recorderModel,
                                        "ztk_ad_impression",
                                        new JsonObjectBuilder().addKeyValue("adType", adType).build(),
                                        provider.getCommonParams(),
                                        params
                                ));
                    }

                } else {
                    LogTool.e("ztk", "trackStandardAdImpression failed, provider " + recorderModel.provider + " not implemented this method.");
                }
            }
        });
    }

    /**
     * Same flow as the impression handler, under the "ztk_ad_click" model name.
     */
    public void trackStandardAdClick(String adType, JsonObject params) {
        mHandler.post(()->{
            TKEventModel eventModel = eventModelMap.get("ztk_ad_click");
            if (null == eventModel) {
                LogTool.e("ztk", "trackStandardAdClick failed, no ztk_ad_click event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel : eventModel.recorderGroup) {
                TKProvider provider = mProviderManager.getProvider(recorderModel.provider);
                if (null == provider) {
                    LogTool.e("ztk", "trackStandardAdClick failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                if (provider.trackStandardAdClick(recorderModel, adType, params)) {
                    LogTool.i("ztk", String.format("[%s]trackStandardAdClick with recorder model: %s adType: %s param: %s",
                            provider.getProviderName(), recorderModel, adType, params.toString()));

                    if (!TKManager.getInstance().isProduction()) {
                        TKDebugManager.getInstance()
                                .getEventLogRecorder()
                                .addEventLog(TKDebugEventLog.createStandardEventLog(provider.getProviderName(), recorderModel,
                                        "ztk_ad_click",
                                        new JsonObjectBuilder().addKeyValue("adType", adType).build(),
                                        provider.getCommonParams(),
                                        params
                                ));
                    }

                } else {
                    LogTool.e("ztk", "trackStandardAdClick failed, provider " + recorderModel.provider + " not implemented this method.");
                }
            }
        });
    }

    /**
     * Reached from trackEvent with the "contentId" value from params. Recorders come from the
     * "tutorial_begin" model.
     */
    public void trackStandardTutorialBegin(String contentId, JsonObject params) {
        mHandler.post(()->{
            TKEventModel eventModel = eventModelMap.get("tutorial_begin");
            if (null == eventModel) {
                LogTool.e("ztk", "trackStandardTutorialBegin failed, no tutorial_begin event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel : eventModel.recorderGroup) {
                TKProvider provider = mProviderManager.getProvider(recorderModel.provider);
                if (null == provider) {
                    LogTool.e("ztk", "trackStandardTutorialBegin failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                if (provider.trackStandardTutorialBegin(recorderModel, contentId, params)) {
                    LogTool.i("ztk", String.format("[%s]trackStandardTutorialBegin with recorder model: %s contentId: %s param: %s",
                            provider.getProviderName(), recorderModel, contentId, params.toString()));

                    if (!TKManager.getInstance().isProduction()) {
                        TKDebugManager.getInstance()
                                .getEventLogRecorder()
                                .addEventLog(TKDebugEventLog.createStandardEventLog(provider.getProviderName(), recorderModel,
                                        "tutorial_begin",
                                        new JsonObjectBuilder().addKeyValue("contentId", contentId).build(),
                                        provider.getCommonParams(),
                                        params
                                ));
                    }

                } else {
                    LogTool.e("ztk", "trackStandardTutorialBegin failed, provider " + recorderModel.provider + " not implemented this method.");
                }
            }
        });
    }

    /**
     * Mirrors the tutorial-begin handler for the "tutorial_complete" model, with the same
     * contentId argument.
     */
    public void trackStandardTutorialComplete(String contentId, JsonObject params) {
        mHandler.post(()->{
            TKEventModel eventModel = eventModelMap.get("tutorial_complete");
            if (null == eventModel) {
                LogTool.e("ztk", "trackStandardTutorialComplete failed, no tutorial_complete event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel : eventModel.recorderGroup) {
                TKProvider provider = mProviderManager.getProvider(recorderModel.provider);
                if (null == provider) {
                    LogTool.e("ztk", "trackStandardTutorialComplete failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                if (provider.trackStandardTutorialComplete(recorderModel, contentId, params)) {
                    LogTool.i("ztk", String.format("[%s]trackStandardTutorialComplete with recorder model: %s contentId: %s param: %s",
                            provider.getProviderName(), recorderModel, contentId, params.toString()));

                    if (!TKManager.getInstance().isProduction()) {
                        TKDebugManager.getInstance()
                                .getEventLogRecorder()
                                .addEventLog(TKDebugEventLog.createStandardEventLog(provider.getProviderName(), recorderModel,
                                        "tutorial_complete",
                                        new JsonObjectBuilder().addKeyValue("contentId", contentId).build(),
                                        provider.getCommonParams(),
                                        params
                                ));
                    }

                } else {
                    LogTool.e("ztk", "trackStandardTutorialComplete failed, provider " + recorderModel.provider + " not implemented this method.");
                }
            }
        });
    }

    /**
     * The achievementId is passed as a typed argument and also stays inside params, so providers
     * receive it twice.
     */
    public void trackStandardUnlockAchievement(String achievementId, JsonObject params) {
        mHandler.post(()->{
            TKEventModel eventModel = eventModelMap.get("unlock_achievement");
            if (null == eventModel) {
                LogTool.e("ztk", "trackStandardUnlockAchievement failed, no unlock_achievement event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel : eventModel.recorderGroup) {
                TKProvider provider = mProviderManager.getProvider(recorderModel.provider);
                if (null == provider) {
                    LogTool.e("ztk", "trackStandardUnlockAchievement failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                if (provider.trackStandardUnlockAchievement(recorderModel, achievementId, params)) {
                    LogTool.i("ztk", String.format("[%s]trackStandardUnlockAchievement with recorder model: %s achievementId: %s param: %s",
                            provider.getProviderName(), recorderModel, achievementId, params.toString()));

                    if (!TKManager.getInstance().isProduction()) {
                        TKDebugManager.getInstance()
                                .getEventLogRecorder()
                                .addEventLog(TKDebugEventLog.createStandardEventLog(provider.getProviderName(), recorderModel,
                                        "unlock_achievement",
                                        new JsonObjectBuilder().addKeyValue("achievementId", achievementId).build(),
                                        provider.getCommonParams(),
                                        params
                                ));
                    }

                } else {
                    LogTool.e("ztk", "trackStandardUnlockAchievement failed, provider " + recorderModel.provider + " not implemented this method.");
                }
            }
        });
    }

    /**
     * Handles the "complete_registration" model. registrationMethod is read from the key of the
     * same name when reached through trackEvent.
     */
    public void trackStandardCompleteRegistration(String registrationMethod, JsonObject params) {
        mHandler.post(()->{
            TKEventModel eventModel = eventModelMap.get("complete_registration");
            if (null == eventModel) {
                LogTool.e("ztk", "trackStandardCompleteRegistration failed, no complete_registration event recorder registred (Standard event can not be tracked automatically).");
                return;
            }

            for (TKEventRecorderModel recorderModel : eventModel.recorderGroup) {
                TKProvider provider = mProviderManager.getProvider(recorderModel.provider);
                if (null == provider) {
                    LogTool.e("ztk", "trackStandardCompleteRegistration failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                if (provider.trackStandardCompleteRegistration(recorderModel, registrationMethod, params)) {
                    LogTool.i("ztk", String.format("[%s]trackStandardCompleteRegistration with recorder model: %s registrationMethod: %s param: %s",
                            provider.getProviderName(), recorderModel, registrationMethod, params.toString()));

                    if (!TKManager.getInstance().isProduction()) {
                        TKDebugManager.getInstance()
                                .getEventLogRecorder()
                                .addEventLog(TKDebugEventLog.createStandardEventLog(provider.getProviderName(), recorderModel,
                                        "complete_registration",
                                        new JsonObjectBuilder().addKeyValue("registrationMethod", registrationMethod).build(),
                                        provider.getCommonParams(),
                                        params
                                ));
                    }

                } else {
                    LogTool.e("ztk", "trackStandardCompleteRegistration failed, provider " + recorderModel.provider + " not implemented this method.");
                }
            }
        });
    }

    /**
     * Resolves only one step. With aliases a→b and b→c, "a" resolves to "b". A null or empty alias
     * leaves the name as given.
     */
    private String getEvaluatedEventName(String eventName) {
        String aliasName = aliasNameMap.get(eventName);
        return (null == aliasName || aliasName.isEmpty()) ? eventName : aliasName;
    }

    /**
     * 校验是否是标准事件，如果是的话需要先特殊处理
     */
    private boolean checkAndTrackStandardEvent(String eventName, JsonObject params) {
        // Returns true only when a typed handler was queued. That handler posts its own task, so
        // the send happens later, in a separate task from the caller's.
        try {
            // Empty or null params mean no typed values can be read. The event then goes down the
            // generic path in trackEvent, even for a standard name.
            if (null == params || params.size() == 0) {
                LogTool.e("ztk", "Exception in checkAndTrackStandardEvent: params is empty.");
                return false;
            }

            if ("purchase".equals(eventName)) {
                // A missing key makes params.get return null, and the getAs call then throws. The
                // catch below turns that into false. Example: "purchase" with only
                // {"revenue":1.99} fails on "currency" and is then sent as a raw event through the
                // "purchase" model's recorders.
                trackStandardPurchase(params.get("revenue").getAsFloat(), params.get("currency").getAsString(), params);

                return true;

            } else if ("level_achieved".equals(eventName)) {
                trackStandardLevelAchieved(params.get("level").getAsInt(), params);

                return true;

            } else if ("ztk_ad_impression".equals(eventName)) {
                trackStandardAdImpression(params.get("adType").getAsString(), params);

                return true;

            } else if ("ztk_ad_click".equals(eventName)) {
                trackStandardAdClick(params.get("adType").getAsString(), params);

                return true;

            } else if ("tutorial_begin".equals(eventName)) {
                trackStandardTutorialBegin(params.get("contentId").getAsString(), params);

                return true;

            } else if ("tutorial_complete".equals(eventName)) {
                trackStandardTutorialComplete(params.get("contentId").getAsString(), params);

                return true;

            } else if ("unlock_achievement".equals(eventName)) {
                trackStandardUnlockAchievement(params.get("achievementId").getAsString(), params);

                return true;

            } else if ("complete_registration".equals(eventName)) {
                trackStandardCompleteRegistration(params.get("registrationMethod").getAsString(), params);

                return true;

            } else {
                return false;
            }
        } catch (Exception e) {
            // Any parse failure falls through to the false at the end, so trackEvent treats the
            // event as a non-standard one.
            LogTool.e("ztk", "Exception in checkAndTrackStandardEvent, " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * track custom(non-SDK) event
     * @param eventName event name
     * @param params event params
     */
    public void trackEvent(String eventName, JsonObject params) {
        // The alias is resolved before the standard check, so an alias can route a custom name to
        // a standard handler. Standard names themselves cannot be aliased away.
        mHandler.post(()->{
            try {
                String evaluatedEventName = getEvaluatedEventName(eventName);

                //校验是否是标准事件，如果是的话需要先特殊处理，因为参数比较定制化
                if (checkAndTrackStandardEvent(evaluatedEventName, params)) {
                    LogTool.i("ztk", "trackEvent handled event: " + eventName + " (evaluatedName: " + evaluatedEventName + ") by standard event handler");
                    return;
                }

                // An unregistered name is not dropped. Every provider whose isAutoRecord is true
                // receives it with a null recorder model, and other providers never see it.
                if (!eventModelMap.containsKey(evaluatedEventName)) {
                    LogTool.v("ztk", "trackEvent event: " + eventName + "(evaluated as: " + evaluatedEventName
                            + ") is not registered, we consider it as a automatically tracked event.");

                    for (TKProvider provider : mProviderManager.getRegisteredProviders()) {
                        //自动追踪的不用指定在特定的 eventModel 上
                        if (provider.isAutoRecord()) {
                            trackRawEvent(provider, evaluatedEventName, null, params);
                        }
                    }

                } else {
                    TKEventModel eventModel = eventModelMap.get(evaluatedEventName);
                    // Each recorder gets its own call. Per-provider failures are caught inside
                    // trackRawEvent, so later recorders still run.
                    for (TKEventRecorderModel recorderModel : eventModel.recorderGroup) {
                        TKProvider provider = mProviderManager.getProvider(recorderModel.provider);
                        if (null == provider) {
                            LogTool.e("ztk", "trackEvent, failed to get provider: " + recorderModel.provider);
                            // As in the standard handlers, only this recorder is skipped.
                            continue;
                        }

                        trackRawEvent(provider, evaluatedEventName, recorderModel, params);
                    }
                }
            } catch (Exception e) {
                LogTool.e("ztk",  "Exception when trackEvent: " + e.getLocalizedMessage());
            }

        });
    }

    /**
     * Skips alias resolution and the standard-event check. The given provider and recorder are
     * used as they are, on the dispatch thread.
     */
    public void trackEventByProvider(TKProvider provider, TKEventRecorderModel recorderModel, TKEvent event) {
        mHandler.post(()->{
            trackRawEvent(provider, recorderModel, event);
        });
    }

    /**
     * Must run on the dispatch thread. Every exception, including one thrown by a provider, is
     * caught and logged here so it does not end the calling task.
     */
    private void trackRawEvent(TKProvider provider, TKEventRecorderModel recorderModel, TKEvent event) {
        try {
            // The null check sits inside the try, so a null event here throws when its name is
            // read and is reported by the catch below.
            if (null == provider) {
                LogTool.e("ztk", "trackRawEvent, " + event.getName() + " failed, provider is null.");
                return;
            }

            // false is the provider's own choice to skip, so nothing is logged at info level and
            // no debug entry is made.
            boolean result = provider.trackEvent(recorderModel, event);
            if (!result) {
                LogTool.d("ztk", "trackRawEvent, failed, provider: " + provider.getProviderName() + " skipped this event.");
                return;
            }
            LogTool.i("ztk", String.format(Locale.ENGLISH, "[%s]trackRawEvent with recorder model: %s name: %s param: %s",
                    provider.getProviderName(), recorderModel, event.getName(), event.getParameters()));

            // Debug entries are made only for events a provider accepted, and only outside
            // production.
            if (!TKManager.getInstance().isProduction()) {
                TKDebugManager.getInstance()
                        .getEventLogRecorder()
                        .addEventLog(TKDebugEventLog.createEventLog(provider.getProviderName(), recorderModel, event.getName(), provider.getCommonParams(), event.getParameters()));
            }

        } catch (Exception e) {
            LogTool.e("ztk", "trackRawEvent failed with exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Wraps the name and params into a TKEvent. The recorder model may be null, as on the
     * auto-record path.
     */
    private void trackRawEvent(TKProvider provider, String eventName, TKEventRecorderModel recorderModel, JsonObject params) {
        trackRawEvent(provider, recorderModel, new TKEvent(eventName, params));
    }

    /**
     * 根据不同的消息内容记录SDK事件
     */
    void trackRawEventBySDKEventMessage(TKSDKEventMessage eventMessage) {
        // An SDK event may carry messages for only some platforms. A null one is logged and
        // skipped while the others still go out.
        if (null == eventMessage) {
            LogTool.e("ztk", "trackRawEventByUserActEventMessage, argument can not be null.");
            return;
        }

        // The message builds its own recorder model, and the provider is looked up from it. A null
        // provider is reported by trackRawEvent.
        TKEventRecorderModel recorderModel = eventMessage.createRecorderModel();
        TKProvider provider = mProviderManager.getProvider(recorderModel.provider);
        trackRawEvent(provider, eventMessage.getEventName(), recorderModel, eventMessage.getJsonArgs());
    }

    /**
     * 可配置一次性事件，相同的event-version如果已记录过，则跳过
     */
    public void trackSDKEvent(TKSDKEvent sdkEvent, boolean onlyOnce) {
        // The key joins name and version. Example: name "login" with version 2 gives "login@2", so
        // raising the version lets the event be sent once more.
        mHandler.post(()->{
            String uniKey = sdkEvent.name + '@' + sdkEvent.version;
            // The flag is read only when onlyOnce is true, but it is written in both cases. A
            // later onlyOnce call for the same key is then skipped.
            if (onlyOnce && eventOnlyOnceRecords.getBoolean(uniKey, false)) {
                LogTool.v("ztk", "trackUserActEvent: " + uniKey + " skipped. already recorded this event previously.");
                return;
            }

            // Inside the lambda, `this` is the dispatcher, so all three flag writers lock the same
            // object. commit writes to disk synchronously on the dispatch thread.
            synchronized (this) {
                SharedPreferences.Editor spEditor = eventOnlyOnceRecords.edit();
                if (null != spEditor) {
                    // The key is marked before any provider is called, so a send that fails is not
                    // retried by a later only-once call.
                    spEditor.putBoolean(uniKey, true);
                    spEditor.commit();
                }
            }

            // Platforms are sent in a fixed order: facebook, adjust, firebase, in_house. Each
            // message goes to the provider named by its own recorder model.
            trackRawEventBySDKEventMessage(sdkEvent.facebook);
            trackRawEventBySDKEventMessage(sdkEvent.adjust);
            trackRawEventBySDKEventMessage(sdkEvent.firebase);
            trackRawEventBySDKEventMessage(sdkEvent.in_house);
        });
    }

    /**
     * The flag key is the raw event name, not the alias and not "name@version". It shares the
     * preference file with trackSDKEvent keys.
     */
    public void trackOnlyOnceEvent(String eventName, JsonObject params) {
        mHandler.post(()->{
            //skip if record existed
            if (eventOnlyOnceRecords.getBoolean(eventName, false)) {
                LogTool.v("ztk", "trackOnlyOnceEvent: " + eventName + " skip, already recorded this event previously.");
                return;
            }

            // Marked before tracking. trackEvent posts yet another task, so the actual send runs
            // after this one ends.
            synchronized (this) {
                SharedPreferences.Editor spEditor = eventOnlyOnceRecords.edit();
                if (null != spEditor) {
                    spEditor.putBoolean(eventName, true);
                    spEditor.commit();
                }
            }

            trackEvent(eventName, params);
        });
    }

    /**
     * A read-only snapshot of every stored flag, taken on the caller's thread. Per the
     * SharedPreferences contract, the returned map must not be modified.
     */
    public Map<String, ?> getOnlyOnceRecords() {
        return eventOnlyOnceRecords.getAll();
    }

    /**
     * The contains check runs on the caller's thread. The removal is posted, so it runs after
     * tasks already queued.
     */
    public void clearOnlyOnceRecordForKey(String eventName) {
        if (!eventOnlyOnceRecords.contains(eventName)) {
            return;
        }

        mHandler.post(()->{
            synchronized (this) {
                SharedPreferences.Editor spEditor = eventOnlyOnceRecords.edit();
                if (null != spEditor) {
                    // After removal, the next only-once call with this key is sent again and
                    // writes the flag back.
                    spEditor.remove(eventName);
                    spEditor.commit();
                    LogTool.d("ztk", "clear only once event record for key: " + eventName);
                }
            }
        });
    }
}
