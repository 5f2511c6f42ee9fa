package com.tortanix.channel.framework;

/**
 * Application events for channel protocols, registered through ChannelWrapper.setApplicationCallback.
 */
public interface IApplicationCallBack
{
    void onTerminate();
}
