package com.tortanix.channel.framework;

import android.content.Intent;

/**
 * Lifecycle relay from the game activity to channel protocols, registered through
 * ChannelWrapper.setActivityCallback.
 */
public interface IActivityCallback
{
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onPause();

    void onResume();

    void onNewIntent(Intent intent);

    void onStop();

    void onDestroy();

    void onRestart();
}
