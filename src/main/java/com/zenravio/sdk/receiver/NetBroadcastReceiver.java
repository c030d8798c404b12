package com.zenravio.sdk.receiver;

/**
 * Whether a network is up, as GameSocket.netEnable reads it. Nothing in this build registers a
 * connectivity receiver, so it stays true.
 */
public class NetBroadcastReceiver {
    public static boolean netEnable = true;
}
