package npc.sdk.crasher.db;

/**
 * One crash as collected by CommitUtil.makeRecord and stored by CrashDB. log (log lines) and
 * threads (thread stacks) hold JSON-array text, extra the extra array, net and deviceStatu
 * JSON-object text; trace (stack trace) and userLog are URL-encoded.
 */
public class Record {
    String code, time, tag, pro, appInfo, deviceStatu, threads, userLog, net, activity, trace, log, extra, custom;
    int uploadNum, uploadType;

    public String getTAG() { return tag; }
    public String getAppInfo() { return appInfo; }
    /** Time in seconds. */
    public String getTime() { return time; }
    public String getCode() { return code; }
    /** Protocol version. */
    public String getPro() { return pro; }
    public String getThreads() { return threads; }
    public String getUserLog() { return userLog; }
    public String getDeviceStatu() { return deviceStatu; }
    public String getNet() { return net; }
    public String getActivity() { return activity; }
    public String getTrace() { return trace; }
    public String getLog() { return log; }
    /** Custom extra of the caller. */
    public String getCustom() { return custom; }
    /** Extra array. */
    public String getExtra() { return extra; }

    public void setCode(String code) { this.code = code; }
    public void setTime(String time) { this.time = time; }
    public void setTAG(String tag) { this.tag = tag; }
    public void setPro(String pro) { this.pro = pro; }
    public void setAppInfo(String appInfo) { this.appInfo = appInfo; }
    public void setDeviceStatu(String deviceStatu) { this.deviceStatu = deviceStatu; }
    public void setThreads(String threads) { this.threads = threads; }
    public void setUserLog(String userLog) { this.userLog = userLog; }
    public void setNet(String net) { this.net = net; }
    public void setActivity(String activity) { this.activity = activity; }
    public void setTrace(String trace) { this.trace = trace; }
    public void setLog(String log) { this.log = log; }
    public void setExtra(String extra) { this.extra = extra; }
    public void setCustom(String custom) { this.custom = custom; }
    /** Number of upload attempts. */
    public void setUploadNum(int uploadNum) { this.uploadNum = uploadNum; }
    /** Upload type (ParamPref.getUploadType). */
    public void setUploadType(int uploadType) { this.uploadType = uploadType; }
}
