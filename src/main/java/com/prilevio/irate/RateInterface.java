/*
 * Declares one static native hook whose body is implemented in native code through JNI; the class
 * holds no state.
 */
package com.prilevio.irate;

public class RateInterface {
    //jni方法：给与游戏奖励
    public static native void getRateGift();

}
