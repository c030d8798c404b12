/*
 * Sends crash data to a server as a form-encoded HTTP POST and returns the reply text. report
 * wraps the body and the header from CommitUtil.messageHeader into two URL-encoded fields, then
 * calls urlPost. urlPost uses one timeout in milliseconds for both connecting and reading, sends
 * the body as UTF-8 and reads the reply as UTF-8. Any exception or non-200 status yields "", so a
 * caller cannot tell a failure from an empty reply.
 */
package npc.sdk.crasher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import npc.sdk.crasher.util.CommitUtil;

public class HttpHandler {
    private static final String TAG = "HttpHandler";

    /**
     * Posts body to url and returns the reply, or "" when the request fails.
     */
    public static String urlPost(String url, String body, int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("utf-8"));
            out.close();
            // Only status 200 counts. Any other code, including other 2xx codes, returns ""
            // without reading the reply.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the reply 4096 bytes at a time until read returns -1 at the end of the
            // stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toString("utf-8");
        } catch (Exception e) {
            LogUtil.Err(TAG, "post to " + url + " failed: " + e);
            return "";
        } finally {
            // Runs on every path, including the early return and the catch.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts body with the message header of the action as the form fields "header" and "data".
     */
    public static String report(String url, String body, String action, int timeout) {
        // The one-argument URLEncoder.encode uses the platform's default charset.
        return urlPost(url, "header=" + URLEncoder.encode(CommitUtil.messageHeader(action)) + "&data="
                + URLEncoder.encode(body), timeout);
    }
}
