package com.zenravio.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network the device is on, as the analytics reports name it.
 */
public class HardwareState {
    /**
     * "mobile" or "wifi" for an active network (every non-mobile one counts as wifi), "unknown"
     * without one.
     */
    public static String getNetworkState(Activity activity) {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null) {
            return "unknown";
        }
        return "mobile".equalsIgnoreCase(info.getTypeName()) ? "mobile" : "wifi";
    }
}
