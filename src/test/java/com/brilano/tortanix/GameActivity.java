package com.brilano.tortanix;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.ralrilia.cooking.madness.ChannelCallBack;
import com.tortanix.channel.framework.ChannelManager;
import com.tortanix.channel.framework.ChannelWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test game activity: the channel and TortaNix setup of Main and BaseMain (which join later).
 */
public class GameActivity extends ZenCocos2dxActivity implements ZenGameListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ChannelWrapper.init(this);
        ChannelManager.getInstance().init(this);
        super.onCreate(savedInstanceState);
        TortaNix.Initialize(this, this, new TortaNix.Config(""));
        ChannelManager.getInstance().setChannelListener(new ChannelCallBack());
    }

    @Override
    public FrameLayout getFrameLayout() {
        return mFrameLayout;
    }

    @Override
    public void runOnJavaThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * Waits (5 s at most) until the GL thread has run everything queued so far.
     */
    public static void awaitGLThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TortaNix.AsyncRunOnGLThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
