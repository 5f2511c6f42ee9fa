/* Stand-in for the Xiaomi game SDK: see MiCommplatform. */
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner
{
    void onExit(int code);
}
