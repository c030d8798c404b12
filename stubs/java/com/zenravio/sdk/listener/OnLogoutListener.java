// Stand-in for the logout listener of the maker's NPC account SDK (see NPCSdkManager), which is not in the tree.
package com.zenravio.sdk.listener;

public interface OnLogoutListener {
    void logoutSuccess(int code, String msg, String data);

    void logoutError(int code, String msg, String data);
}
