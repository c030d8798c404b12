// Stand-in for the login parameters of the maker's NPC account SDK (see NPCSdkManager), which is not in the tree.
package com.zenravio.sdk.caui;

public class CAParam {
    public String[] args;

    public void initParams(Object[] params) {
        args = new String[params == null ? 0 : params.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(params[i]);
        }
    }
}
