/*
 * Wraps android.util.Log. Info and Err take the caller's tag, while Log and logRecord always use
 * "CrashHandler".
 */
package npc.sdk.crasher;

import android.content.Context;
import android.util.Log;

import npc.sdk.crasher.db.Record;

public class LogUtil {
    private static final String TAG = "CrashHandler";

    public static void Info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void Log(String msg) {
        Log.d(TAG, msg);
    }

    public static void Err(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Prints what a record was made from.
     */
    public static void logRecord(Context context, int code, int tag, String userLog, String trace, Record record) {
        // Only the record's time is read from it. The code, tag, user log and trace print as
        // given, and a null userLog or trace prints as "null".
        Log.i(TAG, context.getPackageName() + " code=" + code + " tag=" + tag + " time=" + record.getTime());
        Log.i(TAG, "user log: " + userLog);
        Log.i(TAG, "trace: " + trace);
    }
}
