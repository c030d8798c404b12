// Stand-in for Xiaomi's game SDK (com.xiaomi.gamecenter.sdk), which no registry serves: the app's key and id.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {
    public String appKey, appId;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
