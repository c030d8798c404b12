package npc.sdk.crasher.db;

/**
 * One crash as collected by CommitUtil.makeRecord and stored by CrashDB. m (log lines) and g
 * (thread stacks) hold JSON-array text, n the extra array, j (network) and deviceStatu
 * JSON-object text; l (stack trace) and h (user log) are URL-encoded.
 */
public class Record {
    String b, time, tag, pro, appInfo, deviceStatu, g, h, j, k, l, m, n, s;
    int uploadNum, uploadType;

    public String getTAG() { return tag; }
    public String getAppInfo() { return appInfo; }
    /** Time in seconds. */
    public String a() { return time; }
    /** Code. */
    public String b() { return b; }
    /** Protocol version. */
    public String e() { return pro; }
    public String g() { return g; }
    public String h() { return h; }
    /** Device status. */
    public String i() { return deviceStatu; }
    public String j() { return j; }
    public String k() { return k; }
    public String l() { return l; }
    public String m() { return m; }
    /** Custom extra of the caller. */
    public String q() { return s; }
    /** Extra array. */
    public String r() { return n; }

    public void setB(String b) { this.b = b; }
    public void setTime(String time) { this.time = time; }
    public void setTAG(String tag) { this.tag = tag; }
    public void setPro(String pro) { this.pro = pro; }
    public void setAppInfo(String appInfo) { this.appInfo = appInfo; }
    public void setDeviceStatu(String deviceStatu) { this.deviceStatu = deviceStatu; }
    public void g(String g) { this.g = g; }
    public void h(String h) { this.h = h; }
    public void setJ(String j) { this.j = j; }
    public void setK(String k) { this.k = k; }
    public void setL(String l) { this.l = l; }
    public void setM(String m) { this.m = m; }
    public void setN(String n) { this.n = n; }
    public void setS(String s) { this.s = s; }
    /** Number of upload attempts. */
    public void b(int uploadNum) { this.uploadNum = uploadNum; }
    /** Upload type (ParamPref.getUploadType). */
    public void c(int uploadType) { this.uploadType = uploadType; }
}
