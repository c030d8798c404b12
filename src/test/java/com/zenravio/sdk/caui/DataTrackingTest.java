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
import org.robolectric.annotation.Config;

import platform.Platform;

/** Issue 9.3: the analytics reports as the platform starts and sends them, to a log server of the test's own. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataTrackingTest {
    HttpServer http;
    final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
    volatile int status = 200;
    Activity activity;
    Platform platform;

    @Before
    public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            requests.add(new String[]{exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("token")});
            byte[] body = "{\"ret\":\"0\"}".getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        platform = new Platform(activity, action -> {});
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        CAConstants.URL_log_common = new String[]{base + "/common"};
        CAConstants.URL_log_active = new String[]{base + "/active"};
        CAConstants.URL_log_create_role = new String[]{base + "/role"};
    }

    @After
    public void stop() {
        http.stop(0);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theResourceKeepsTrackingOff() throws Exception {
        assertFalse(DataTracking.EnableTrack);
        assertTrue(DataTracking.hadSendActive(activity, "100", "1"));
        platform.onLoginSuccess(new NPCUser("acc1", "tok"), null);
        assertNull(requests.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void aLoginIsASignedGet() throws Exception {
        DataTracking.EnableTrack = true;
        platform.onLoginSuccess(new NPCUser("acc1", "tok"), null);
        String[] r = requests.poll(5, TimeUnit.SECONDS);
        assertEquals("/common/sdklogin", r[0]);
        assertEquals(MD5Util.MD5(r[1] + DataTracking.md5Key), r[2]);
        String query = URLDecoder.decode(URLDecoder.decode(r[1], "UTF-8"), "UTF-8");
        assertTrue(query, query.contains("agent=100") && query.contains("zhanghao=acc1") && query.contains("logkey=sdklogin"));
    }

    @Test
    public void activationIsSentOncePerVersion() throws Exception {
        DataTracking.EnableTrack = true;
        assertFalse(DataTracking.hadSendActive(activity, "100", "1"));
        DataTracking.data_active(activity, "100", "1", "a1b2");
        assertEquals("/active", requests.poll(5, TimeUnit.SECONDS)[0]);
        await(() -> DataTracking.hadSendActive(activity, "100", "1"));
    }

    @Test
    public void aFailedSendIsStoredAndSentAgain() throws Exception {
        DataTracking.EnableTrack = true;
        status = 500;
        platform.doAction(Platform.CREATE_ROLE, new String[]{"r9", "hero", "12", "s2", "Server 2", "club", "s80", "300", "acc", "v3"});
        String[] first = requests.poll(5, TimeUnit.SECONDS);
        assertEquals("/role", first[0]);
        await(() -> FileRecord.readFileRecordMap().containsKey(first[1]));
        status = 200;
        DataTracking.checkFailedReportedData();
        assertEquals(first[1], requests.poll(5, TimeUnit.SECONDS)[1]);
        await(() -> !FileRecord.readFileRecordMap().containsKey(first[1]));
    }
}
