// Stand-in for the pay answer of the maker's NPC account SDK (see NPCSdkManager), which is not in the tree.
package com.zenravio.sdk.domain;

public class PaycallBack {
}
