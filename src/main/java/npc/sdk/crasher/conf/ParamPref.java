package npc.sdk.crasher.conf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reporter settings kept in the shared preferences "npc_crasher".
 */
public class ParamPref {
    private static final String NAME = "npc_crasher";

    /**
     * 0 sends a crash at once, 1 only stores it in CrashDB.
     */
    public static int getUploadType(Context context) {
        return prefs(context).getInt("upload_type", 0);
    }

    /**
     * Connect and read timeout of an upload in ms.
     */
    public static int getTimeout(Context context) {
        return prefs(context).getInt("timeout", 30 * 1000);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
