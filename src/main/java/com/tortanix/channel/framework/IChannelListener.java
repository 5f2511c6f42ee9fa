package com.tortanix.channel.framework;

/**
 * Results of the channel SDK. ChannelManager calls each method on a thread of its own.
 */
public interface IChannelListener
{
    void onPayFinished(String payType, int code, String msg);

    void onConsume(int code, String msg);

    void onReceiveProducts(int code, String data, String msg);

    void onInitFinished(int code, String msg);

    void onLoginFinished(int code, String msg);

    void onGameServiceCallBack(int code, String msg);

    void onUnverifiedReceiptProducts(String payType, int code, String msg);
}
