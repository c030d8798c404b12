/*
 * Exercises the crash reporter against a local HTTP server on the port of the URL_listenCrash
 * setting. setUp swaps in a recording default handler, clears the reporter's cached static handler
 * through reflection, starts the server and builds a Platform, so each test starts fresh. tearDown
 * stops the server and restores the handler seen when the test object was built. The tests cover
 * an upload carrying a stored start submission, records kept locally for upload type 1 or a
 * refused reply, the handler Platform installs, an offline crash with a broken store, and a caught
 * exception report.
 */
package npc.sdk.crasher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.zenravio.sdk.moudles.CAConstants;

import engine7.adapter.AdaResource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import npc.sdk.crasher.db.CrashDB;
import npc.sdk.crasher.db.StartDB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import platform.Platform;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CrashExceptionHandlerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets the server thread add entries while the test thread reads them.
     */
    private final List<String[]> received = new CopyOnWriteArrayList<>(); // path, body
    /**
     * A test sets ret 1 here before crashing so that the upload is refused.
     */
    private String reply = "{\"ret\":0}";
    private HttpServer server;
    /**
     * Read when the test object is built, before setUp replaces it, so tearDown can restore it.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    private final List<Throwable> passedOn = new CopyOnWriteArrayList<>(); // what the reporter passes on

    /** The crash server listens where the setting URL_listenCrash points, which the platform's start reads. */
    private static void forgetHandler() throws Exception {
        // Nulling the static handler_ leaves no handler cached from an earlier test.
        Field handler = CrashExceptionHandler.class.getDeclaredField("handler_");
        handler.setAccessible(true);
        handler.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        forgetHandler();
        // Taking the port from the URL_listenCrash string puts the server where the reporter
        // posts.
        int port = new java.net.URL(CAConstants.getString(app, "URL_listenCrash", "string")).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // Each request is recorded with its path and whole body before the current reply goes
            // out with status 200.
            received.add(new String[]{exchange.getRequestURI().getPath(),
                    new String(exchange.getRequestBody().readAllBytes(), UTF_8)});
            byte[] body = reply.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // As the last test shows, building a Platform installs a CrashExceptionHandler as the
        // default handler; the action callback does nothing.
        new Platform(Robolectric.buildActivity(Activity.class).create().get(), action -> { });
    }

    @After
    public void tearDown() {
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    /**
     * The thread's own handler is the reporter, and the helper joins for up to 20 seconds and
     * returns the thread so a test can check that it ended.
     */
    private Thread crashOnThread(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.setUncaughtExceptionHandler(CrashExceptionHandler.get(app));
        thread.start();
        thread.join(20000);
        return thread;
    }

    /**
     * Stores one start row with empty JSON in StartDB's submit table, which a crash upload sends
     * along.
     */
    private void storeStartSubmit() {
        ContentValues values = new ContentValues();
        values.put("action", "start");
        values.put("post_data", "{}");
        StartDB db = new StartDB(app);
        db.getWritableDatabase().insert("submit", null, values);
        db.close();
    }

    /**
     * Builds one tag:trace line per crash row, and returns an empty string when none is stored.
     */
    private String storedTraces() {
        StringBuilder traces = new StringBuilder();
        try (CrashDB db = new CrashDB(app);
             Cursor cursor = db.getReadableDatabase().rawQuery("SELECT tag, trace FROM crash", null)) {
            while (cursor.moveToNext()) {
                traces.append(cursor.getString(0)).append(':').append(cursor.getString(1)).append('\n');
            }
        }
        return traces.toString();
    }

    @Test
    public void uncaughtExceptionIsPostedWithLastStoredSubmission() throws Exception {
        storeStartSubmit();
        crashOnThread("boom");

        assertEquals(1, received.size());
        assertEquals("/cpi/crashlog", received.get(0)[0]);
        // The body is URL-encoded Base64 of a JSON array, where entry 0 is the crash submit and
        // entry 1 the stored start.
        JSONArray sent = new JSONArray(new String(Base64.decode(URLDecoder.decode(received.get(0)[1], "utf-8"),
                Base64.DEFAULT), UTF_8));
        assertEquals("submit", sent.getJSONObject(0).getString("ac"));
        JSONObject crash = new JSONObject(sent.getJSONObject(0).getString("data"));
        assertEquals("5.1", crash.getString("pro"));
        assertEquals(app.getPackageName(), crash.getJSONObject("dei").getString("pkg"));
        assertTrue(crash.getJSONObject("nwt").has("mem"));
        JSONObject data = crash.getJSONObject("data");
        assertTrue(data.getString("log").contains("boom"));
        assertTrue(data.getString("ext").contains("\"list\":{\"tm\""));
        assertEquals("start", sent.getJSONObject(1).getString("ac"));
        // A successful upload clears the stored submission and leaves no crash row.
        assertNull(new StartDB(app).getLastToSubmit());
        assertEquals("", storedTraces());
    }

    @Test
    public void uploadTypeOneStoresTheRecordInCrashDb() throws Exception {
        // upload_type 1 keeps the crash local, so nothing is posted and the row is stored with tag
        // 10.
        app.getSharedPreferences("npc_crasher", Context.MODE_PRIVATE).edit().putInt("upload_type", 1).commit();
        crashOnThread("kept");

        assertEquals(0, received.size());
        assertTrue(storedTraces().matches("10:.*kept[\\s\\S]*"));
    }

    @Test
    public void refusedUploadStoresTheRecordAndDropsTheSubmissionSentWithIt() throws Exception {
        // ret 1 makes the server refuse the upload; the record is then stored, yet the start
        // submission sent with it is still removed.
        reply = "{\"ret\":1}";
        storeStartSubmit();
        crashOnThread("refused");

        assertEquals(1, received.size());
        assertTrue(storedTraces().contains("refused"));
        assertNull(new StartDB(app).getLastToSubmit());
    }

    @Test
    public void platformInstallsTheHandlerAndAnEngineCrashWritesTheCrashCount() throws Exception {
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        forgetHandler();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AdaResource.initialize(activity);
        new Platform(activity, action -> { });
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof CrashExceptionHandler);

        RuntimeException crash = new RuntimeException("engine");
        // One frame from engine.e is enough for the handler to write crashNum, which holds 2 after
        // this crash.
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("engine.e", "a", "SourceFile", 1)});
        installed.uncaughtException(Thread.currentThread(), crash);

        File count = new File(Platform._this.gameBaseDir, "crashNum");
        assertEquals("2", new String(Files.readAllBytes(count.toPath()), UTF_8));
        // The crash still reaches the earlier default handler, exactly once.
        assertEquals(List.of(crash), passedOn);
    }

    /** Offline with a crash store that can't be opened: the crashing thread is still let go, to the previous handler. */
    @Test
    public void anOfflineCrashWhoseStoreFailsStillGoesOnToThePreviousHandler() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A directory at the database path keeps npc_crash.db from opening.
        assertTrue(app.getDatabasePath("npc_crash.db").mkdirs());
        assertFalse("the crashing thread waits on", crashOnThread("offline").isAlive());
        assertEquals("offline", passedOn.get(0).getMessage());
        // Clears any process kills Robolectric recorded during the crash.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void reportExceptionSendsTheCaughtTrace() throws Exception {
        CrashExceptionHandler.reportException(new Exception("caught"));

        assertEquals("/cpi/crash", received.get(0)[0]);
        // The form has two fields whose values, after a 7-char and a 5-char name, are JSON: the
        // first with ac sdkcatch and the second with an et holding the trace.
        String[] form = received.get(0)[1].split("&");
        assertEquals("sdkcatch", new JSONObject(URLDecoder.decode(form[0].substring(7), "utf-8")).getString("ac"));
        assertTrue(new JSONObject(URLDecoder.decode(form[1].substring(5), "utf-8")).getString("et").contains("caught"));
    }
}
