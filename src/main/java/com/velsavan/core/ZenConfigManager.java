/*
 * Keeps each SDK module's JSON config in memory and requests a fresh copy from the server at most
 * once per launch. Startup work and the request are posted to mHandler, so they run one after
 * another on its thread. init fills the map from the config a previous request stored in
 * preferences, or else from the bundled sdk_config.json, and decrypts either one when it carries
 * content, key and crc. It then requests at once or, with delayChannel, waits for an
 * SdkChannelUpdatedEvent. A finished request writes preferences and posts a sticky
 * SdkConfigLoadedEvent, and the rest builds debug-panel list items from the map.
 */
package com.velsavan.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.config.loader.SdkConfigLoader;
import com.velsavan.core.message.SdkChannelUpdatedEvent;
import com.velsavan.core.message.SdkConfigLoadedEvent;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.security.EncryptManager;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.CheckBoxItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.util.DeviceTool;
import com.velsavan.core.util.FileUtil;
import com.velsavan.core.util.adid.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZenConfigManager {
    @SuppressWarnings("SpellCheckingInspection")
    public static final String K_CONFIG_BASE_PATH = "com.velsavan.config.base.path";

    public static final String AD_CHANNEL_KEY = "com.zenad.channel";

    @SuppressWarnings("SpellCheckingInspection")
    private static final String KEY_DISABLE_LOAD_AD_CONFIG = "com.zenad.get.adconfig.disabled";

    private static final String KEY_DISABLE_LOAD_SDK_CONFIG = "com.velsavan.get.config.disabled";

    public static final String K_LOCAL_STORED_APP_VERSION = "com.velsavan.store.appversion";
    public static final String K_LOCAL_STORED_SDK_VERSION = "com.velsavan.store.sdkversion";
    public static final String K_LOCAL_STORED_CONFIG = "com.velsavan.store.config";

    /**
     * Maps a module key to that module's config object. It is filled by loadSdkConfig and only
     * read afterwards: getConfig hands out copies, while createSDKConfigItems reads it directly.
     */
    private ConcurrentMap<String, JsonObject> sdkConfig = new ConcurrentHashMap<>();

    /**
     * Set before the request is sent, not when it succeeds, so a failed request is not retried
     * during the same launch.
     */
    private boolean hasAlreadyGotConfigFromServer = false;
    /**
     * Set in init from isDisableLoadConfig, changed later by setDisableLoadConfigFromServer, and
     * read by checkAndGetConfigFromServer.
     */
    private boolean disableLoadConfigFromServer = false;
    private Handler mHandler;

    public ZenConfigManager(Handler handler) {
        mHandler = handler;
    }

    /**
     * Must run before getConfig returns anything, because sdkConfig is filled inside the posted
     * task. With delayChannel, the server request waits until onSdkChannelUpdated sees a channel;
     * otherwise it is queued right after loading.
     */
    public void init(final boolean delayChannel) {
        mHandler.post(() -> {
            disableLoadConfigFromServer = isDisableLoadConfig();

            loadSdkConfig();

            if (sdkConfig != null && sdkConfig.size() == 0) {
                LogTool.e("zencore", "Fatal error! failed to load sdk config from local storage and bundle. check the build!");
            } else {
                LogTool.e("zencore", "ZenConfigManager init successfully");
            }

            if (delayChannel) {
                LogTool.i("zencore", "ZenConfigManager, skip config loading.");
                // Registration happens only on this path, and onSdkChannelUpdated unregisters
                // after its first event.
                EventBus.getDefault().register(ZenConfigManager.this);
                return;
            }

            checkAndGetConfigFromServer();
        });
    }

    /**
     * Runs off the main thread (ThreadMode.BACKGROUND), while the fetch itself is still posted to
     * mHandler. After unregistering on the first event, later channel updates trigger no further
     * fetch, and hasAlreadyGotConfigFromServer would stop them anyway.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSdkChannelUpdated(SdkChannelUpdatedEvent event) {
        LogTool.i("zencore", "ZenConfigManager, got updated channel value: %s, update config from server", event.getChannel());
        checkAndGetConfigFromServer();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Precedence is a stored preference value, then the manifest flag under
     * KEY_DISABLE_LOAD_SDK_CONFIG, then the one under KEY_DISABLE_LOAD_AD_CONFIG. If none exists,
     * or reading throws, the result is false and the fetch is allowed.
     */
    private boolean isDisableLoadConfig() {
        try {
            SharedPreferences prefs = getPreferences();
            if (prefs.contains(KEY_DISABLE_LOAD_SDK_CONFIG)) {
                return prefs.getBoolean(KEY_DISABLE_LOAD_SDK_CONFIG, false);
            }

            // not stored in preferences, fall back to manifest meta-data.
            if (DeviceTool.hasManifestMetaDataObject(KEY_DISABLE_LOAD_SDK_CONFIG)) {
                return DeviceTool.getManifestMetaDataBool(KEY_DISABLE_LOAD_SDK_CONFIG, false);
            }

            if (DeviceTool.hasManifestMetaDataObject(KEY_DISABLE_LOAD_AD_CONFIG)) {
                return DeviceTool.getManifestMetaDataBool(KEY_DISABLE_LOAD_AD_CONFIG, false);
            }
        } catch (Exception e) {
            LogTool.e("zencore", "Failed to read disableLoadConfigFromServer. " + e.getLocalizedMessage());
        }

        LogTool.e("zencore", "Failed to read disableLoadConfigFromServer. set to false. (should be able by default.)");

        return false;
    }

    public static ZenConfigManager getInstance() {
        return ZenApp.INSTANCE.getConfigManager();
    }

    private SharedPreferences getPreferences() {
        return ZenApp.INSTANCE.getApplication().getSharedPreferences("zencore_pref", Context.MODE_PRIVATE);
    }

    public String getConfigApiUrl() {
        return ZenApp.INSTANCE.getServerInfo().getSdkAgentServerUrl() + "/api3/sdk_config";
    }

    public boolean getDisableLoadConfigFromServer() {
        return disableLoadConfigFromServer;
    }

    /**
     * The field changes only when the posted task runs, so getDisableLoadConfigFromServer may
     * still return the old value just after this call. A request already sent is not affected.
     */
    public void setDisableLoadConfigFromServer(boolean disableLoadConfigFromServer) {
        mHandler.post(() -> {
            this.disableLoadConfigFromServer = disableLoadConfigFromServer;
            try {
                // always write into pref, to treat pref store config as 1st choice.
                SharedPreferences.Editor editor = getPreferences().edit();
                editor.putBoolean(KEY_DISABLE_LOAD_SDK_CONFIG, disableLoadConfigFromServer);
                editor.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Returns null when the module has no entry or the copy fails. Otherwise it returns a deep
     * copy, so callers may edit it without changing the shared map.
     */
    public JsonObject getConfig(SDKModule.ModuleType module) {
        if (sdkConfig == null) {
            return null;
        }

        String key = SDKModule.getModuleKey(module);
        if (!sdkConfig.containsKey(key)) {
            return null;
        }

        return deepCopy(sdkConfig.get(key), JsonObject.class);
    }

    /**
     * Serializes with Gson and parses the text back, which gives a new tree sharing no nodes with
     * the source. Any exception is printed and yields null.
     */
    private <T> T deepCopy(T object, Class<T> dstClass) {
        try {
            Gson gson = new Gson();
            // simple deep copy through a JSON round trip
            String json = gson.toJson(object, dstClass);
            return gson.fromJson(json, dstClass);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A config stored by a previous server fetch takes precedence. The bundled sdk_config.json is
     * read when nothing usable is stored. Entries are added to sdkConfig without clearing it first.
     */
    private boolean loadSdkConfig() {
        // Returns false and leaves sdkConfig untouched when neither source gives a non-empty
        // object. A stored config that throws while parsing or decrypting is logged and treated
        // like an empty one. Every top-level value must be a JSON object, because getAsJsonObject
        // throws for any other kind. For example, {"ads":{"a":1}} puts one entry under key ads.
        String configString = loadLocalStoredConfig();
        JsonObject configObject = null;

        if (!TextUtils.isEmpty(configString)) {
            try {
                configObject = decryptConfig(configString);
            } catch (Exception e) {
                LogTool.e("zencore", "stored sdk config is unreadable: " + e.getMessage());
            }
            if (configObject != null && configObject.size() > 0) {
                LogTool.d("SDKConfig use storage sdk config :\n%s", configString);
            }
        }
        if (configObject == null || configObject.size() == 0) {
            configObject = loadConfigFromFile("sdk_config.json");
            if (configObject != null && configObject.size() > 0) {
                LogTool.d("SDKConfig use from sdk_config.json file :\n%s", configObject);
            }
        }

        if (configObject == null || configObject.size() == 0) {
            LogTool.e("Failed to load sdk config from local storage and bundle. check the build!");
            return false;
        }

        for (Map.Entry<String, JsonElement> config : configObject.entrySet()) {
            JsonObject configItem = config.getValue().getAsJsonObject();
            sdkConfig.put(config.getKey(), configItem);
        }

        return true;
    }

    /**
     * Returns null for null or empty text, and Gson throws if the text is not JSON or not an
     * object. An object missing any of content, key or crc is returned unchanged. Only an object
     * with all three goes to EncryptManager, and its decrypted text is parsed as the result.
     */
    public static JsonObject decryptConfig(String configContent) {
        if (TextUtils.isEmpty(configContent)) {
            return null;
        }

        JsonObject configObject = JsonParser.parseString(configContent).getAsJsonObject();
        if (!configObject.has("content") || !configObject.has("key") || !configObject.has("crc")) {
            // config is not encrypted, use it as is.
            LogTool.e("zencore", "config is not encrypted, should use encrypted version before online. \n%s", configContent);
            return configObject;
        }

        String decryptedContent = EncryptManager.getInstance().decryptJsonObject(configObject);
        return JsonParser.parseString(decryptedContent).getAsJsonObject();
    }

    /**
     * Gives an empty string when nothing was stored, and loadSdkConfig treats that as no stored
     * config.
     */
    private String loadLocalStoredConfig() {
        return getPreferences().getString(K_LOCAL_STORED_CONFIG, "");
    }

    /**
     * Stores the current app and SDK versions together with the config text, and commit writes
     * them synchronously.
     */
    synchronized private void setLocalStoredConfig(String config) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (editor == null) {
            return;
        }

        editor.putString(K_LOCAL_STORED_APP_VERSION, ZenApp.INSTANCE.getAppVersion());
        editor.putString(K_LOCAL_STORED_SDK_VERSION, ZenApp.getSdkVersion());
        editor.putString(K_LOCAL_STORED_CONFIG, config);
        editor.commit();
    }

    /**
     * Tries three asset locations in order and returns the first that exists: the bare name, then
     * the manifest base path followed by the name, then Data/Raw/ followed by the name. It returns
     * null if none exists. The base path is joined without a separator, so a base path of configs/
     * gives configs/sdk_config.json.
     */
    private static String getCompatConfigPath(String filename) {
        String configBasePath = DeviceTool.getManifestMetaDataString(ZenApp.INSTANCE.getApplication(), K_CONFIG_BASE_PATH);
        String filePath;

        if (FileUtil.isFileExist(filename, ZenApp.INSTANCE.getApplication().getResources())) {
            filePath = filename;
        } else if (!TextUtils.isEmpty(configBasePath) && FileUtil.isFileExist(configBasePath + filename, ZenApp.INSTANCE.getApplication().getResources())) {
            filePath = configBasePath + filename;
        } else if (FileUtil.isFileExist("Data/Raw/" + filename, ZenApp.INSTANCE.getApplication().getResources())) {
            filePath = "Data/Raw/" + filename;
        } else {
            filePath = null;
        }

        return filePath;
    }

    /**
     * Any exception from locating, reading or decrypting is logged and turned into null, so
     * callers only need a null check.
     */
    public static JsonObject loadConfigFromFile(String filePath) {
        JsonObject object;

        try {
            String jsonText = FileUtil.loadJsonFile(getCompatConfigPath(filePath), ZenApp.INSTANCE.getApplication());

            LogTool.e("zencore", "Decrypt config from %s ...", filePath);
            object = ZenConfigManager.decryptConfig(jsonText);
        } catch (Exception e) {
            LogTool.e("zencore", "load config from %s failed with error : " + e.getMessage(), filePath);
            object = null;
        }

        return object;
    }

    /**
     * 检查并获取后台的 config 信息
     */
    public void checkAndGetConfigFromServer() {
        // Both checks run on mHandler, so they see the values set by init and by earlier posted
        // setDisableLoadConfigFromServer tasks. The channel is read when this task runs, not when
        // the method is called.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disableLoadConfigFromServer) {
                    LogTool.e("zencore", "Skip checkAndGetConfigFromServer because of disableLoadConfigFromServer flag is true.");
                    return;
                }

                if (hasAlreadyGotConfigFromServer) {
                    LogTool.e("zencore", "Already get sdk config from server for this launch.");
                    return;
                }

                getConfigFromServer(ZenApp.INSTANCE.getChannel());
            }
        });
    }

    /**
     * 根据渠道信息去后台获取 config
     */
    private void getConfigFromServer(String channel) {
        // The flag is checked again here because two checkAndGetConfigFromServer tasks queued
        // before either request starts would both pass their own check. The second one stops here.
        mHandler.post(() -> {
            if (hasAlreadyGotConfigFromServer) {
                LogTool.e("zencore", "already called get sdk config from server previously during this launch.");
                return;
            }

            hasAlreadyGotConfigFromServer = true;

            String advId;
            try {
                // Any failure leaves the ID empty, and the request is still sent.
                advId = AdvertisingIdClient.getAdvertisingIdInfo(ZenApp.INSTANCE.getApplication()).getId();
            } catch (Exception e) {
                LogTool.e("zencore", "Get advertisingId exception : " + e.getLocalizedMessage());
                advId = "";
            }

            JsonObject paramData = new SdkConfigLoader.ParamBuilder(ZenApp.INSTANCE.getApplication())
                    .setChannel(channel)
                    .setAdvertisingId(advId)
                    .build();

            new SdkConfigLoader(getConfigApiUrl()).loadConfig(paramData, (success, configObject, errMsg) -> {
                try {
                    if (success) {
                        // Only preferences are updated; the new config reaches sdkConfig on a
                        // later loadSdkConfig, which means the next init.
                        setLocalStoredConfig(configObject.toString());
                    } else {
                        LogTool.e("zencore", "Request sdk config fatal error : " + errMsg);
                    }
                } catch (Exception e) {
                    LogTool.e("zencore", e.getLocalizedMessage());
                }

                // post event even if the sdk config request failed.
                EventBus.getDefault().postSticky(new SdkConfigLoadedEvent(configObject));
            });
        });
    }

    /////////////////////////////// below methods are only for create sdk debug panel //////////////////////
    private ListItem createItemByJsonElement(final String key, final JsonElement jsonElement) {
        // Primitives become read-only rows showing their JSON text, so strings keep their quotes.
        // Objects and arrays become buttons that build their nested rows only when tapped, and
        // JSON null falls through to the error row.
        if (jsonElement.isJsonPrimitive()) {
            return new BasicInfoItem(key, jsonElement.toString());
        }

        if (jsonElement.isJsonObject()) {
            return new ButtonItem(key, view -> {
                ZenCommonListActivity.startCommonListActivity(createItemsByJsonObject(jsonElement.getAsJsonObject()), key, view.getContext());
            });
        }

        if (jsonElement.isJsonArray()) {
            return new ButtonItem(key, view -> {
                ZenCommonListActivity.startCommonListActivity(createItemsByJsonArray(jsonElement.getAsJsonArray()), key, view.getContext());
            });
        }

        return new BasicInfoItem("Error", "Unknown type of json element.");
    }

    private List<ListItem> createItemsByJsonObject(JsonObject jsonObject) {
        List<ListItem> items = new ArrayList<>();

        Set<String> keys = jsonObject.keySet();
        for (String key : keys) {
            JsonElement element = jsonObject.get(key);
            items.add(createItemByJsonElement(key, element));
        }

        return items;
    }

    /**
     * Array elements are labelled by index, so [true, {}] gives rows 0 and 1.
     */
    private List<ListItem> createItemsByJsonArray(JsonArray jsonArray) {
        List<ListItem> items = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); ++i) {
            JsonElement element = jsonArray.get(i);
            items.add(createItemByJsonElement(String.valueOf(i), element));
        }

        return items;
    }

    /**
     * Reads the live map rather than copies, so the panel shows what loadSdkConfig put there.
     */
    List<ListItem> createSDKConfigItems(Context context) {
        List<ListItem> items = new ArrayList<>();

        for (Map.Entry<String, JsonObject> moduleConfig : this.sdkConfig.entrySet()) {
            items.add(createItemByJsonElement(moduleConfig.getKey(), moduleConfig.getValue()));
        }

        return items;
    }

    /**
     * The checkbox calls setDisableLoadConfigFromServer, so its change is stored in preferences
     * and outranks the manifest flags on the next launch.
     */
    public List<ListItem> getDebugItems(Context context) {
        List<ListItem> items = new ArrayList<>();

        items.add(new CheckBoxItem("禁止服务器拉取config", KEY_DISABLE_LOAD_SDK_CONFIG, getDisableLoadConfigFromServer(),
                (view, isChecked) -> {
                        setDisableLoadConfigFromServer(isChecked);
                    return null;
                }));

        items.add(new ButtonItem("SDK Config", view -> {
            ZenCommonListActivity.startCommonListActivity(createSDKConfigItems(view.getContext()), "SDK Config", view.getContext());
        }));

        return items;
    }
}
