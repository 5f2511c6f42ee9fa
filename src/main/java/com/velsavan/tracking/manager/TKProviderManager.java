package com.velsavan.tracking.manager;

import android.content.Context;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKProviderModel;
import com.velsavan.tracking.provider.adjust.TKProviderAdjust;
import com.velsavan.tracking.provider.http.TKProviderSdkHTTP;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the providers named in the config and keeps the ones that initialised, by provider
 * name. Registration happens on the SDK thread and lookups on the dispatch thread, so the map is
 * guarded by this object.
 */
public class TKProviderManager {
    private static final String TAG = "ztk";
    private final Map<String, TKProvider> providers = new LinkedHashMap<>();
    private final List<String> initIssues = new ArrayList<>();

    /**
     * Runs on the caller's thread: TKProviderAdjust binds its retry Handler to the caller's Looper.
     * A provider whose name is unknown or whose init fails is left out and reported by
     * validateModule.
     */
    public void initWithModels(Context context, List<TKProviderModel> models) {
        for (TKProviderModel model : models) {
            TKProvider provider = createProvider(model.provider);
            if (provider == null) {
                LogTool.e(TAG, "TKProviderManager, unknown provider: %s, skipped.", model.provider);
                initIssues.add("Unknown tracking provider: " + model.provider);
                continue;
            }
            if (!provider.initWithModel(context, model)) {
                LogTool.e(TAG, "TKProviderManager, provider %s failed to initialize.", model.provider);
                initIssues.add("Tracking provider " + model.provider + " failed to initialize");
                continue;
            }
            registerProvider(provider);
            provider.onProviderInitialized();
        }
    }

    private TKProvider createProvider(String providerName) {
        if ("adjust".equals(providerName)) {
            return new TKProviderAdjust();
        }
        if (TKManager.ZENTRACKING_PROVIDER_SDK_SHTTP.equals(providerName)) {
            return new TKProviderSdkHTTP();
        }
        return null;
    }

    public synchronized void registerProvider(TKProvider provider) {
        providers.put(provider.getProviderName(), provider);
        LogTool.i(TAG, "TKProviderManager, provider %s registered.", provider.getProviderName());
    }

    /**
     * Null when no provider is registered under that name.
     */
    public synchronized TKProvider getProvider(String providerName) {
        return providers.get(providerName);
    }

    /**
     * A copy, so callers may iterate while providers are registered.
     */
    public synchronized List<TKProvider> getRegisteredProviders() {
        return new ArrayList<>(providers.values());
    }

    public void validateModule(ZenModuleValidationResult result) {
        for (String issue : initIssues) {
            result.addIssue(issue, "Check the providers of tracking_config.json (provider name, appToken).");
        }
    }
}
