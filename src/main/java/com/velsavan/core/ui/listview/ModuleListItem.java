package com.velsavan.core.ui.listview;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.velsavan.core.modules.SDKModule;

/**
 * A registered module with its status; a click opens the module's debug view.
 */
public class ModuleListItem extends BasicInfoItem {
    private final SDKModule module;

    public ModuleListItem(SDKModule module) {
        super(module.getModuleName(), module.dumpModuleStatus());
        this.module = module;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onItemClick(Context context, View view) {
        module.showDebugView((Activity) context);
    }
}
