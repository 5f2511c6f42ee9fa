/*
 * Stand-in for the Cocos2d-x engine's JS bridge. There is no JS engine: each script is recorded as a
 * call "evalString" in NativeCalls (a log line and a list tests can read) and 0 is returned.
 */
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {
    public static int evalString(String value) {
        NativeCalls.record("evalString", new String[] { value });
        return 0;
    }
}
