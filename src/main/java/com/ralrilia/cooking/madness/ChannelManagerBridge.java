/*
 * Exposes the ChannelManager singleton through static methods; each forwards its arguments
 * unchanged and returns the manager's result as it is, so callers need no instance.
 */
package com.ralrilia.cooking.madness;

import com.tortanix.channel.framework.ChannelManager;

public class ChannelManagerBridge {

    // 获取渠道SDK名称
    public static String getChannelName() {
        return ChannelManager.getInstance().ChannelName();
    }

    // 获取渠道SDK配置参数
    public static String getChannelParams() {
        return ChannelManager.getInstance().getChannelParams();
    }

    // 判断渠道SDK是否支持某项功能yes为支持，no为不支持
    public static boolean isSupportFunction(String func) {
        // Returns a Java boolean true or false.
        return ChannelManager.getInstance().isSupportFunction(func);
    }

    // 调用渠道SDK某项功能，不需要返回值
    public static void callFunction(String func) {
        ChannelManager.getInstance().callFunction(func);
    }

    // 调用渠道SDK某项功能，返回一个布尔值
    public static boolean callFunctionReturnBoolean(String func) {
        return ChannelManager.getInstance().callFunctionReturnBoolean(func);
    }

    // 调用渠道SDK某项功能，返回一个字符串
    public static String callFunctionReturnString(String func) {
        return ChannelManager.getInstance().callFunctionReturnString(func);
    }

    // 调用渠道SDK某项功能，返回一个整型数据
    public static int callFunctionReturnInt(String func) {
        return ChannelManager.getInstance().callFunctionReturnInt(func);
    }

    // 调用渠道SDK某项功能，带参数
    public static void callFunctionMap(String func, String jsonMap) {
        // jsonMap is passed through as a string and is not parsed here.
        ChannelManager.getInstance().callFunctionMap(func, jsonMap);
    }

}
