package npc.sdk.crasher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the device and thread state that goes into a record.
 */
public class CrashUtil {
    private static final Set<Thread> reporterThreads = Collections.synchronizedSet(new HashSet<Thread>());

    /**
     * Marks a thread (null: the calling one) as busy reporting, so threadStatckTraces leaves it out.
     */
    public static void addThreadMonitor(Thread thread) {
        reporterThreads.add(thread == null ? Thread.currentThread() : thread);
    }

    /**
     * Storage in bytes: asd/tsd available/total on external storage, assd/tssd on the data
     * partition; mem is the available memory.
     */
    public static JSONObject deviceStatu(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        StatFs sd = new StatFs(Environment.getExternalStorageDirectory().getPath());
        StatFs data = new StatFs(Environment.getDataDirectory().getPath());
        json.put("asd", sd.getAvailableBytes());
        json.put("tsd", sd.getTotalBytes());
        json.put("assd", data.getAvailableBytes());
        json.put("tssd", data.getTotalBytes());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        json.put("mem", memory.availMem);
        return json;
    }

    /**
     * The last 200 lines of this process's logcat as JSON-array text ("[]" if logcat can't run).
     */
    public static String fecthLog(Context context) {
        JSONArray lines = new JSONArray();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "200"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                lines.put(line);
            }
            reader.close();
        } catch (IOException e) {
            LogUtil.Err("CrashUtil", "logcat: " + e);
        }
        return lines.toString();
    }

    /**
     * One entry per live thread other than the reporter's own: its name, then its frames.
     */
    public static JSONArray threadStatckTraces() {
        JSONArray array = new JSONArray();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (reporterThreads.contains(entry.getKey())) {
                continue;
            }
            StringBuilder text = new StringBuilder(entry.getKey().getName());
            for (StackTraceElement element : entry.getValue()) {
                text.append("\n\tat ").append(element);
            }
            array.put(text.toString());
        }
        return array;
    }

    /**
     * The class name of the activity in front, else of the context.
     */
    public static String activityName(Context context) {
        Activity top = CrashExceptionHandler.getTopActivity();
        return (top != null ? top : context).getClass().getName();
    }
}
