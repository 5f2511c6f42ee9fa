package com.velsavan.core.modules;

/**
 * Thrown when no registered module has the requested class.
 */
public class SDKModuleNotFoundException extends RuntimeException {
    public SDKModuleNotFoundException(Class<? extends SDKModule> moduleClass) {
        super("SDKModule not registered: " + moduleClass);
    }
}
