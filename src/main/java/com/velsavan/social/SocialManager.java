/*
 * Module wrapper around one ShareManager. The module becomes ready once initOnActivityCreated has
 * passed an activity to it, and its debug view reports each share platform's status through the
 * common list screen.
 */
package com.velsavan.social;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.velsavan.core.ZenApp;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.social.share.ShareManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Social module. It holds the share manager, which gets the main activity when that is created.
 */
public class SocialManager extends SDKModule {
    private final ShareManager shareManager = new ShareManager();

    public static SocialManager getInstance() {
        return getOrCreateModuleByType(ModuleType.ZENSocial, SocialManager.class);
    }

    public ShareManager getShareManager() {
        return shareManager;
    }

    @Override
    public ModuleType getModuleType() {
        return ModuleType.ZENSocial;
    }

    @Override
    public boolean isReady() {
        // Depends only on the activity; before initOnActivityCreated runs, isInstall also answers
        // false.
        return shareManager.getActivity() != null;
    }

    @Override
    public String getModuleVersion() {
        return ZenApp.getSdkVersion();
    }

    @Override
    public void initOnActivityCreated(@NonNull Activity activity) {
        // Each new activity replaces the previous one held by the share manager.
        shareManager.setActivity(activity);
    }

    /**
     * Lists, for each platform, whether it is supported and installed.
     */
    @Override
    public void showDebugView(@NonNull Activity activity) {
        List<ListItem> items = new ArrayList<>();
        // Covers platforms 0 to 2, one row each; for example, a row titled "Platform 1" reads
        // "support: true, installed: false" when that platform's app is absent.
        for (int platform = ShareManager.PLATFORM_WECHAT; platform <= ShareManager.PLATFORM_WEIBO; platform++) {
            items.add(new BasicInfoItem("Platform " + platform,
                    "support: " + shareManager.isSupport(platform) + ", installed: " + shareManager.isInstall(platform)));
        }
        ZenCommonListActivity.startCommonListActivity(items, "ZenSocial", activity);
    }
}
