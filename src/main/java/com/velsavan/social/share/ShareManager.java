package com.velsavan.social.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.velsavan.core.LogTool;

import java.io.File;

/**
 * Shares text and an image to a platform's app through ACTION_SEND. A platform is an index into
 * PLATFORM_PACKAGES; it is supported when it has an entry there and installed when that app is.
 */
public class ShareManager {
    private static final String TAG = "ZenSocial";
    public static final int PLATFORM_WECHAT = 0;
    public static final int PLATFORM_QQ = 1;
    public static final int PLATFORM_WEIBO = 2;
    private static final String[] PLATFORM_PACKAGES = {"com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo"};

    private Activity activity;
    private ShareListener shareListener;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setShareListener(ShareListener listener) {
        shareListener = listener;
    }

    public boolean isSupport(int platform) {
        return platform >= 0 && platform < PLATFORM_PACKAGES.length;
    }

    public boolean isInstall(int platform) {
        if (!isSupport(platform) || activity == null) {
            return false;
        }
        try {
            activity.getPackageManager().getPackageInfo(PLATFORM_PACKAGES[platform], 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The listener hears success once the platform's app was started with the share, and failure
     * when there is no activity, the app is missing, or the start fails. An empty title or image
     * path is left out.
     */
    public void shareToPlatform(int platform, String title, String text, String imagePath) {
        boolean shared = false;
        try {
            if (isInstall(platform)) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(PLATFORM_PACKAGES[platform]);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                if (!TextUtils.isEmpty(title)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                }
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), new File(imagePath));
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                shared = true;
            }
        } catch (Exception e) {
            LogTool.e(TAG, "shareToPlatform %d failed: %s", platform, e.toString());
        }
        if (shareListener != null) {
            if (shared) {
                shareListener.shareSuccessCallback();
            } else {
                shareListener.shareFailedCallback();
            }
        }
    }
}
