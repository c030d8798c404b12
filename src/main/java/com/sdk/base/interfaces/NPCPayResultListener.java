package com.sdk.base.interfaces;

public interface NPCPayResultListener {
    /**
     * code 0 is paid.
     */
    void onPayResult(int code, Object data);
}
