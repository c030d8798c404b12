/*
 * Tests analytics reporting against a loopback HTTP server on the port of the URL_log_common
 * setting, which records each request's path, raw query and token header on a queue. Setup builds
 * a Platform on a plain activity, expects the activation request and waits until DataTracking
 * records it as sent. Tests read requests through next and poll state through await; status is
 * shared with the server's handler thread so a test can make responses fail.
 */
package com.zenravio.sdk.caui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.provider.Settings;

import com.sdk.base.model.NPCUser;
import com.sun.net.httpserver.HttpServer;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.utils.MD5Util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import platform.Platform;

/** The analytics reports as the platform starts and sends them, to a log server of the test's own where the settings point. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataTrackingTest {
    HttpServer http;
    /**
     * Each entry is {path, raw query, token header}; the server thread adds entries and the test
     * thread takes them.
     */
    final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
    /**
     * Volatile because the test thread sets it while the server thread reads it for each response.
     */
    volatile int status = 200;
    Activity activity;
    Platform platform;

    /** The log server listens where the setting URL_log_common points; the start sends the activation. */
    @Before
    public void start() throws Exception {
        // Only the port is used, and the server binds to loopback; a URL with no explicit port
        // gives -1, which InetSocketAddress rejects.
        int port = new java.net.URL(CAConstants.getString(RuntimeEnvironment.getApplication(), "URL_log_common", "string")).getPort();
        // A backlog of 0 lets the system choose the queue length.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            requests.add(new String[]{exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("token")});
            // Every request gets the same body, with whatever status is current at that moment.
            byte[] body = "{\"ret\":\"0\"}".getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // The action callback ignores every action.
        platform = new Platform(activity, action -> {});
        // Building the Platform sends the activation; without it next fails after its 5 s timeout.
        assertEquals("/active", next("/active")[0]);
        // Up to about 5 s for the sent flag, which activationIsSentOncePerVersion relies on.
        await(() -> DataTracking.hadSendActive(activity, "100", "1"));
    }

    @After
    public void stop() {
        http.stop(0);
    }

    /** The next request to that path (others are skipped), at most 5 s. */
    String[] next(String path) throws InterruptedException {
        // Each poll waits up to 5 s afresh, so skipped requests extend the total wait; the loop
        // ends only when a poll times out.
        for (String[] r; (r = requests.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (r[0].equals(path)) return r;
        }
        throw new AssertionError("no request to " + path);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 checks 50 ms apart, about 5 s; the assertion then evaluates the condition once
        // more.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aLoginIsASignedGet() throws Exception {
        platform.onLoginSuccess(new NPCUser("acc1", "tok"), null);
        String[] r = next("/common/sdklogin");
        // The token header must equal the MD5 of the raw query followed by md5Key.
        assertEquals(MD5Util.MD5(r[1] + DataTracking.md5Key), r[2]);
        // Decoding twice turns doubly encoded values back to plain text before matching, e.g.
        // zhanghao=acc1.
        String query = URLDecoder.decode(URLDecoder.decode(r[1], "UTF-8"), "UTF-8");
        assertTrue(query, query.contains("agent=100") && query.contains("zhanghao=acc1") && query.contains("logkey=sdklogin"));
    }

    @Test
    public void activationIsSentOncePerVersion() throws Exception {
        new Platform(activity, action -> {});
        // A second Platform on the same activity, after the activation was recorded, must send
        // nothing within 1 s.
        assertNull(requests.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void aFailedSendIsStoredAndSentAgain() throws Exception {
        // Makes the server answer 500, so the role report below fails.
        status = 500;
        platform.doAction(Platform.CREATE_ROLE, new String[]{"r9", "hero", "12", "s2", "Server 2", "club", "s80", "300", "acc", "v3"});
        String[] first = next("/role");
        // The failed report is stored with its raw query as the key.
        await(() -> FileRecord.readFileRecordMap().containsKey(first[1]));
        status = 200;
        // Resending with status back at 200 must repeat the identical query and then remove the
        // stored record.
        DataTracking.checkFailedReportedData();
        assertEquals(first[1], next("/role")[1]);
        await(() -> !FileRecord.readFileRecordMap().containsKey(first[1]));
    }
}
