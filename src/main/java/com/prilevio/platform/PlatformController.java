/*
 * Holds the store platform chosen at startup and builds store links from it.
 * initPlatformController must run first: it records the channel name and the package name and
 * picks the store URL pair. getAppHttplink and openAppLink each append the package name to one of
 * those URLs.
 */
package com.prilevio.platform;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.prilevio.BaseMain;
import com.prilevio.log.MyLog;

public class PlatformController {
    private static final String TAG = "PlatformController";

	// Consts for used Platform
	public static final String PLATFORM_OFFICIAL = "official";
	public static final String PLATFORM_GOOGLE = "google";
	public static final String PLATFORM_AMAZON = "amazon";
	
	// Store URLs
	private static final String GOOGLE_APP_HTTP_URL = "https://play.google.com/store/apps/details?id=";
	private static final String GOOGLE_APP_URL = "market://details?id=";
	private static final String AMAZON_APP_URL = "http://www.amazon.com/gp/mas/dl/android?p=";

	private static String mPlatform = "UNKNOWN";
    
    private static String mCurAppHttpURL = GOOGLE_APP_HTTP_URL;
    private static String mCurAppUrl = GOOGLE_APP_URL;
    private static String APP_PNAME;

	public static void initPlatformController(Context context, String channelName) {
	    mPlatform = channelName;
	    APP_PNAME = context.getPackageName();
	    // Only "google" and "amazon" change the URLs; any other name, including "official", keeps
	    // the Google defaults from the field initializers.
	    if (getCurrentPlatform().equals(PLATFORM_GOOGLE)) {
            mCurAppUrl = GOOGLE_APP_URL;
            mCurAppHttpURL = GOOGLE_APP_HTTP_URL;
	    } else if (getCurrentPlatform().equals(PLATFORM_AMAZON)) {
            mCurAppUrl = AMAZON_APP_URL;
            // Amazon uses one URL for both the store link and the web link.
            mCurAppHttpURL = AMAZON_APP_URL;
	    }
	}

	/**
	 * Get current using platform
	 */
	public static String getCurrentPlatform() {
		return mPlatform;
	}

    public static String getAppHttplink() {
        return mCurAppHttpURL + APP_PNAME;
    }

	/**
	 * Open the store page of this application (current store URL + package name).
	 */
	public static void openAppLink() {
	    BaseMain mActivity = BaseMain.getInstance();
	    // The view intent is started from a Runnable on the GL thread. Any failure, such as no app
	    // handling the link, is caught and logged through MyLog, so it passes silently when
	    // debugging is off.
	    mActivity.runOnGLThread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    BaseMain mActivity = BaseMain.getInstance();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mCurAppUrl + APP_PNAME));
                    mActivity.startActivity(intent);
                } catch (Exception ex) {
                    MyLog.e("OpenURL", ex.toString());
                }
            }
        });
	}
}
