// Stand-in for Xiaomi's game SDK (com.xiaomi.gamecenter.sdk), which no registry serves: an online order (Mi coins),
// which Agent_impl fills but never hands to the SDK, so the stand-in keeps nothing.
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfoOnline {
    public void setCpOrderId(String cpOrderId) {
    }

    public void setCpUserInfo(String cpUserInfo) {
    }

    public void setMiBi(int miBi) {
    }
}
