package npc.sdk.crasher.proto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "data" part of a report, made from a Record by CommitUtil.
 */
public class RecordSubmit {
    private String a, b, log, d, f, g, h, userLog;
    private JSONArray i, threads;

    /** Network. */
    public void setA(String a) { this.a = a; }
    /** Activity name. */
    public void setB(String b) { this.b = b; }
    /** URL-encoded stack trace. */
    public void setLog(String log) { this.log = log; }
    /** Time in seconds. */
    public void setD(String d) { this.d = d; }
    /** Log lines. */
    public void setI(JSONArray i) { this.i = i; }
    /** Stacks of all threads. */
    public void b(JSONArray threads) { this.threads = threads; }
    /** User log. */
    public void d(String userLog) { this.userLog = userLog; }
    /** Code. */
    public void setF(String f) { this.f = f; }
    /** Custom extra. */
    public void setH(String h) { this.h = h; }
    /** Extra array. */
    public void setG(String g) { this.g = g; }

    public JSONObject toNormal() throws JSONException {
        return common().put("ul", userLog);
    }

    public JSONObject toExcption() throws JSONException {
        return common().put("ths", threads).put("cus", h);
    }

    private JSONObject common() throws JSONException {
        return new JSONObject().put("nw", a).put("act", b).put("log", log).put("tm", d).put("lc", i)
                .put("code", f).put("ext", g);
    }
}
