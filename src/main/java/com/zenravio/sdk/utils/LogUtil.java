package com.zenravio.sdk.utils;

import android.util.Log;

/**
 * The SDK's log lines, written to logcat under the caller's tag.
 */
public class LogUtil {
    public static void info(String tag, String msg) {
        Log.i(tag, "" + msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, "" + msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, "" + msg);
    }
}
