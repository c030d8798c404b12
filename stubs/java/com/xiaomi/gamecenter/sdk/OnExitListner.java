// Stand-in for Xiaomi's game SDK (com.xiaomi.gamecenter.sdk), which no registry serves: the exit callback.
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
