// Stand-in for Xiaomi's game SDK (com.xiaomi.gamecenter.sdk), which no registry serves: an online order (Mi coins).
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfoOnline {
    public String cpOrderId, cpUserInfo;
    public int miBi;

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setCpUserInfo(String cpUserInfo) {
        this.cpUserInfo = cpUserInfo;
    }

    public void setMiBi(int miBi) {
        this.miBi = miBi;
    }
}
