package platform.common;

import android.content.Context;

/**
 * One string value under a key in a named SharedPreferences file.
 */
public class SharedPreferencesUtil {
    public static void save(Context context, String name, String key, String value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * null when the key was never saved.
     */
    public static String find(Context context, String name, String key) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
    }
}
