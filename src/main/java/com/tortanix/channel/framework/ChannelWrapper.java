/*
 * Holds process-wide static state for the channel layer: the context and main-thread handler set
 * by init, the environment and ChannelInfo filled by analysisChannelInfo from manifest meta-data
 * and the channel.json asset, and two callback lists. The lifecycle methods pass each event to
 * every registered IActivityCallback or IApplicationCallBack in registration order. Calling init
 * first matters for runOnMainThread, because without the handler a Runnable runs only when the
 * stored context is an Activity. The class also offers asset reading, reflective one-argument
 * method calls, and a routine that finishes the activity and kills the app's processes.
 */
package com.tortanix.channel.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ChannelWrapper
{
    private static final String CHANNEL_CONFIG = "channel.json";

    /**
     * Null until analysisChannelInfo has read the manifest; after that it is Production unless the
     * meta-data names another known environment.
     */
    private static EnvType m_EnvType;
    protected static Handler sMainThreadHandler;
    static Context sContext;
    /**
     * Stays null until the first successful read of channel.json, so getChannelInfo returns null
     * before that.
     */
    private static ChannelInfo m_ChannelInfo = null;

    /**
     * Registrations are only appended and never removed, so a callback added twice is notified
     * twice. Vector synchronizes each add, get and size call, but not a whole dispatch loop.
     */
    private static Vector<IActivityCallback> m_ActivityCallback = new Vector<IActivityCallback>();
    private static Vector<IApplicationCallBack> m_ApplicationCallBack = new Vector<IApplicationCallBack>();

    public static Context getContext()
    {
        return sContext;
    }

    public static ChannelInfo getChannelInfo(){ return m_ChannelInfo; }

    public static EnvType getEnvType(){ return m_EnvType; }

    public static void init(Context context)
    {
        // The context is replaced on every call, while the handler is created once and then kept.
        sContext = context;

        if (sMainThreadHandler == null)
        {
            sMainThreadHandler = new Handler(Looper.getMainLooper());
        }
    }

    static public void runOnMainThread(Runnable r)
    {
        // Once init has run, the Runnable is always posted, so even a call made on the main thread
        // runs it later rather than at once.
        if (sMainThreadHandler != null)
        {
            sMainThreadHandler.post(r);
        }
        else
        {
            // Without init, the Runnable runs only if the stored context is an Activity; otherwise
            // it is dropped and no error is raised.
            if ((sContext != null) && (sContext instanceof Activity))
            {
                ((Activity) sContext).runOnUiThread(r);
            }
        }
    }

    /**
     * The environment comes from manifest meta-data, and missing meta-data or an unknown name falls
     * back to Production. If the package lookup fails, m_EnvType keeps its previous value.
     * m_ChannelInfo is replaced only after channel.json has been read.
     */
    public static void analysisChannelInfo(Context context) throws Exception
    {
        try
        {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String strEnv = appInfo.metaData == null ? null : appInfo.metaData.getString("com.tortanix.channel.env");

            m_EnvType = EnvType.forName(strEnv);
            if(m_EnvType == null){
                m_EnvType = EnvType.Production;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        String strChannelInfo = getAssetFileStr(context, CHANNEL_CONFIG);
        if (strChannelInfo == null)
        {
            throw new Exception("analysisChannelInfo parse error");
        }
        m_ChannelInfo = new ChannelInfo();
        m_ChannelInfo.parseData(strChannelInfo);
    }

    /**
     * Lines are joined without separators, so "a\nb" becomes "ab". Returns null if the asset cannot
     * be opened or read.
     */
    public static String getAssetFileStr(Context context, String strName)
    {
        StringBuilder builder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(strName))))
        {
            String line;
            while ((line = bf.readLine()) != null)
            {
                builder.append(line);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return builder.toString();
    }

    public static void exitGameProcess(Context context)
    {
        try
        {
            ArrayList<Integer> pids = new ArrayList<>();
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = getRunningAppProcessInfoIterator(context);
            // 获得所有进程pid
            if (iterator != null)
            {
                String pkName = context.getPackageName();
                while (iterator.hasNext())
                {
                    ActivityManager.RunningAppProcessInfo next = iterator.next();
                    // Only processes whose name exactly equals the package name are collected, so
                    // a process named like "com.example:remote" is skipped.
                    if (next.processName.equals(pkName))
                    {
                        pids.add(next.pid);
                    }
                }
            }

            if (context instanceof Activity)
            {
                Activity activity = (Activity) context;
                // The activity is finished before any process is killed; the isFinishing check
                // avoids calling finish again on an activity that is already closing.
                if (!activity.isFinishing())
                {
                    activity.finish();
                }
            }

            // 杀死所有进程
            for (int pid : pids)
            {
                if (pid != 0)
                {
                    android.os.Process.killProcess(pid);
                }
            }

            // System.exit handles the case where the current process was not among the collected
            // pids. Any exception thrown along the way is swallowed.
            System.exit(0);

        }
        catch (Exception e)
        {
        }
    }

    private static Iterator<ActivityManager.RunningAppProcessInfo> getRunningAppProcessInfoIterator(Context context)
    {
        // 获取activity管理对象
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 获取所有正在运行的进程
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();
        // 判断集合是否为空，即是否存在正在允许的进程
        if (appProcessInfos == null || appProcessInfos.isEmpty())
        {
            // Null stands for an empty or missing list; the caller then collects no pids but still
            // finishes the activity and exits.
            return null;
        }
        return appProcessInfos.iterator();
    }

    /**
     * Finds the method by name and an optional single parameter type through getDeclaredMethod,
     * then invokes it with pvalue, or with no arguments when pvalue is null. A null receiver, a
     * missing method or any reflective failure (printed) all return null, which callers cannot
     * tell apart from a void method or one that returned null.
     */
    public static Object callFunctionObject(Object receiver, String method, Class<?> ptype
            , Object pvalue
    )
    {
        if(receiver == null)
        {
            return null;
        }

        try
        {
            Method met = getDeclaredMethod(receiver, method, ptype);
            if(met == null)
            {
                throw new NoSuchMethodException(method);
            }
            // A null pvalue selects the no-argument invoke even when ptype is set; a one-parameter
            // method then throws IllegalArgumentException, which is caught below.
            if(pvalue != null)
            {
                return met.invoke(receiver, pvalue);
            }
            return met.invoke(receiver);
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Walks from the object's class up through its superclasses, stopping before Object, and
     * returns the first declared match. getDeclaredMethod sees private and protected methods but
     * not inherited ones, which is why the walk is needed. Methods declared only on Object or on
     * interfaces are never found.
     */
    private static Method getDeclaredMethod(Object object, String method, Class<?> parameterType){
        for(Class<?> clazz = object.getClass() ; clazz != null && clazz != Object.class ; clazz = clazz.getSuperclass())
        {
            try
            {
                if(parameterType != null) {
                    return clazz.getDeclaredMethod(method, parameterType);
                }
                else{
                    return clazz.getDeclaredMethod(method);
                }
            }
            catch (Exception e)
            {

            }
        }
        return null;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The size is read again on each pass, so a callback registered during dispatch is called
        // in the same loop. Every forwarding method below uses the same pattern.
        for (int i = 0; i < m_ActivityCallback.size(); i++)
        {
            m_ActivityCallback.get(i).onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        for (int i = 0; i < m_ActivityCallback.size(); i++)
        {
            m_ActivityCallback.get(i).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void onPause()
    {
        for (int i = 0; i < m_ActivityCallback.size(); i++)
        {
            m_ActivityCallback.get(i).onPause();
        }
    }

    public static void onResume()
    {
        for (int i = 0; i < m_ActivityCallback.size(); i++)
        {
            m_ActivityCallback.get(i).onResume();
        }
    }

    public static void onNewIntent(Intent intent)
    {
        for (int i = 0; i < m_ActivityCallback.size(); i++)
        {
            m_ActivityCallback.get(i).onNewIntent(intent);
        }
    }

    public static void onStop()
    {
        for (int i = 0; i < m_ActivityCallback.size(); i++)
        {
            m_ActivityCallback.get(i).onStop();
        }
    }

    public static void onDestroy()
    {
        for (int i = 0; i < m_ActivityCallback.size(); i++)
        {
            m_ActivityCallback.get(i).onDestroy();
        }
    }

    public static void onRestart()
    {
        for (int i = 0; i < m_ActivityCallback.size(); i++)
        {
            m_ActivityCallback.get(i).onRestart();
        }
    }

    public static void setActivityCallback(IActivityCallback callback)
    {
        m_ActivityCallback.add(callback);
    }

    public static void onTerminate()
    {
        // Application callbacks receive only onTerminate and are kept in a list separate from the
        // activity callbacks.
        for (int i = 0; i < m_ApplicationCallBack.size(); i++)
        {
            m_ApplicationCallBack.get(i).onTerminate();
        }
    }

    public static void setApplicationCallback(IApplicationCallBack callback)
    {
        m_ApplicationCallBack.add(callback);
    }
}
