/*
 * Base class that each channel implementation extends. Subclasses must implement pay, may override
 * the no-op hooks, and report results through ChannelManager's on* callbacks. It also lets
 * ChannelManager invoke subclass methods by name through ChannelWrapper.callFunctionObject.
 */
package com.tortanix.channel.framework;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ChannelProtocol{
    /**
     * Set by subclasses. checkInit reports INIT_SUCCESS or INIT_FAIL from m_Init, and isLogin
     * returns m_IsLogin.
     */
    protected boolean m_Init = false;
    protected boolean m_IsLogin = false;
    protected Activity m_Activity;

    public abstract void pay(PayType payType, Map<String, String> params);

    /**
     * Prefers the sub-channel name when ChannelInfo has a non-empty one, otherwise uses the
     * top-level channel name.
     */
    public String getChannelName() {
        String name = ChannelWrapper.getChannelInfo().getSubChannelName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return ChannelWrapper.getChannelInfo().geChannelName();
    }

    public void init(Activity activity) {
        m_Activity = activity;
    }

    public void checkInit() {
	    if (m_Init) {
            ChannelManager.getInstance().onInitFinish(ChannelResult.INIT_SUCCESS, new BuilderData().setMsg("init success"));
        } else {
            ChannelManager.getInstance().onInitFinish(ChannelResult.INIT_FAIL, new BuilderData().setMsg("init fail"));
        }
    }

    /**
     * Checks public method names only, inherited ones included, so names such as pay or toString
     * also return true. Parameter lists are not compared.
     */
    public boolean isSupportFunction(String functionName) {
        Method[] methods = getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (method.getName().equals(functionName)) {
                return true;
            }
        }
        return false;
    }

    public void tryUpdate(String url) {}

    public void callFunction(String functionName) {
        ChannelWrapper.callFunctionObject(this, functionName, null, null);
    }

    /**
     * Converts the JSON to a string map and delegates, passing Map.class as the parameter type for
     * the named method.
     */
    public void callFunctionMap(String functionName, String jsonParams) {
        callFunctionMap(functionName, Utils.jsonStrToMap(jsonParams));
    }

    public void callFunctionMap(String functionName, Map<String, String> params) {
        ChannelWrapper.callFunctionObject(this, functionName, Map.class, params);
    }

    public Object callFunctionReturn(String functionName) {
        return ChannelWrapper.callFunctionObject(this, functionName, null, null);
    }

    public boolean isLogin() {
        return m_IsLogin;
    }

    /**
     * Only clears the local flag; no channel callback is made.
     */
    public void logout() {
        m_IsLogin = false;
    }

	public void requestProducts(String[] productIds) {}
    public void enterMain() {}
    public void consume(String jsonData) {}

    public void initApplication(Application application) {}
	public void getUnverifiedReceiptList() {}
}
