/*
 * Defines the base type for the SDK's pluggable modules, plus static metadata that ties each
 * ModuleType to a display name, a config key and the name of its implementing class.
 * getOrCreateModuleByType builds a module lazily through its no-argument constructor and registers
 * it with the SDKModuleManager held by ZenApp.INSTANCE. Subclasses supply the type, readiness,
 * version and debug view. The lifecycle hooks here default to no-ops or debug logs. The metadata
 * map is built on first access and then serves the name, key and class-name lookups.
 */
package com.velsavan.core.modules;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenModuleValidationResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SDKModule {

    private static final String TAG = "tortanix";

    /**
     * Each constant has exactly one entry in the metadata map, so name and key lookups find
     * metadata for any constant.
     */
    public enum ModuleType {
        ZENCore,
        ZENAd,
        ZENPush,
        ZENSocial,
        ZENTracking,
        ZENIap
    }

    /**
     * Holds one type's metadata; moduleClassName is null for the core type, which has no
     * separately loaded class.
     */
    private static class ModuleMetaInfo {
        String moduleName;
        String moduleConfigKey;
        String moduleClassName;

        public ModuleMetaInfo(String moduleName, String moduleConfigKey, String moduleClassName) {
            this.moduleName = moduleName;
            this.moduleConfigKey = moduleConfigKey;
            this.moduleClassName = moduleClassName;
        }
    }

    /**
     * Starts empty, and getModuleTypeMetaInfoMap fills it on first access, so reads should go
     * through that method.
     */
    static Map<SDKModule.ModuleType, ModuleMetaInfo> moduleTypeMetaInfoMap = new HashMap<>();

    @Nullable
    protected static <T extends SDKModule> T getOrCreateModuleByType(final SDKModule.ModuleType type, final Class<T> moduleClass) {
        // Fast path without locking: returns the instance already registered for this type, if
        // there is one.
        final SDKModuleManager moduleManager = ZenApp.INSTANCE.getModuleManager();
        SDKModule sdkModule = moduleManager.getSDKModule(type);
        if (sdkModule != null) {
            return (T) sdkModule;
        }
        //double-checking pattern
        synchronized (moduleClass) {
            // Checks again while holding the lock on the module class, so two threads that both
            // miss the fast path with the same class create and register only one instance.
            if (moduleManager.getSDKModule(type) == null) {
                try {
                    // Needs a no-argument constructor; a private or protected one is made
                    // accessible first. A missing constructor or a constructor that throws is
                    // logged and yields null.
                    Constructor<T> c = moduleClass.getDeclaredConstructor();
                    if (Modifier.isPrivate(c.getModifiers()) || Modifier.isProtected(c.getModifiers())) {
                        c.setAccessible(true);
                    }
                    sdkModule = c.newInstance();
                    // registerModule keys the module by the instance's own getModuleType(), not by
                    // the type argument, so the two must agree for later lookups to find it.
                    moduleManager.registerModule(sdkModule);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogTool.e(TAG, "Failed to instantiate SDKModule type: %s with module class: %s", type.toString(), moduleClass.toString());
                    return null;
                }
            } else {
                sdkModule = moduleManager.getSDKModule(type);
            }
        }
        return (T) sdkModule;
    }

    /**
     * Synchronized so that concurrent first calls fill the map once; after that, the isEmpty check
     * returns the filled map unchanged.
     */
    private static synchronized Map<SDKModule.ModuleType, ModuleMetaInfo> getModuleTypeMetaInfoMap() {
        if (moduleTypeMetaInfoMap.isEmpty()) {
            moduleTypeMetaInfoMap = new HashMap<>();
            moduleTypeMetaInfoMap.put(ModuleType.ZENCore, new ModuleMetaInfo("ZenCore", "core", null));
            moduleTypeMetaInfoMap.put(ModuleType.ZENAd, new ModuleMetaInfo("ZenAd", "ad", "com.velsavan.ad.AdManager"));
            moduleTypeMetaInfoMap.put(ModuleType.ZENTracking, new ModuleMetaInfo("ZenTracking", "tracking", "com.velsavan.tracking.manager.TKManager"));
            moduleTypeMetaInfoMap.put(ModuleType.ZENSocial, new ModuleMetaInfo("ZenSocial", "social", "com.velsavan.social.SocialManager"));
            moduleTypeMetaInfoMap.put(ModuleType.ZENPush, new ModuleMetaInfo("ZenPush", "push", "com.velsavan.push.cn.PushManager"));
            moduleTypeMetaInfoMap.put(ModuleType.ZENIap, new ModuleMetaInfo("ZenIap", "iap", "com.velsavan.iap.IapManager"));
        }
        return moduleTypeMetaInfoMap;
    }

    private static ModuleMetaInfo getModuleMetaInfo(final ModuleType type) {
        return getModuleTypeMetaInfoMap().get(type);
    }

    /**
     * Get all module class names
     * @return the list of sdk module class names
     */
    public static Collection<String> getAllModuleClassNames() {
        List<String> result = new ArrayList<>();
        final Map<ModuleType, ModuleMetaInfo> metaInfoMap = getModuleTypeMetaInfoMap();
        // Iterates in HashMap order, not enum order; the core entry has a null class name and is
        // skipped, so the result holds the other five class names.
        for (ModuleMetaInfo metaInfo : metaInfoMap.values()) {
            if (metaInfo.moduleClassName != null && !metaInfo.moduleClassName.isEmpty()) {
                result.add(metaInfo.moduleClassName);
            }
        }
        return result;
    }

    /**
     * Get module name
     * @return module name
     */
    public String getModuleName() {
        // Looks up the metadata for the subclass's type; for example, a module reporting ZENAd
        // returns "ZenAd".
        return getModuleMetaInfo(getModuleType()).moduleName;
    }

    /**
     * Get config key of a module type
     * @return  module type key
     */
    public static String getModuleKey(final ModuleType type) {
        // Returns the config key, for example "iap" for ZENIap; a null type finds no entry and
        // throws a NullPointerException here.
        return getModuleMetaInfo(type).moduleConfigKey;
    }

    /**
     * @return module type
     */
    public abstract ModuleType getModuleType();

    /**
     * @return true if module initialize done
     */
    abstract public boolean isReady();

    /**
     * @return module version string
     */
    public abstract String getModuleVersion();

    /**
     * Builds a one-line status; a ready module at version 1.0 gives "version:1.0, isReady: true".
     */
    public String dumpModuleStatus() {
        return "version:" + getModuleVersion() + ", isReady: " + isReady();
    }

    /**
     * Called when activity created
     * @param activity
     * @param bundle
     */
    public void onActivityCreated(@Nullable final Activity activity, @Nullable final Bundle bundle) {

    }

    public void initOnApplicationCreated(Application application) {
        LogTool.d(TAG, "initOnApplicationCreated: %s, for module: %s does nothing", application, getModuleName());
    }

    /**
     * Called when one activity called onActivityResult
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Called when onNewIntent called while activity was not destroyed
     * @param activity
     * @param intent
     */
    public void onNewIntent(@NonNull final Activity activity, @NonNull final Intent intent) {

    }

    public List<Class<? extends SDKModule>> getDependencies() {
        // Default is no dependencies; subclasses override this to name module classes that
        // getDependencyModules resolves.
        return new ArrayList<>();
    }

    public List<SDKModule> getDependencyModules() {
        List<SDKModule> res = new ArrayList<>();
        // Resolves each class by exact match among registered modules; an unregistered dependency
        // makes getSDKModule throw SDKModuleNotFoundException, which is not caught here, so
        // dependencies must be registered first.
        for (Class<? extends SDKModule> moduleKlass : getDependencies()) {
           res.add(ZenApp.INSTANCE.getModuleManager().getSDKModule(moduleKlass));
        }
        return res;
    }

    public void initOnActivityCreated(@NonNull final Activity activity) {
        LogTool.d(TAG, "initOnActivityCreated: %s, for module: %s does nothing",
                activity, getModuleName());
    }

    /**
     * Show debug view for module
     */
    public abstract void showDebugView(@NonNull final Activity activity);

    /**
     * Check module status
     * @return validation result, or null if the module does no validation
     */
    public ZenModuleValidationResult validateModule() {
        // Null means the module does no validation; the debug screen adds an issues entry only for
        // a non-null, invalid result.
        return null;
    }

    @Override
    public String toString() {
        return "SDKModule { " + getModuleName() + " }";
    }

}
