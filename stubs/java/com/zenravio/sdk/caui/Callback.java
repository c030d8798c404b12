// Stand-in for the callback type of the maker's NPC account SDK (see NPCSdkManager), which is not in the tree.
package com.zenravio.sdk.caui;

public interface Callback {
    void operate(String type, Object[] args);
}
