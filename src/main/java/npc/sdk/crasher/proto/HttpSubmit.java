package npc.sdk.crasher.proto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the crash server: an action and its post data.
 */
public class HttpSubmit {
    private String action;
    private String postData;

    public void setAction(String action) {
        this.action = action;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ac", action);
        json.put("data", postData);
        return json;
    }
}
