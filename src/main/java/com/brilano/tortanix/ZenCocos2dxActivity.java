package com.brilano.tortanix;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Base of the game activity: the Cocos2d-x activity the TortaNix SDK builds on. It hands the
 * activity's lifecycle to TortaNix; onCreate and onNewIntent are handed on by the game activity.
 */
public abstract class ZenCocos2dxActivity extends Cocos2dxActivity {
    @Override
    protected void onStart() {
        super.onStart();
        TortaNix.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TortaNix.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        TortaNix.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        TortaNix.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A duplicate launch, closed before it reached Initialize, leaves the game's SDK running.
        if (TortaNix.getActivity() == this) {
            TortaNix.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TortaNix.onActivityResult(requestCode, resultCode, data);
    }
}
