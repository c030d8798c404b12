/*
 * Reports uncaught exceptions, then hands them to the handler that was the default when the
 * singleton was created. On a crash, submitCrashInfo starts a worker thread that builds a record
 * and either posts it or stores it, depending on the stored upload type. Meanwhile the crashing
 * thread polls the volatile crashInfpoReported flag every millisecond until the worker sets it.
 * reportRecord sends the new record together with the last pending stored submission and keeps the
 * local store in step with the server reply. After a report has finished, any further uncaught
 * exception kills the process straight away.
 */
package npc.sdk.crasher;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;

import com.kb.util.FileManager;
import com.kb.util.FileRecord;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import npc.sdk.crasher.conf.NetConfig;
import npc.sdk.crasher.conf.ParamPref;
import npc.sdk.crasher.db.Record;
import npc.sdk.crasher.db.StartDB;
import npc.sdk.crasher.proto.HttpSubmit;
import npc.sdk.crasher.util.CommitUtil;
import npc.sdk.crasher.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.Platform;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final static String TAG = "CrashHandlers:";
    /**
     * Lazily created singleton; once it exists, the context passed to later get calls is ignored.
     */
    private static CrashExceptionHandler handler_;
    private Context context_;

    private CrashExceptionHandler(Context context) {
        this.context_ = context;
        // Captured at construction, so the exception is passed on to whatever handler was the
        // default before this object was created.
        this.default_handler_ = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static CrashExceptionHandler get(Context context) {
        if (handler_ == null) {
            handler_ = new CrashExceptionHandler(context);
        }
        return handler_;
    }

    /**
     * Written by the worker thread and polled by the crashing thread, so volatile is needed for
     * the poller to see the write; nothing here resets it to false.
     */
    private volatile boolean crashInfpoReported = false;
    private boolean exceptionInfpoReported = false;

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Once a report has completed, a later uncaught exception skips both reporting and the
        // previous handler, and the process is killed.
        if (crashInfpoReported) {
            LogUtil.Info("CrashHandler", "Crash info is reported");
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            // Uncaught exceptions use code 0 and an empty extra; data is the stack trace as text.
            submitCrashInfo(0, StringUtil.descStackTrace(throwable), "", thread, throwable);
        }
    }

    public void submitCrashInfo(final int code, final String data, final String extra, Thread thread,
                                Throwable throwable) {
        // With no context, nothing is reported; the exception still goes on to the previous handler.
        if (context_ != null) {
            CrashUtil.addThreadMonitor(null);
            new Thread() {
                public void run() {
                    LogUtil.Log("*******************************************");
                    Record record = CommitUtil.makeRecord(CrashExceptionHandler.this.context_, code,
                            10, "", data, extra);
                    // Type 0 uploads through reportRecord, which sets the flag itself; type 1 only
                    // stores the record locally, and its finally sets the flag even if storing
                    // throws.
                    int type = ParamPref.getUploadType(context_);
                    LogUtil.Info(TAG, "upload_type >>>>" + type);
                    switch (type) {
                        case 0:
                            reportRecord(
                                    record);
                            break;
                        case 1:
                            try {
                                CommitUtil.storeSubmit(context_, record);
                            } catch (Exception e) {
                                reportException(e);
                            } finally {
                                crashInfpoReported = true;
                            }
                            break;
                    }
                    super.run();
                }
            }.start();

            // Block the crashing thread until the report has been handled
            while (crashInfpoReported != true) {
                try {
                    // Checks the flag once per millisecond; an interrupt is reported and the wait
                    // goes on.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    reportException(e);
                }

            }
            // A trace that contains "engine.e" also bumps the crashNum file.
            if (data.indexOf("engine.e")!=-1){
                String rootpath = Platform._this.gameBaseDir;
                String  text_side = "crashNum";
                String crashNumPath = rootpath + "/" + text_side;
                // num is fixed at "1", so the file is written with "2" (1 + 1) on each such crash.
                String num="1";
                Log.i(TAG,"num------------------"+num);
                try{
                    FileRecord.writeFile(""+(Integer.parseInt(num)+1),crashNumPath);
                }catch (Exception e){
                    Log.i(TAG,"re读取失败");
                    // If the write throws, the counter file is deleted.
                    FileManager.deleteDirs(crashNumPath);
                }

            }


        }
        // Reached after the report, or directly when there is no context, so the previous handler
        // still receives the exception when one exists.
        if (default_handler_ != null) {
            default_handler_.uncaughtException(thread, throwable);
        }
    }

    /**
     * Runs on the worker thread for upload type 0, and the crashing thread waits until this method
     * sets crashInfpoReported.
     */
    private void reportRecord(Record record) {
        HttpSubmit submit = new HttpSubmit();
        StartDB db = new StartDB(context_);
        // The last pending stored submission, if there is one, is sent in the same array as the
        // new record.
        HttpSubmit temp = db.getLastToSubmit();
        boolean isNetConnected = NetConfig.netConnected(context_);
        if (isNetConnected) {
            // The record tag is parsed as an integer: 11 sends the record as an exception and 10
            // as a normal submission; no other value sets an action or post data here.
            switch (Integer.valueOf(record.getTAG())) {
                case 11:
                    submit.setAction("exception");
                    submit.setPostData(CommitUtil.composeAsException(record));
                    break;
                case 10:
                    submit.setAction("submit");
                    submit.setPostData(CommitUtil.composeAsNormal(record));
                    break;
            }
            try {
                JSONArray array = new JSONArray();
                array.put(submit.toJSONObject());
                if (temp != null)
                    array.put(temp.toJSONObject());
                CrashUtil.addThreadMonitor(null);
                int maxTimeout = ParamPref.getTimeout(context_);
                // The array is serialised, Base64-encoded with the DEFAULT flags and URL-encoded,
                // then posted to /cpi/crashlog with the timeout from preferences.
                String post = HttpHandler.urlPost(NetConfig.hostProtocol("/cpi/crashlog"),
                        URLEncoder.encode(
                                Base64.encodeToString(array.toString().getBytes(), Base64.DEFAULT)), maxTimeout);
                LogUtil.Info(TAG, "崩溃上报》》》" + post);
                // An empty reply stores the new record for a later attempt and leaves the pending
                // submission in place.
                if (!TextUtils.isEmpty(post)) {
                    JSONObject object = new JSONObject(post);
                    // A non-zero ret stores the new record; with either ret value, db.remove(-1)
                    // runs when a pending submission was sent along.
                    if (object.getInt("ret") != 0) {
                        CommitUtil.storeSubmit(context_, record);
                        if (temp != null) {
                            db.remove(-1);
                        }
                    } else {
                        if (temp != null) {
                            db.remove(-1);
                        }
                    }
                } else {
                    CommitUtil.storeSubmit(context_, record);
                }
            } catch (JSONException e) {
                // A JSON failure, whether from building the array or from parsing the reply,
                // stores the record and reports the error on its own.
                CommitUtil.storeSubmit(context_, record);

                reportException(e);

            } finally {
                // Set in finally, so the waiting thread is released even when the upload or the
                // storing throws.
                crashInfpoReported = true;
            }
        } else {
            // When offline, the record is only stored, and the flag is still set, even if storing
            // throws, so the crashing thread is released.
            try {
                CommitUtil.storeSubmit(context_, record);
                LogUtil.Info("CrashHandler", "Current network is disconnected or disabled");
            } finally {
                crashInfpoReported = true;
            }
        }
    }

    /**
     * Posts the stack trace as {"et": trace} to /cpi/crash with "sdkcatch" and a timeout argument
     * of 30000; only a JSONException is caught, and it is logged.
     */
    public static void reportException(Exception e) {
        try {
            JSONObject object = new JSONObject();
            object.put("et", StringUtil.descStackTrace(e));
            HttpHandler.report(NetConfig.hostProtocol("/cpi/crash"), object.toString(), "sdkcatch", 30 * 1000);
            LogUtil.Err("CrashHandler-------", "Exception: " + object.toString());
        } catch (JSONException je) {
            LogUtil.Err("CrashHandler", "Exception: " + je.toString());
        }
    }

    // Finds the first non-paused activity through the hidden ActivityThread records
    public static Activity getTopActivity() {
        LogUtil.Info("activity", "[getTopActivity]");
        // Returns null when the activity map is empty, when every record is paused, or when any
        // reflective lookup or cast fails, because every exception is caught.
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null, new Object[]{});
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (ArrayMap<Object, Object>) activitiesField.get(activityThread);
            if (activities.size() < 1)
                return null;
            // "First" here follows the map's iteration order.
            Iterator<Object> it = activities.values().iterator();
            while (it.hasNext()) {
                Object activityRecord = it.next();
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Previous default handler, called last by submitCrashInfo; when it is null, the exception
     * goes no further.
     */
    private Thread.UncaughtExceptionHandler default_handler_;
    Thread thread1;
    Throwable throwable1;
}
