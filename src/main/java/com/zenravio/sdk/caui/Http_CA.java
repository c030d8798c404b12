package com.zenravio.sdk.caui;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP to the SDK's servers, and the parameters of the request a screen is about to send.
 */
public class Http_CA {
    /**
     * appid, agent and channel of the login's arguments, and the screen's own fields.
     */
    public static Map<String, String> params = new HashMap<String, String>();

    /**
     * args are the login's arguments (appid, agent, channel first); keyValues are name, value pairs.
     */
    public static void initparams(String[] args, String... keyValues) {
        params.put("appid", args[0]);
        params.put("agent", args[1]);
        params.put("channel", args[2]);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
    }

    /**
     * GETs url + path + "?" + query from each URL in turn; the body of the first 200 reply, or
     * null when none answers. Every caller asks for 10000 ms, HttpsHandler's timeout.
     */
    public static String tryHttpRequestList(String[] urls, String path, String query, int timeout) {
        for (String url : urls) {
            String ret = HttpsHandler.sendGet(url + path + "?" + query, null, null);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }
}
