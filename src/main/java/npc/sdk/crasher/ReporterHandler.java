/*
 * Builds the network and app descriptors from a context and stores them on the GlobalValue
 * singleton. Each call replaces the earlier value, and the getters return null until the matching
 * init has run.
 */
package npc.sdk.crasher;

import android.content.Context;

import npc.sdk.crasher.proto.AppInfo;
import npc.sdk.crasher.proto.NetInfo;

/**
 * Fills the shared descriptors of GlobalValue.
 */
public class ReporterHandler {
    public static void initNetInfo(Context context) {
        GlobalValue.getInstance().netInfo = new NetInfo(context);
    }

    public static void initAppInfo(Context context) {
        GlobalValue.getInstance().appInfo = new AppInfo(context);
    }
}
