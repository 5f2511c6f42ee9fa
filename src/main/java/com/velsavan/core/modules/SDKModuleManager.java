/*
 * Keeps the registry of live module instances, keyed by ModuleType, and answers lookups by type or
 * by exact class. Modules enter through registerModule, which SDKModule.getOrCreateModuleByType
 * calls. findAllExistingModules checks which module classes named in SDKModule's metadata can be
 * loaded. getSortedRegisteredModules hands a copy of the registered modules to TopologicalSort for
 * ordering.
 */
package com.velsavan.core.modules;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velsavan.core.LogTool;
import com.velsavan.core.ui.ZenCoreDebugActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDKModuleManager {
    private static final String TAG = "tortanix";

    /**
     * Holds one instance per type in a plain HashMap that does no locking of its own.
     */
    Map<SDKModule.ModuleType, SDKModule> moduleMap = new HashMap<>();

    /**
     * Register a module
     * @param module
     */
    public void registerModule(@NonNull final SDKModule module) {
        try {
            // First registration wins: a second module of the same type is logged as an error and
            // dropped, and the earlier instance stays.
            if (moduleMap.containsKey(module.getModuleType())) {
                LogTool.e(TAG, "module: %s already registered", module.getModuleType().toString());
                return;
            }
            moduleMap.put(module.getModuleType(), module);
            LogTool.i(TAG, "module %s registered.", module.getModuleType().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<Class<? extends SDKModule>> findAllExistingModules() {
        final List<Class<? extends SDKModule>> result = new ArrayList<>();
        for (String moduleClassName : SDKModule.getAllModuleClassNames()) {
            try {
                // A class that is not on the classpath is logged at debug level and skipped, so
                // the result lists only the module classes that can be loaded in this build.
                final Class<?> cls = Class.forName(moduleClassName);
                result.add((Class<? extends SDKModule>) cls);
                LogTool.d(TAG, "Class: %s found.", cls.getName());
            } catch (ClassNotFoundException e) {
                LogTool.d(TAG, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Get SDKModule by its type
     * @param type SDKModule::ModuleType
     * @return
     */
    @Nullable
    public SDKModule getSDKModule(final SDKModule.ModuleType type) {
        return moduleMap.get(type);
    }

    /**
     * Get SDKModule by its class.
     *
     * @param moduleClass the target module class
     * @return  SDKModule based on module class
     * @throws SDKModuleNotFoundException if module not found
     */
    public SDKModule getSDKModule(final Class<? extends SDKModule> moduleClass) throws SDKModuleNotFoundException {
        for (SDKModule module : moduleMap.values()) {
            // Uses exact class equality, so a subclass of moduleClass does not match.
            if (module.getClass().equals(moduleClass)) {
                return module;
            }
        }
        throw new SDKModuleNotFoundException(moduleClass);
    }

    @NonNull
    public List<SDKModule> getRegisteredModules() {
        // Returns a new list, so callers can change it without touching the registry; the module
        // objects themselves are shared.
        return new ArrayList<>(moduleMap.values());
    }
    public List<SDKModule> getSortedRegisteredModules () {
        TopologicalSort sort = new TopologicalSort(getRegisteredModules());
        return sort.getSorted();
    }

    /**
     * Show debug view (ZenCoreDebugActivity)
     */
    public void showDebugView(@NonNull final Activity activity) {
        // Posted to the UI thread, so callers on any thread can open the debug activity.
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, ZenCoreDebugActivity.class);
            activity.startActivity(intent);
        });
    }

}
