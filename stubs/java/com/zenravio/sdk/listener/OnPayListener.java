// Stand-in for the pay listener of the maker's NPC account SDK (see NPCSdkManager), which is not in the tree.
package com.zenravio.sdk.listener;

import com.zenravio.sdk.domain.PaycallBack;

public interface OnPayListener {
    void PayEnd(PaycallBack paycallback);
}
