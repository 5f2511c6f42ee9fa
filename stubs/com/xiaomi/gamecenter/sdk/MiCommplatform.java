/*
 * Stand-in for the Xiaomi game SDK (a billing and sign-in service that cannot be had here).
 * Login succeeds with an account made from the device's ids; payment answers unpaid (a cancel code)
 * unless a test's own call to setNextPayResult sets the next answer; exit is always confirmed. Only a
 * test's own call to setNextLoginResult makes the next login fail.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform
{
    private static final String TAG = "MiCommplatform(stand-in)";
    /** The SDK's code for a payment the player cancelled. */
    public static final int PAY_CANCEL = -18004;
    public static final int EXIT_CONFIRMED = 10001;

    private static final MiCommplatform sInstance = new MiCommplatform();
    private static Integer sNextPayResult = null;
    private static int sNextLoginResult = 0;

    private MiAccountInfo mAccount;

    public static MiCommplatform getInstance()
    {
        return sInstance;
    }

    /** Only a test's own call makes the next payment answer something other than unpaid. */
    public static synchronized void setNextPayResult(int code)
    {
        sNextPayResult = code;
    }

    public static synchronized void setNextLoginResult(int code)
    {
        sNextLoginResult = code;
    }

    public void onUserAgreed(Activity activity)
    {
        Log.i(TAG, "onUserAgreed " + activity);
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener)
    {
        String uid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uid == null)
        {
            uid = Integer.toHexString(Build.FINGERPRINT.hashCode());
        }
        int code;
        synchronized (MiCommplatform.class)
        {
            code = sNextLoginResult;
            sNextLoginResult = 0;
        }
        if (code == 0)
        {
            mAccount = new MiAccountInfo(uid, UUID.nameUUIDFromBytes((uid + ":" + System.nanoTime()).getBytes()).toString());
        }
        Log.i(TAG, "miLogin uid=" + uid + " -> " + code);
        listener.finishLoginProcess(code, code == 0 ? mAccount : null);
    }

    public MiAccountInfo getMiAccountInfo()
    {
        return mAccount;
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener)
    {
        int code;
        synchronized (MiCommplatform.class)
        {
            code = sNextPayResult != null ? sNextPayResult : PAY_CANCEL;
            sNextPayResult = null;
        }
        Log.i(TAG, "miUniPay order=" + buyInfo.getCpOrderId() + " amount=" + buyInfo.getAmount() + " -> " + code);
        listener.finishPayProcess(code);
    }

    public void miAppExit(Activity activity, OnExitListner listener)
    {
        Log.i(TAG, "miAppExit");
        listener.onExit(EXIT_CONFIRMED);
    }
}
