// Stand-in for Xiaomi's game SDK (com.xiaomi.gamecenter.sdk), which no registry serves: the app's key and id, which
// the stand-in needs not keep.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {
    public void setAppKey(String appKey) {
    }

    public void setAppId(String appId) {
    }
}
