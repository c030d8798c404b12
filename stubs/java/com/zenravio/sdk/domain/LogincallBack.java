// Stand-in for the login answer of the maker's NPC account SDK (see NPCSdkManager), which is not in the tree.
package com.zenravio.sdk.domain;

public class LogincallBack {
    private final String userId;
    private final String[] argsArr;

    public LogincallBack(String userId, String[] argsArr) {
        this.userId = userId;
        this.argsArr = argsArr;
    }

    public String getUserId() {
        return userId;
    }

    public String[] getArgsArr() {
        return argsArr;
    }
}
