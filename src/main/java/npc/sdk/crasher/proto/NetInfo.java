/*
 * Reads the type and subtype names of the active network at construction and returns them as a
 * two-field JSON object.
 */
package npc.sdk.crasher.proto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network the device was on when the reporter first needed it.
 */
public class NetInfo {
    private String type = "";
    private String subtype = "";

    public NetInfo(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // With no active network both names stay empty strings, so toJson always writes both keys.
        if (info != null) {
            type = info.getTypeName();
            subtype = info.getSubtypeName();
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("subtype", subtype);
        return json;
    }
}
