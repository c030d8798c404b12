// Stand-in for the login answer of the maker's NPC account SDK (see NPCSdkManager), which is not in the tree. The
// stand-in SDK signs in through its login screen's onLoginSuccessSocket only, so it makes no LogincallBack.
package com.zenravio.sdk.domain;

public class LogincallBack {
    public String getUserId() {
        return null;
    }

    public String[] getArgsArr() {
        return null;
    }
}
