package platform.network;

import org.json.JSONObject;

/**
 * Settings from the account server: the environment of the init reply (GameSocket) and the
 * "android" section of its app config.
 */
public class GlobalConfig {
    public static String model;
    public static String releaseVersion;
    public static boolean enableNpcLogin = false;

    public static void resetAppConfig(JSONObject android) {
        enableNpcLogin = android.optBoolean("enableNpcLogin", false);
    }
}
