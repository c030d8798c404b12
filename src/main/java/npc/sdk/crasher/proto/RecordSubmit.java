package npc.sdk.crasher.proto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "data" part of a report, made from a Record by CommitUtil.
 */
public class RecordSubmit {
    private String net, activity, log, time, code, extra, custom, userLog;
    private JSONArray logcat, threads;

    /** Network. */
    public void setNet(String net) { this.net = net; }
    /** Activity name. */
    public void setActivity(String activity) { this.activity = activity; }
    /** URL-encoded stack trace. */
    public void setLog(String log) { this.log = log; }
    /** Time in seconds. */
    public void setTime(String time) { this.time = time; }
    /** Log lines. */
    public void setLogcat(JSONArray logcat) { this.logcat = logcat; }
    /** Stacks of all threads. */
    public void setThreads(JSONArray threads) { this.threads = threads; }
    /** User log. */
    public void setUserLog(String userLog) { this.userLog = userLog; }
    /** Code. */
    public void setCode(String code) { this.code = code; }
    /** Custom extra. */
    public void setCustom(String custom) { this.custom = custom; }
    /** Extra array. */
    public void setExtra(String extra) { this.extra = extra; }

    public JSONObject toNormal() throws JSONException {
        return common().put("ul", userLog);
    }

    public JSONObject toException() throws JSONException {
        return common().put("ths", threads).put("cus", custom);
    }

    private JSONObject common() throws JSONException {
        return new JSONObject().put("nw", net).put("act", activity).put("log", log).put("tm", time).put("lc", logcat)
                .put("code", code).put("ext", extra);
    }
}
