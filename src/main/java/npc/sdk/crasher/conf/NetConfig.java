package npc.sdk.crasher.conf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Where crash reports go and whether they can go now.
 */
public class NetConfig {
    /**
     * Base address of the crash server, e.g. "http://host:port", set at Platform's start from the
     * string resource URL_listenCrash. Until it is set every upload fails and the record is stored
     * in CrashDB instead.
     */
    public static String host = "";

    public static String hostProtocol(String path) {
        return host + path;
    }

    public static boolean netConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
