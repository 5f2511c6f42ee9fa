/*
 * Static bridge between native game code and the Android platform. Through it, native code reads
 * device, package, memory, CPU, clipboard and account information, opens links and settings, and
 * drives gallery saving and notch queries. Every method depends on mContext, which initialize must
 * set first; several casts it to Activity. Work that touches the UI is posted to the main thread
 * through BaseMain. Gallery outcomes come back through onMediaSaved and onGalleryRequested, which
 * queue the matching native callbacks on the Cocos2dx GL thread so native code receives them on
 * its own thread.
 */
package com.prilevio.jni;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.prilevio.BaseMain;
import com.prilevio.gallery.NativeGallery;
import com.prilevio.log.MyLog;
import com.prilevio.platform.PlatformController;
import com.ralrilia.cooking.madness.OrientationHelper;
import com.ralrilia.cooking.madness.R;
import com.tortanix.channel.framework.ChannelManager;
import com.tortanix.zencoreconnect.ZenCoreCocosWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class WTCJNIBridge {
    private static String TAG = "WTCJNIBridge";
    /**
     * Shared by every method. It stays null until initialize runs, so any call before then throws
     * a NullPointerException.
     */
    private static Context mContext = null;
    static public void initialize(Context activityContext) {
        mContext = activityContext;
    }

    public static String getAndroidID(){
        return Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
    }
    public static String getDeviceId(){
        return getAndroidID();
    }

    static public int getDeviceOrientation() {
        return OrientationHelper.getInstance().getOrientation();
    }

    /**
     * Returns usable space on internal app storage in kilobytes, rounded up. For example, 1,500
     * bytes gives ceil(1.46) = 2. Any exception yields -1.
     */
    static public long getFileSystemFreeSize() {
        try {
            File path = mContext.getFilesDir();
            double freeSize =  Math.ceil(path.getUsableSpace() / 1024.0);
            Log.d(TAG, "getFileSystemFreeSize -> freeSize=" + (long)freeSize);
            return (long)freeSize;
        } catch (Exception e) {
            Log.e(TAG, "getFileSystemFreeSize: " + e.getMessage());
            return -1;
        }
    }
    /**
     * Looks the path up inside the APK assets, not on the file system. It returns 1 if the asset
     * opens and 0 if opening throws an IOException.
     */
    static int IsFileExist(String path) {
        try {
            AssetManager am = mContext.getAssets();
            InputStream ins = am.open(path);
            ins.available();
            ins.close();
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Native methods: calls into the game's native library, which must be loaded before they are
     * used.
     */
    static public native void onGetNotification(String jsonString);

    static public native void onFcmNewToken(String jsonString);

    static public native void openAppByRewardKey(String key);

    static void launchRate() {
        MyLog.v(TAG, "=====================Enter launchRate(), from JNI");
        BaseMain.getInstance().runOnUiThread(
                new Runnable() {
                    public void run() {
                    }
                }
        );
    }
    static void openAppLink() {
        PlatformController.openAppLink();
    }

    /**
     * Opens the URL with whatever app handles ACTION_VIEW for it. An unparseable URL or one with
     * no handler makes startActivity throw to the caller.
     */
    static void openURL(String url) {
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        mContext.startActivity(i);
    }

    /**
     * Opens this app's system details page. Any failure, such as no handling activity, is
     * swallowed.
     */
    public static void openAppSetting(){
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
            mContext.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Milliseconds since boot, including deep sleep, so it keeps increasing even if the wall clock
     * is changed.
     */
    static long getSysUpTime() {
        return SystemClock.elapsedRealtime();
    }

    static String getAppDisplayName() {
        PackageManager pm = null;
        ApplicationInfo ai=null;
        try {
            pm = mContext.getApplicationContext().getPackageManager();
            ai = pm.getApplicationInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
        }
        return (String) pm.getApplicationLabel(ai);
    }

    /**
     * Screen width and height are only logged. The returned value is the display density in dots
     * per inch.
     */
    static int getDPI() {
        Activity mActivity = (Activity)mContext;
        int screenWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight();

        MyLog.e(TAG + "  getDefaultDisplay", "screenWidth=" + screenWidth + "; screenHeight=" + screenHeight);

        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();

        return dm.densityDpi;
    }

    static String getPackageName() {
        return mContext.getPackageName();
    }
    /**
     * On any failure it returns the literal string "null", not a null reference. getVersionCode
     * returns -1 in the same case.
     */
    static String getVersionName() {
        try {
            return mContext.getPackageManager().
                    getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return "null";
    }
    static String getFullVersionName() {
        return "no version";
    }
    static int getVersionCode() {
        try {
            return mContext.getPackageManager().
                    getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return -1;
    }

    static String getOSVersion(){
        return Build.VERSION.RELEASE;
    }
    static String getModel(){
        return Build.MODEL;
    }
    static String getManufacturer(){
        return Build.MANUFACTURER;
    }
    /**
     * An app counts as installed when getPackageInfo finds its package: 1 if found, 0 when
     * NameNotFoundException is thrown.
     */
    static int isAppInstalled(String appId) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            packageInfo = packageManager.getPackageInfo(appId, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        MyLog.i(TAG, "appId = " + appId + "  " + (packageInfo==null?0:1));
        if(packageInfo == null){
            return 0;
        }else{
            return 1;
        }
    }


    /**
     * Returns "" when GET_ACCOUNTS is not granted or any exception occurs. An empty account list
     * encodes to an empty Base64 string.
     */
    public static String getAccounts() {
        try {
            if (mContext.checkCallingOrSelfPermission(android.Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            Account[] accounts = AccountManager.get(mContext).getAccounts();
            String accountList = "";
            for (Account account : accounts) {
                // Each account contributes "name/type;", so accounts "a"/"x" and "b"/"y" give
                // "a/x;b/y;".
                accountList += account.name + "/" + account.type + ";";
            }

            String result = accountList;
            try {
                // Base64.DEFAULT inserts line breaks in long output. If encoding throws, the
                // unencoded list is returned instead.
                result = Base64.encodeToString(accountList.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (Exception e) {
            }
            return result;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns total RAM in megabytes. Above API 15 it comes from
     * ActivityManager.MemoryInfo.totalMem; otherwise it is parsed from /proc/meminfo. If parsing
     * fails it stays 0.
     */
    static long getTotalMemory(){
        long initial_memory = 0;

		int SDK_INT = 0;
		try {
			SDK_INT = Build.VERSION.SDK_INT;
		} catch (NumberFormatException e) {
		}

		if (SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(memInfo);
			initial_memory = memInfo.totalMem;
		} else {
			// Older devices: first line of /proc/meminfo holds MemTotal in kB
			FileReader fstream = null;
			BufferedReader reader = null;
			try {
				fstream = new FileReader("/proc/meminfo");
				reader = new BufferedReader(fstream);

				String firstLine = reader.readLine();
				String[] fields = firstLine.split("\\s+");
				// fields[1] is the kB count after "MemTotal:", e.g. "MemTotal: 2048000 kB" gives
				// 2048000 × 1024 bytes.
				initial_memory = Integer.parseInt(fields[1]) * 1024L;
			}catch (FileNotFoundException e) {
		        e.printStackTrace();
		    }catch (IOException e) {
		        e.printStackTrace();
		    }finally{
				try {
					if (fstream != null) {
						fstream.close();
					}
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Bytes to megabytes: 3,221,225,472 / 1,048,576 = 3072.
		return initial_memory/(1024*1024L);
    }

    /**
     * Returns available memory in bytes, unlike getTotalMemory, which returns megabytes.
     */
    static long getFreeMemory(){
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo.availMem;
    }

    /**
     * Takes the value after the label on the first line of /proc/cpuinfo. If the file cannot be
     * opened or read, it falls back to "android".
     */
    static String getCPUName() {
      String cpuName = "android";
      FileReader fstream = null;
      BufferedReader reader = null;
      try {
          fstream = new FileReader("/proc/cpuinfo");
          reader = new BufferedReader(fstream);
          String firstLine = reader.readLine();
          // The limit of 2 splits only at the first colon, so colons inside the value are kept.
          // "Processor : ARMv7 rev 1" gives "ARMv7 rev 1".
          String[] fields = firstLine.split(":\\s+", 2);

          cpuName = fields[1];
      } catch (FileNotFoundException e) {
          e.printStackTrace();
      }catch (IOException e) {
          e.printStackTrace();
      }finally{
          try {
              if (fstream != null) {
                  fstream.close();
              }
              if (reader != null) {
                  reader.close();
              }
          } catch (IOException e) {
              e.printStackTrace();
          }
      }
      return cpuName;

    }

    /**
     * Posts the copy to the UI thread and returns at once, so the clipboard may not yet hold the
     * text when the call returns.
     */
    static void copyToClipboard(final String text) {
        BaseMain.getInstance().runOnUiThread(
                new Runnable() {
                    public void run() {
                        try {
                            MyLog.i(TAG, "copyToClipboard: " + text);
                            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Copied Text", text);
                            clipboard.setPrimaryClip(clip);
                        } catch (Exception e) {
                            MyLog.i(TAG, "copyToClipboard error: " + e);
                            e.printStackTrace();
                        }
                    }
                } );
    }

    /**
     * Returns the text of the first clip item, or "" when there is no clip or anything fails.
     */
    static String copyFromClipboard() {
        try {
            MyLog.i(TAG, "copyFromClipboard");
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

            if(clipboard.hasPrimaryClip() )
            {
                ClipData clip = clipboard.getPrimaryClip();
                ClipData.Item item = clip.getItemAt(0);
                CharSequence text = item.getText();
                // For a non-text item getText returns null. The StringBuilder constructor then
                // throws, which is caught, so the result is "".
                StringBuilder builder = new StringBuilder(text);
                return builder.toString();
            }
        } catch (Exception e) {
            MyLog.i(TAG, "copyFromClipboard error: " + e);
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 1 only when the GamePreview string resource is exactly "1".
     */
    static int isPreview() {
        return mContext.getString(R.string.GamePreview).equals("1")? 1 : 0;
    }
    static int hasGalleryPermission() {
        return NativeGallery.hasPermission(mContext) ? 1 : 0;
    }

    /**
     * Permission dialogs need the UI thread. The result reaches native code later through
     * onGalleryPermissionRequested.
     */
    static void requestGalleryPermission() {
        BaseMain.getInstance().runOnUiThread(
                new Runnable() {
                    public void run() {
                        try {
                            NativeGallery.requestPermission(mContext);
                        } catch (Exception e) {
                            MyLog.i(TAG, "requestGalleryPermission error: " + e);
                            e.printStackTrace();
                        }
                    }
                } );
    }

    /**
     * Runs the save on the UI thread. Success or failure is reported through onGalleryImageSaved,
     * except when an exception is caught here, in which case it is only logged.
     */
    static void saveImageToGallery(final String imagePath) {
        BaseMain.getInstance().runOnUiThread(
                new Runnable() {
                    public void run() {
                        try {
                            NativeGallery.saveMedia(mContext, imagePath, true);
                        } catch (Exception e) {
                            MyLog.i(TAG, "saveImageToGallery error: " + e);
                            e.printStackTrace();
                        }
                    }
                } );
    }

    static void saveVideoToGallery(final String videoPath) {
        BaseMain.getInstance().runOnUiThread(
                new Runnable() {
                    public void run() {
                        try {
                            NativeGallery.saveMedia(mContext, videoPath, false);
                        } catch (Exception e) {
                            MyLog.i(TAG, "saveVideoToGallery error: " + e);
                            e.printStackTrace();
                        }
                    }
                } );
    }

    /**
     * Native callbacks taking 1 for success and 0 for failure. Java code calls them only from
     * runnables queued on the GL thread.
     */
    static native public void onGalleryImageSaved(int success);

    static native public void onGalleryVideoSaved(int success);

    static native public void onGalleryPermissionRequested(int success);

    public static String getPlatformName()
    {
      return ChannelManager.getInstance().ChannelName();
    }

    static String getAppHttplink() {
        return PlatformController.getAppHttplink();
    }

    static native public void setUrlParameters(String parameters);

    /**
     * The flags are captured as finals for the runnable. The boolean becomes 1 or 0, and isImage
     * picks the image or video callback.
     */
    static public void onMediaSaved(boolean isImage, final boolean success) {
        final boolean is_img = isImage;
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                int suc_int =  success? 1 :0;
                if(is_img) {
                    onGalleryImageSaved(suc_int);
                } else {
                    onGalleryVideoSaved(suc_int);
                }
            }
        });
    }

    /**
     * Hands the permission outcome to the GL thread as 1 or 0 before calling native code.
     */
    static public void onGalleryRequested(final boolean success) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                int suc_int =  success? 1 :0;
                onGalleryPermissionRequested(suc_int);
            }
        });

    }

    static public native void onScreenOrientationChanged();

    /**
     * The notch methods pass mContext as an Activity, so it must be one.
     */
    static public boolean hasNotchScreen() {
        return ZenCoreCocosWrapper.hasNotchScreen((Activity) mContext);
    }

    /**
     * True when either the global setting "force_black" or the secure setting
     * "display_notch_status" equals 1. A missing setting defaults to 0 and counts as not hidden.
     */
    static public boolean isHideNotchScreen(){
        int xiaomiForce = Settings.Global.getInt(mContext.getContentResolver(), "force_black", 0);
        int otherForce = Settings.Secure.getInt(mContext.getContentResolver(),  "display_notch_status", 0);

        boolean isXiaomiNotchHidden = xiaomiForce ==1 ;
        boolean isOtherNotchHidden = otherForce==1 ;

        return isXiaomiNotchHidden || isOtherNotchHidden;
    }

    static public int getNotchHeight() {
        return ZenCoreCocosWrapper.getNotchHeight((Activity) mContext);
    }

    static public void showNotchActivity() {
        ZenCoreCocosWrapper.showNotchActivity((Activity) mContext);
    }

}
