/*
 * A callback for the end of SDK setup, given a result code and message.
 */
package com.sdk.base.interfaces;

public interface NPCInitSDKListener {
    void onInitFinish(int code, String msg);
}
