/*
 * Reads the tracking configuration as a JSON object and uses Gson to turn its "providers" and
 * "events" arrays into model lists. loadConfig prefers the configuration that ZenConfigManager
 * holds for the tracking module. It falls back to the bundled tracking_config.json only when that
 * configuration is null or has no members. Each list starts empty and is replaced only when
 * loadConfig finds the matching array. The getters return the live lists, not copies.
 */
package com.velsavan.tracking.manager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenConfigManager;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.tracking.model.po.TKEventModel;
import com.velsavan.tracking.model.po.TKProviderModel;

import java.util.ArrayList;
import java.util.List;

public class TKConfigLoader {
    private static final String TAG = "ztk";
    private List<TKProviderModel> providerModels = new ArrayList<>();
    private List<TKEventModel> eventModels = new ArrayList<>();

    private List<TKProviderModel> convertJsonToProviderModels(JsonArray jsonArray) {
        try {
            // The TypeToken asks Gson for an ArrayList, so the result can be appended to.
            // TKManager relies on this when it adds the sdkHTTP provider. On a parse failure this
            // returns an empty list instead of throwing.
            return new Gson().fromJson(jsonArray, new TypeToken<ArrayList<TKProviderModel>>() {
            }.getType());
        } catch (Exception e) {
            LogTool.e(TAG, "convert json array to model list of type failed.");
            return new ArrayList<>();
        }
    }

    private List<TKEventModel> convertJsonToEventModels(JsonArray jsonArray) {
        try {
            // Works like the provider conversion: a bad element anywhere in the array makes Gson
            // throw, so the whole list becomes empty, not just that element.
            return new Gson().fromJson(jsonArray, new TypeToken<ArrayList<TKEventModel>>() {
            }.getType());
        } catch (Exception e) {
            LogTool.e(TAG, "convert json array to model list of type failed.");
            return new ArrayList<>();
        }
    }

    /**
     * 加载tracking配置
     * 1、优先使用ZenConfigManager中的配置
     * 2、如果该配置为空，使用本地默认的tracking配置文件
     */
    public boolean loadConfig() {
        try {
            JsonObject jsonObject;

            // A non-empty object from the manager always wins, even one without "tag"; the bundled
            // file is then never read, and the tag check below fails.
            jsonObject = ZenConfigManager.getInstance().getConfig(SDKModule.ModuleType.ZENTracking);
            // 如果获取的tracking配置为空, 使用内置的默认的tracking配置
            if (jsonObject == null || jsonObject.size() == 0) {
                LogTool.e(TAG, "Load tracking config from tracking_config.json file.");
                //从本地文件加载默认tracking配置
                jsonObject = ZenConfigManager.loadConfigFromFile("tracking_config.json");
            }

            if (jsonObject == null || jsonObject.size() == 0) {
                LogTool.e(TAG, "tracking config is empty.");
                return false;
            }

            //验证tracking配置是否合法
            if (!jsonObject.has("tag")) {
                LogTool.e(TAG, "config does not contain tag invalid.");
                return false;
            }

            // A missing or non-array "providers" member is only logged, and providerModels keeps
            // its current value: the initial empty list on a first load.
            if (jsonObject.has("providers") && jsonObject.get("providers").isJsonArray()) {
                JsonArray providersJson = jsonObject.getAsJsonArray("providers");
                providerModels = convertJsonToProviderModels(providersJson);
            } else {
                LogTool.e(TAG, "config does not contain providers or providers invalid.");
            }

            if (jsonObject.has("events") && jsonObject.get("events").isJsonArray()) {
                JsonArray eventsJson = jsonObject.getAsJsonArray("events");
                eventModels = convertJsonToEventModels(eventsJson);
            } else {
                LogTool.e(TAG, "config does not contain events or events invalid.");
            }
        } catch (Exception e) {
            // Any exception ends the load as false, but a list already replaced above is not
            // rolled back.
            LogTool.e(TAG, "load config failed: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Returns the internal list itself; TKManager appends the sdkHTTP model to it, so that change
     * also shows through this loader.
     */
    public List<TKProviderModel> getProviderModels() {
        return providerModels;
    }

    public TKProviderModel getProviderModelByName(String providerName) {
        // The linear scan returns the first match, so the earlier entry wins when names repeat.
        // The result is null when nothing matches or the list is empty.
        for (TKProviderModel providerModel : providerModels) {
            if (providerModel.provider.equals(providerName)) {
                return providerModel;
            }
        }

        return null;
    }

    public List<TKEventModel> getEventModels() {
        return eventModels;
    }
}
