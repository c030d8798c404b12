package npc.sdk.crasher;

import java.util.ArrayList;

import npc.sdk.crasher.proto.AppInfo;
import npc.sdk.crasher.proto.NetInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values shared by every record. Net and app info are filled by ReporterHandler when first needed.
 */
public class GlobalValue {
    private static GlobalValue instance;
    /**
     * Time (ms) the reporter's values were loaded, sent as the "tm" breadcrumb.
     */
    public static long startTime = System.currentTimeMillis();
    public static final BreadList breadList = new BreadList();

    public String appkey = "";
    public String userinfo = "";
    NetInfo netInfo;
    AppInfo appInfo;

    public static synchronized GlobalValue getInstance() {
        if (instance == null) {
            instance = new GlobalValue();
        }
        return instance;
    }

    public NetInfo getNetInfo() {
        return netInfo;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Breadcrumbs, newest first.
     */
    public static class BreadList extends ArrayList<Breadcrumb> {
        /**
         * One entry per name, holding its newest value.
         */
        public JSONObject toJSONObject() throws JSONException {
            JSONObject json = new JSONObject();
            for (Breadcrumb crumb : this) {
                if (!json.has(crumb.name)) {
                    json.put(crumb.name, crumb.value);
                }
            }
            return json;
        }
    }
}
