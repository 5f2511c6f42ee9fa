package com.tortanix.zensocialconnect;

import android.app.Activity;

import com.velsavan.social.SocialManager;
import com.brilano.tortanix.TortaNix;

/**
 * Static entry points that forward to the share manager held by SocialManager.
 */
public class ZenSocialCocosWrapper {
    private static final String TAG = "ZenSocial, CocosWrapper(CN)";

    /**
     * 发送到 Shared Link
     *
     * @param platform  分享到平台
     * @param text      分享文字字符串
     * @param imagePath 图片文字路径
     */
    public static void shareToPlatform(final int platform, final String text, final String imagePath) {
        // Returns at once; the share itself runs later through TortaNix.AsyncRunOnGLThread.
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                // This overload has no title, so an empty string is passed in its place.
                SocialManager.getInstance().getShareManager().shareToPlatform(platform, "", text, imagePath);
            }
        });
    }

    /**
     * 发送到 Shared Link
     *
     * @param platform  分享到平台
     * @param title  分享文字字符串
     * @param text  分享文字字符串
     * @param imagePath 图片文字路径
     */
    public static void shareToPlatform(final int platform, final String title, final String text,
                                       final String imagePath) {
        // Same as the three-argument form, but the caller's title is passed through.
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                SocialManager.getInstance().getShareManager().shareToPlatform(platform, title, text, imagePath);
            }
        });
    }

    public static boolean isInstall(int platform) {
        // Runs synchronously on the caller's thread, unlike the share calls.
        return SocialManager.getInstance().getShareManager().isInstall(platform);
    }

    public static boolean isSupport(int platform) {
        return SocialManager.getInstance().getShareManager().isSupport(platform);
    }
    /**
     * Show Social Debug View
     */
    public static void showDebugView() {
        Activity activity = SocialManager.getInstance().getShareManager().getActivity();
        // Does nothing when the share manager has no activity yet.
        if (activity != null) {
            SocialManager.getInstance().showDebugView(activity);
        }
    }
}
