package com.brilano.tortanix;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Base of the game activity: the Cocos2d-x activity the TortaNix SDK builds on.
 */
public abstract class ZenCocos2dxActivity extends Cocos2dxActivity {
}
