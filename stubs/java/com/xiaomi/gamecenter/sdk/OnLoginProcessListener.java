// Stand-in for Xiaomi's game SDK (com.xiaomi.gamecenter.sdk), which no registry serves: the login callback.
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public interface OnLoginProcessListener {
    void finishLoginProcess(int code, MiAccountInfo accountInfo);
}
