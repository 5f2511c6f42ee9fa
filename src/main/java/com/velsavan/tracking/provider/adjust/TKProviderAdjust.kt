/*
 * Connects the Adjust SDK to the tracking framework's provider contract. initWithModel checks the
 * provider model, starts Adjust in production or sandbox mode, starts polling for the Adjust id
 * and subscribes this instance to EventBus. Deeplinks take two routes: links returned by Adjust
 * are posted as sticky AdjustDeepLinkResponseEvent for the dispatcher set through
 * setTkAdjustListener, and launch or new-intent URLs that contain the configured scheme are passed
 * to Adjust.appWillOpenUrl. Track calls become AdjustEvent objects keyed by the recorder model's
 * eventToken, and "_revenue_paid" events use the ad revenue API. Every track path except that ad
 * revenue one returns false and sends nothing when the recorder model is null.
 */
package com.velsavan.tracking.provider.adjust

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.google.gson.JsonObject
import com.velsavan.core.LogTool
import com.velsavan.core.ZenApp
import com.velsavan.core.ui.ZenCommonListActivity
import com.velsavan.core.ui.listview.ButtonItem
import com.velsavan.core.ui.listview.ListItem
import com.velsavan.tracking.manager.TKInternalManager
import com.velsavan.tracking.manager.TKManager
import com.velsavan.tracking.manager.TKRuntimeProperties
import com.velsavan.tracking.message.ActivityCreatedMessage
import com.velsavan.tracking.model.bo.TKProvider
import com.velsavan.tracking.model.po.TKEvent
import com.velsavan.tracking.model.po.TKEventRecorderModel
import com.velsavan.tracking.model.po.TKProviderModel
import com.velsavan.tracking.provider.adjust.deeplink.AdjustDeepLinkResponseEvent
import com.velsavan.tracking.provider.adjust.deeplink.AdjustDeeplinkDispatcher
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TKProviderAdjust : TKProvider() {

    companion object {

        private const val TAG = "ztk"
        /**
         * Lives in the companion object, so every provider instance shares one dispatcher.
         */
        private var dispatcher: AdjustDeeplinkDispatcher? = null

        /**
         * Only the first call takes effect, even when that call passes null. Later calls are
         * logged and ignored, so the dispatcher's listener can never be replaced.
         */
        @JvmStatic
        fun setTkAdjustListener(tkAdjustListener: TKAdjustListener?) {
            if (dispatcher == null) {
                dispatcher = AdjustDeeplinkDispatcher(tkAdjustListener)
                if (!EventBus.getDefault().isRegistered(dispatcher)) {
                    EventBus.getDefault().register(dispatcher)
                }
            } else
                LogTool.e(TAG, "setTkAdjustListener can only be set once.")
        }
    }

    /**
     * Returns false without calling super when the provider is not "adjust" or appToken is null or
     * empty, so an invalid model never starts the SDK.
     */
    override fun initWithModel(context: Context, model: TKProviderModel): Boolean {
        if (model.provider != "adjust") {
            LogTool.e(TAG, "TKProviderAdjust initWithModel failed, invalid provider model type")
            return false
        }

        // run is inline, so the return inside its block leaves initWithModel itself.
        model.appToken.run {
            if (this.isNullOrEmpty()) {
                LogTool.e(TAG, "ZENTKProviderAdjust init:withModel: config error, no appToken for provider adjust.")
                return false
            }
        }

        // isAutoRecord only produces a warning, and initialisation continues.
        if (model.isAutoRecord) {
            LogTool.w(
                TAG,
                "TKProviderAdjust initWithModel config issue. provider adjust does not support isAutoRecord. Check your tracking_config.json"
            )
        }
        super.initWithModel(context, model)

        // The SDK environment follows TKManager, so a non-production build reports to the sandbox
        // environment.
        val environment = if (TKManager.getInstance().isProduction()) AdjustConfig.ENVIRONMENT_PRODUCTION else AdjustConfig.ENVIRONMENT_SANDBOX
        val config = AdjustConfig(context, model.appToken, environment)
        // Adjust calls this when it has a deeplink. A null uri is sent on as an empty string, so
        // the event is still posted and tracked with an empty "deeplink".
        config.setOnDeeplinkResponseListener { uri ->
            LogTool.d(TAG, "Adjust : launchReceivedDeeplink : $uri")
            var url = ""
            if (uri != null) {
                url = uri.toString()
            }
            // postSticky keeps the latest response, so a subscriber that registers later with a
            // sticky subscription still receives it.
            EventBus.getDefault().postSticky(
                AdjustDeepLinkResponseEvent(
                    url
                )
            )
            val params = JsonObject()
            params.addProperty("deeplink", url)
            TKInternalManager.trackSDKEventWithSdkHttp(TKEvent("adjust_deeplink_resp", params))
            // The deeplink is dispatched through EventBus instead of being opened by the SDK
            false
        }

        // The deeplink listener has to be on config before this call, because onCreate starts the
        // SDK with that config.
        Adjust.onCreate(config)
        // When ZenApp.application is null, the safe call skips registering the lifecycle callbacks
        // without any error.
        ZenApp.application?.registerActivityLifecycleCallbacks(AdjustActivityLifecycleCallbacks())
        LogTool.d(TAG, "registered AdjustActivityLifecycleCallbacks@onApplicationCreated:${ZenApp.application}")

        updateAdjustId()
        // EventBus throws if the same subscriber is registered twice, so a repeated initWithModel
        // relies on this guard.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
            LogTool.d(TAG, "TKProviderAdjust register on eventbus as a subscriber.")
        }
        LogTool.i(TAG, "TKProviderAdjust initWithModel with adjust in environment: %s with apptoken: %s", environment, model.appToken)

        return true
    }

    /**
     * Because the subscription is sticky, this also receives an ActivityCreatedMessage posted
     * before registration. It runs on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMainActivityCreated(activityCreatedMessage: ActivityCreatedMessage?) {
        try {
            // A null message makes !! throw. The catch below logs that exception and any other
            // one, so nothing leaves this method.
            val activity = activityCreatedMessage!!.activity.get()
            if (activity == null) {
                LogTool.e(TAG, "onMainActivityCreated, activity is no longer exist, skip.")
                return
            }
            val data = activityCreatedMessage.intentData
            val url = data?.toString() ?: ""
            LogTool.d(TAG, "AdjustProvider onActivityCreated: $activity with data: $data url: $url")
            if (url.isEmpty()) {
                LogTool.d(TAG, "onActivityCreated without url.")
                return
            }
            val scheme = model?.deeplinkScheme
            if (scheme.isNullOrEmpty() || !url.contains(scheme)) {
                LogTool.d(TAG, "onActivityCreated without scheme or scheme does not match.")
                return
            }
            LogTool.d(TAG, "Adjust.appWillOpenUrl onActivityCreated: $activity with url: $url")

            // Adjust gets the URL first, and the framework's own "adjust_deeplink_launch" event
            // follows, tagged with the entry point.
            Adjust.appWillOpenUrl(data, activity.applicationContext)
            val params = JsonObject()
            params.addProperty("deeplink", url)
            params.addProperty("type", "onActivityCreate")
            TKInternalManager.trackSDKEventWithSdkHttp(TKEvent("adjust_deeplink_launch", params))
        } catch (e: Exception) {
            LogTool.e(TAG, e.message)
        }
    }

    /**
     * Handles URLs delivered to an activity that is already running, using the same filter as
     * onMainActivityCreated. The only difference is the "onNewIntent" type tag.
     */
    override fun onNewIntent(activity: Activity?, intent: Intent?) {
        super.onNewIntent(activity, intent)
        if (activity == null || intent == null) {
            LogTool.e(TAG, "onNewIntent, invalid parameter activity or intent")
            return
        }

        val data = intent.data
        val url = data?.toString() ?: ""
        LogTool.d(TAG, "AdjustProvider onNewIntent: $activity with url: $url")
        if (url.isEmpty()) {
            LogTool.d(TAG, "onNewIntent without url.")
            return
        }
        val scheme = model?.deeplinkScheme
        if (scheme.isNullOrEmpty() || !url.contains(scheme)) {
            LogTool.d(TAG, "onNewIntent without scheme or scheme does not match.")
            return
        }
        LogTool.d(TAG, "Adjust.appWillOpenUrl onNewIntent: $activity with url: $url")

        Adjust.appWillOpenUrl(data, activity.applicationContext)
        val params = JsonObject()
        params.addProperty("deeplink", url)
        params.addProperty("type", "onNewIntent")
        TKInternalManager.trackSDKEventWithSdkHttp(TKEvent("adjust_deeplink_launch", params))
    }

    /**
     * Handler() posts to the looper of the calling thread. The method calls itself every 1000 ms
     * with no limit until Adjust reports a non-empty adid.
     */
    private fun updateAdjustId() {
        // The adid may not be available yet; retry every second until it is
        if (Adjust.getAdid().isNullOrEmpty()) {
            Handler().postDelayed({
                updateAdjustId()
            }, 1000)
            return
        }
        // Once the adid exists it is stored in TKRuntimeProperties, and the retry loop ends.
        TKRuntimeProperties.setAdjustId(Adjust.getAdid())
        LogTool.i(TAG, "TKProviderAdjust updateAdjust: ${Adjust.getAdid()}")
    }

    override fun getProviderName(): String {
        return "adjust"
    }

    override fun hasDebugView(): Boolean {
        return true
    }

    override fun getSDKVersion(): String {
        return Adjust.getSdkVersion()
    }

    /**
     * Shows one button. The button builds the forget-device URL from the model's appToken and the
     * current adid and opens it with ACTION_VIEW.
     */
    override fun showDebugView(context: Context) {
        super.showDebugView(context)
        val items = ArrayList<ListItem>()
        items.add(ButtonItem("Forget this device") {
            val url = String.format("http://app.adjust.com/forget_device?app_token=%s&adid=%s", model?.appToken, Adjust.getAdid())
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        })
        ZenCommonListActivity.startCommonListActivity(items, "Debugger for $providerName", context)
    }

    /**
     * The revenue float is widened to double. orderId is set only when the key exists and its
     * string is non-empty. No other params reach Adjust.
     */
    override fun trackStandardPurchase(recorderModel: TKEventRecorderModel?, revenue: Float, currency: String, params: JsonObject): Boolean {
        if (recorderModel == null) {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackStandardPurchase: failed for no valid model")
            return false
        }
        val event = AdjustEvent(recorderModel.eventToken)
        event.setRevenue(revenue.toDouble(), currency)
        if (params.has("orderId")) {
            val orderId = params.get("orderId").asString
            if (orderId.isNotEmpty()) {
                event.setOrderId(orderId)
            }
        }
        Adjust.trackEvent(event)
        return true
    }

    /**
     * The event is sent only when the achieved level equals the level configured on the model. For
     * example, model.level 10 with level 9 returns false and sends nothing. No params are
     * attached.
     */
    override fun trackStandardLevelAchieved(recorderModel: TKEventRecorderModel?, level: Int, params: JsonObject): Boolean {
        if (recorderModel == null) {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackStandardLevelAchieved: failed for no valid model")
            return false
        }
        if (recorderModel.level != level) {
            LogTool.d(TAG, "ZENTKProviderAdjust.trackStandardLevelAchieved: skip level: %d , for model.level(%d) not match", level, recorderModel.level)
            return false
        }
        val event = AdjustEvent(recorderModel.eventToken)
        Adjust.trackEvent(event)
        return true
    }

    /**
     * tutorialName and params do not change what is sent. The call goes to trackEvent, which uses
     * only the model's eventToken.
     */
    override fun trackStandardTutorialComplete(recorderModel: TKEventRecorderModel?, tutorialName: String?, params: JsonObject?): Boolean {
        return trackEvent(recorderModel, "tutorial_complete", params)
    }

    /**
     * achievementId is ignored for the same reason. Only the recorder model's eventToken decides
     * the event.
     */
    override fun trackStandardUnlockAchievement(recorderModel: TKEventRecorderModel?, achievementId: String?, params: JsonObject?): Boolean {
        return trackEvent(recorderModel, "unlock_achievement", params)
    }

    /**
     * ecpm is revenue per thousand impressions, so it is divided by 1000. For example, ecpm 2.5
     * gives 0.0025 USD for this impression. Without ecpm, the method logs and returns false.
     */
    override fun trackStandardAdImpression(recorderModel: TKEventRecorderModel?, adType: String, param: JsonObject): Boolean {
        if (recorderModel == null) {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackStandardAdImpression: failed for no valid model")
            return false
        }
        val event = AdjustEvent(recorderModel.eventToken)
        if (param.has("ecpm")) {
            event.setRevenue(param.get("ecpm").asFloat.div(1000).toDouble(), "USD")
            Adjust.trackEvent(event)
            return true
        } else {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackStandardAdImpression param does not contain ecpm.")
        }
        return false
    }

    /**
     * Returns null when the TKEvent has no source. This lets trackEvent fall back to a plain token
     * event. Revenue is always labelled USD.
     */
    fun makeAdjustAdRevenueEvent(event: TKEvent): AdjustAdRevenue? {
        val source = event.getSource()
        if (source.isNullOrEmpty())
            return null
        val adjustEvent = AdjustAdRevenue(source)
        adjustEvent.setRevenue(event.getRevenue(), "USD")
        adjustEvent.setAdRevenueNetwork(event.getAdNetwork())
        adjustEvent.setAdRevenueUnit(event.getUnit())
        adjustEvent.setAdRevenuePlacement(event.getPlacement())
        return adjustEvent
    }

    override fun trackEvent(recorderModel: TKEventRecorderModel?, event: TKEvent): Boolean {
        // A name such as "ad_revenue_paid" goes to trackAdRevenue, which needs no recorder model.
        // When the source is missing it falls through to the name-based path.
        if (event.name.endsWith("_revenue_paid")) {
            val adjustEvent = makeAdjustAdRevenueEvent(event)
            if (adjustEvent != null) {
                Adjust.trackAdRevenue(adjustEvent)
                LogTool.d(TAG, "Adjust.trackAdRevenue for revenue_paid event: $adjustEvent")
                return true
            }
        }
        return trackEvent(recorderModel, event.name, event.parameters)
    }

    /**
     * name and param are only in the signature. The Adjust event is identified by eventToken alone
     * and carries no parameters.
     */
    override fun trackEvent(recorderModel: TKEventRecorderModel?, name: String, param: JsonObject?): Boolean {
        if (recorderModel == null) {
            LogTool.v(TAG, "ZENTKProviderAdjust.trackEvent, skip, do not record without a model")
            return false
        }
        val event = AdjustEvent(recorderModel.eventToken)
        Adjust.trackEvent(event)
        LogTool.d(TAG, "Adjust.trackEvent $event")
        return true
    }
}
