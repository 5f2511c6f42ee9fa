/*
 * Holds the SDK's process-wide state and is the single entry point apps call. `init` records the
 * environment flags, loads consent and the manifest channel, and starts the config manager. It
 * then instantiates every discovered module reflectively and calls each registered module's
 * application hook in sorted order. It finally queues the completion callback on the `sdkWorker`
 * thread. `initOnMainActivityCreated` depends on `init` having run and polls until it has. Most
 * consent, dialog and review calls are posted to the same worker handler, so they run in order and
 * off the calling thread.
 */
package com.velsavan.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings

import com.google.android.play.core.review.ReviewManagerFactory
import com.velsavan.core.config.ServerInfo
import com.velsavan.core.message.SdkChannelUpdatedEvent
import com.velsavan.core.modules.SDKModule
import com.velsavan.core.modules.SDKModuleManager
import com.velsavan.core.rate.ReviewCallback
import com.velsavan.core.storage.SharedPreferencesProvider
import com.velsavan.core.ui.ZenHTMLActivity
import com.velsavan.core.util.CoreSetting
import com.velsavan.core.util.DeviceTool

import java.lang.reflect.InvocationTargetException
import java.util.TimeZone
import java.util.concurrent.Executors

import org.greenrobot.eventbus.EventBus

object ZenApp {

    /**
     * Set to true before modules are initialized; later `init` calls return early and ignore all
     * their arguments, including the listener, which is then never called.
     */
    private var isInited = false
    var application: Application? = null
        private set
    var isProduction = true
        private set
    var isCN = false
        private set
    val userConsent = ZenUserConsent()

    fun promptUserConsent(activity: Activity?) {
        promptUserConsent(activity, null)
    }

    interface SDKInitListener {
        fun onComplete(modules: List<SDKModule>)
    }

    /**
     * Null or empty values are stored without posting an event; only a non-empty channel posts
     * `SdkChannelUpdatedEvent`, which is what makes `field!!` below non-null.
     */
    var channel: String? = null
        set(value) {
            field = value
            if (!value.isNullOrEmpty()) {
                EventBus.getDefault().post(SdkChannelUpdatedEvent(field!!))
            }
        }

    /**
     * The lazy value is computed once, from the flags at first access. If it is read before
     * `init`, it keeps the defaults (production true, CN false) for the rest of the process.
     */
    val serverInfo: ServerInfo by lazy {
        ServerInfo.getServerInfo(isProduction, isCN)
    }

    val configManager: ZenConfigManager

    var preferencesProvider: SharedPreferencesProvider  = SharedPreferencesProvider()

    /**
     * Passes the current `application`, which is still null before `init`.
     */
    fun getPreferences(name: String): SharedPreferences {
        return preferencesProvider.getPreferences(name, application)
    }

    /**
     * 初始化ZenAD Android SDK, 可以多次调用, 仅第一次会生效
     * !!!请在Application创建时调用!!!, Activity里得不到正常的回调
     * @param app 引用的Application对象, 不能传null, 否则会闪退
     * @param production 是否是生产环境, 测试环境值为false
     * @param isTerrorityCN 是否为中国大陆地区
     * @param skipConfigLoading 测试使用, 是否跳过配置加载
     * @param listener 初始化完成的回调监听
     */
    fun init(app: Application, production: Boolean, isTerrorityCN: Boolean, skipConfigLoading: Boolean, listener: SDKInitListener): ZenApp {
        if (isInited) {
            LogTool.i("ZEN:", "ZenApp already initialized with app: $app, production:${production}, isCN: ${isTerrorityCN}, skipConfigLoading: ${skipConfigLoading}.")
            return this
        }

        isProduction = production
        application = app
        // Assigned ahead of the module work below, so a call made from a module's init hook
        // already sees the SDK as initialized.
        isInited = true
        isCN = isTerrorityCN

        coreSetting = CoreSetting(app)
        userConsent.initUserConsent(app, production)

        //get channel
        val channelName = DeviceTool.getManifestMetaDataString(app, "com.zenad.channel")
        // The channel is only overwritten when the manifest meta-data exists, so a value set
        // earlier through the property survives otherwise.
        if (channelName != null) {
            channel = channelName
        }

        // The config manager is started before any module is created or initialized.
        configManager.init(skipConfigLoading)

        // Each discovered class only has its `getInstance` invoked here. Registration order is
        // then resolved by `getSortedRegisteredModules` on the next step.
        moduleManager.findAllExistingModules().map {
            workWithModule(it)
        }

        val sortedModules = moduleManager.getSortedRegisteredModules()
        sortedModules.map {
            it.initOnApplicationCreated(app)
        }

        // Posted to the worker looper, so the listener runs on the `sdkWorker` thread and never
        // before this `init` call has returned.
        sDKHandler.post {
            listener.onComplete(sortedModules)
            LogTool.i(TAG, "ZenApp send init complete callback with ${sortedModules.size} modules.")
        }

        LogTool.i("ZEN:","ZenApp initialized... isProduction: $production")
        return this
    }

    /**
     * 初始化ZenAD Android SDK, 可以多次调用, 仅第一次会生效
     * !!!请在Application创建时调用!!!, Activity里得不到正常的回调
     * @param app 引用的Application对象, 不能传null, 否则会闪退
     * @param production 是否是生产环境, 测试环境值为false
     * @param isTerrorityCN 是否为中国大陆地区
     */
    fun init(app: Application, production: Boolean, isTerrorityCN: Boolean, listener: SDKInitListener): ZenApp {
        return init(app, production, isTerrorityCN, false, listener)
    }

    /**
     * 初始化ZenAD Android SDK, 可以多次调用, 仅第一次会生效
     * !!!请在Application创建时调用!!!, Activity里得不到正常的回调
     * @param app 引用的Application对象, 不能传null, 否则会闪退
     * @param production 是否是生产环境, 测试环境值为false
     */
    fun init(app: Application, production: Boolean, listener: SDKInitListener): ZenApp {
        return init(app, production, false, false, listener)
    }

    private const val TORTANIX_THREAD_POOL_COUNT = 5
    /**
     * A shared scheduled pool capped at five threads, separate from the single-threaded
     * `sDKHandler` queue.
     */
    val executorService = Executors.newScheduledThreadPool(TORTANIX_THREAD_POOL_COUNT)
    var coreSetting: CoreSetting? = null
        private set

    /**
     * `application!!` throws before `init`; the catch turns that into null, and the lazy delegate
     * then keeps returning null for the process lifetime.
     */
    val packageInfo :PackageInfo? by lazy {
        try {
            application!!.packageManager.getPackageInfo(application!!.packageName, 0)
        }
        catch (e :Exception) {
            null
        }

    }

    @JvmStatic
    val sdkVersion: String
        get() = "5.11.14"

    private const val TAG = "zencore"

    /**
     * Read once without locking for the fast path, then re-checked inside `synchronized` so that
     * concurrent callers run the module hooks only once.
     */
    private var hasInitOnActivityCreated = false

    fun initOnMainActivityCreated(activity: Activity) {
        if (!isInited) {
            LogTool.d(TAG, "initOnMainActivityCreated $activity too early, wait a moment for ZenApp get initialized")
            // Before `init`, the call reschedules itself on the main looper every 500 ms until the
            // SDK is initialized. The activity reference is held for that whole time.
            Handler(Looper.getMainLooper()).postDelayed({
                activity.runOnUiThread {
                    initOnMainActivityCreated(activity)
                }
            }, 500)

            return
        }
        if (hasInitOnActivityCreated) {
            LogTool.d(TAG, "initOnMainActivityCreated, skip because it has already been called.")
            return
        }
        synchronized(this) {
           if(!hasInitOnActivityCreated) {
               moduleManager.getSortedRegisteredModules().map {
                   it.initOnActivityCreated(activity)
               }
               hasInitOnActivityCreated = true
               LogTool.d(TAG, "initOnMainActivityCreated, init all modules onMainActivity created $activity")
           }
        }
    }

    /**
     * `invoke(null)` calls `getInstance` without a receiver, so it must be a public static method.
     * Reflection failures are printed and skipped, so one bad class does not stop `init`.
     */
    private fun workWithModule(classInfo: Class<out SDKModule>): ZenApp {
        try {
            val getInstance = classInfo.getMethod("getInstance")
            getInstance.invoke(null)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }

        return this
    }

    val moduleManager = SDKModuleManager()

    fun getSDKModule(moduleType: SDKModule.ModuleType): SDKModule? {
         return moduleManager.getSDKModule(moduleType)
    }

    val sdkWorker = HandlerThread("sdkWorker")

    val sDKHandler :Handler

    fun getSDKLooper(): Looper = sdkWorker.looper

    /**
     * Object initializers run in declaration order, so `sdkWorker` is created before this block
     * starts it. `configManager` receives a handler on the already-running looper.
     */
    init {
        sdkWorker.start()
        sDKHandler = Handler(sdkWorker.looper)
        configManager =  ZenConfigManager(sDKHandler)
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun isHTMLDialogShownInOnlyOnceMode(activity: Activity?, url: String?): Boolean {
        return ZenHTMLActivity.isHTMLDialogShownInOnlyOnceMode(activity, url)
    }

    /**
     * The boolean `true` tells `ZenHTMLActivity` that the string is a file name;
     * `showHTMLDialogWithUrl` passes `false` with a URL instead.
     */
    fun showHTMLDialog(activity: Activity?, fileName: String?, listener: ZenHTMLListener?) {
        sDKHandler.post {
            ZenHTMLActivity.showHTMLDialog(activity, true, fileName, listener)
        }
    }

    fun showHTMLDialogWithUrl(activity: Activity?, url: String?, listener: ZenHTMLListener?) {
        sDKHandler.post {
            ZenHTMLActivity.showHTMLDialog(activity, false, url, listener)
        }
    }

    fun setGotUserConsentWithUrl(consentedUrl: String?) {
        sDKHandler.post {
            userConsent.setGotUserConsentWithUrl(consentedUrl)
        }
    }

    fun showPrivacyPolicy(activity: Activity?) {
        sDKHandler.post {
            userConsent.showPrivacyPolicy(activity)
        }
    }

    /**
     * Both checks run on the worker thread when the task is dequeued. A null activity or an
     * uninitialized SDK reports `false` to the listener instead of showing anything.
     */
    fun promptUserConsent(activity: Activity?, listener: ZenUserConsentListener? = null) {
        sDKHandler.post {
            if (activity == null) {
                LogTool.e("ZEN:", "promptUserConsent failed, invalid activity.")
                listener?.onUserConsentPromptedResult(false)
                return@post
            }

            if (!isInited) {
                LogTool.e("ZEN:", "promptUserConsent failed, ZenApp not init yet.")
                listener?.onUserConsentPromptedResult(false)
                return@post
            }

            userConsent.promptUserConsent(activity, listener)
        }
    }

    fun checkUserInChinaMainland(activity: Activity?, listener: ZenAppSecurityListener?) {
        // The time zone is checked first. Otherwise the country code is compared to "CN" ignoring
        // case. With a null activity, `let` yields null, and the nullable `equals` returns false,
        // so the result is `false`.
        val tzSetInChina = HashSet(mutableListOf("Asia/Chongqing", "Asia/Chungking", "Asia/Harbin", "Asia/Kashgar", "Asia/Shanghai", "Asia/Urumqi", "CTT", "PRC"))
        sDKHandler.post {
            //先检查时区
            if (tzSetInChina.contains(TimeZone.getDefault().id)) {
                listener?.onCheckInChinaMainland(true)
                return@post
            }

            //再检查手机的国家码
            if (activity?.let { DeviceTool.getCountryCode(it) }.equals("CN", true)) {
                listener?.onCheckInChinaMainland(true)
                return@post
            }

            listener?.onCheckInChinaMainland(false)
        }
    }

    fun onNewIntent(activity: Activity?, intent: Intent?) {
        // This uses the registered module list without sorting, unlike the sorted order used
        // during init. Modules take a non-null activity and intent, so a null one reaches none.
        if (activity == null || intent == null) return
        moduleManager.getRegisteredModules().map {
            it.onNewIntent(activity, intent)
        }
    }

    /**
     * Forwarded to every registered module in unsorted order; `data` may be null and is passed
     * through as is.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        moduleManager.getRegisteredModules().map {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The callback fires exactly once on every path: a null activity, a failed review-info
     * request, or the end of the launched flow, whether it succeeded or not.
     */
    fun requestReview(activity: Activity?, callback: ReviewCallback?) {
        sDKHandler.post {
            if (activity == null) {
                LogTool.e("ZEN:", "requestReview failed, activity must be valid.")
                callback?.onComplete()
                return@post
            }
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    LogTool.d("ZEN:", "requestReview, get reviewInfo succeed:" + reviewInfo.describeContents())
                    val flow = manager.launchReviewFlow(activity, reviewInfo)
                    flow.addOnCompleteListener { flowTask ->
                        LogTool.d("ZEN:", "requestReview, review operation finished, isSuccess:" + flowTask.isSuccessful)
                        callback?.onComplete()
                    }
                } else {
                    LogTool.d("ZEN:", "requestReview, get reviewInfo failed with error:" + task.exception)
                    callback?.onComplete()
                }
            }
        }
    }

    /**
     * The intent is built and started on the activity's UI thread. Any failure, such as no app
     * handling the intent, is printed and swallowed.
     */
    fun sendMail(activity: Activity, address: String, subject :String, body: String?) {
        activity.runOnUiThread {
            try {
                // API 28 and above read `longVersionCode`, older releases the deprecated int. When
                // `packageInfo` is null, the subject shows "null", e.g. "Help(Android null)".
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo?.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo?.versionCode
                }

                // For example, subject "Feedback" with version code 42 becomes "Feedback(Android
                // 42)".
                val formatSubject = "${subject}(Android ${versionCode})"
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:")  // 只邮件应用
                    putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
                    putExtra(Intent.EXTRA_SUBJECT, formatSubject)
                    putExtra(Intent.EXTRA_TEXT, body)
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun getAppVersion(): String? {
        // Returns null whenever `packageInfo` could not be loaded, including when it was first
        // read before `init`.
        return packageInfo?.versionName
    }
}
