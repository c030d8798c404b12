/*
 * Robolectric tests that drive the app from its splash screen into the game activity and check
 * what Platform and the game do there. Most tests start the game with GameRun.start, and stopGame
 * ends it after each test; some replace Platform._this.sdks with a Recorder to see which activity
 * events reach the adapters. Natives are called through GameRun.call with a numeric id, and their
 * results are checked only as values. trapExit turns System.exit into a SecurityException, and
 * click presses a dialog button and then runs the main looper's queue.
 */
package com.game;

import static com.game.GameRun.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.npcfuture.client.DataParser;

import com.sdk.PackInitializeConfig;
import com.sdk.agent.Agent_impl;
import com.sdk.agent.MiApplication;
import com.sdk.agent.SplashActivity;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.zenravio.caui.R;
import com.zenravio.sdk.ui.LoginActivity;

import engine7.adapter.AdaApplication;
import engine7.adapter.AdaResource;
import engine7.engine.GsConfig;
import engine7.engine.detail.ScriptObj;
import engine7.extend.ScriptDataStore;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import platform.Platform;
import platform.common.SharedPreferencesUtil;
import platform.network.AccountServer;
import platform.network.GameSocket;

/** The app's start, its platform, the game screen, back and exit, app natives, emulators. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Set by the tests that start the game, so stopGame can end it even when an assertion fails.
     */
    GameActivity game;

    @After
    public void stopGame() {
        // Tests that build their activity in a local variable leave game null, so they are not
        // stopped here.
        if (game != null) GameRun.stop(game);
    }

    @Test
    public void consentStartsTheGameActivity() {
        // Checked before any activity is built, so the flag must already be set when the
        // application starts.
        assertTrue("Mi SDK initialised at process start", MiApplication.SdkInit);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Permissions are granted before the consent click, so the splash goes straight to the
        // game without asking for them.
        shadowOf(splash.getApplication()).grantPermissions(PERMISSIONS);
        // Nothing starts until the consent dialog is answered.
        assertNull(shadowOf(splash).getNextStartedActivity());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        // The built activity is the one Platform's constructor stored, which shows that the game
        // activity created its Platform.
        assertSame(game, Platform.activity);
    }

    @Test
    public void consentAsksForPermissionsAndTheRetryStartsTheGame() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Without granted permissions, the positive click requests all three PERMISSIONS.
        // Robolectric also records the request as a started activity with
        // ACTION_REQUEST_PERMISSIONS, which the next assertion consumes.
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        assertNull("the game waits for the answer", shadowOf(splash).getNextStartedActivity());
        int denied = PackageManager.PERMISSION_DENIED;
        // All three denied brings up a retry dialog with that title; granting first and then
        // clicking it starts the game.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{denied, denied, denied});
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("授权", shadowOf(retry).getTitle().toString());
        shadowOf(splash.getApplication()).grantPermissions(PERMISSIONS);
        click(retry, DialogInterface.BUTTON_POSITIVE);
        assertEquals(GameActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declinedConsentStartsNothing() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The negative button finishes the splash without starting any activity.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void platformDrivesTheChannelAdapterAndPostsItsConfig() throws Exception {
        // The state is expected to be success right after the start, so the adapter's Initialize
        // must have called back by the time start returns.
        game = GameRun.start();
        Platform p = Platform._this;
        assertTrue(p.sdk instanceof Agent_impl);
        assertSame(p, p.sdk.platform);
        assertSame(game, p.sdk.activity);
        assertTrue("onCreate told Mi the user agreed", MiCommplatform.getInstance().userAgreed);
        assertEquals("init finished", Platform.STATE_SUCCESS, p.getState());
        assertEquals(AdaResource.getBaseDirectory(), p.gameBaseDir);
        // InitializeConfig actions are applied on the game thread, so the test waits with drained
        // before reading GsConfig. Agent 100 and Channel 1 come from the adapter's
        // getGlobalVarStr.
        GameRun.drained(game);
        assertEquals(100, GsConfig.getNumber("Agent"));
        assertEquals(1, GsConfig.getNumber("Channel"));
    }

    @Test
    public void lifecycleReachesTheAdapter() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        game = c.get();
        Recorder r = new Recorder();
        // Swapping sdks after the start makes every later forwarded event land in the Recorder
        // instead of the adapter.
        Platform._this.sdks = new SdkInterface[]{r};
        c.pause().stop().start().resume().newIntent(new Intent("x"));
        game.onActivityResult(1, 2, null);
        game.onRequestPermissionsResult(7, new String[0], new int[0]);
        // The string fixes both the events and their order; start and resume follow stop because
        // the controller restarts the activity.
        assertEquals("[pause, stop, start, resume, intent x, result 1 2, permissions 7]", r.calls.toString());
    }

    @Test
    public void gameThreadRunsFramesAndListenersStart() throws Exception {
        game = GameRun.start();
        assertNotNull(game.orientationListener);
        assertNotNull(game.adaContext.sensorListener);
        // Posts the same action shape that Platform.start uses, a name and then three strings, to
        // check that the queue runs on the game thread.
        game.putAction(new Object[]{"InitializeConfig", "FromTest", "String", "drained"});
        GameRun.drained(game);
        assertEquals("drained", GsConfig.getString("FromTest"));
        // The short sleep lets the game thread run on for a while before the test checks that it
        // is still alive.
        Thread.sleep(100);
        assertTrue(game.gameThread.isAlive());
    }

    @Test
    public void backGoesToTheSdkExitWhenTheConfigSaysSo() throws Exception {
        game = GameRun.start();
        GameRun.drained(game);
        // Set after drained, so the start's own config actions cannot overwrite it.
        GsConfig.setBoolean("AppWillCheckExit", true);
        MiCommplatform mi = MiCommplatform.getInstance();
        try {
            back();
            // With the stub's exitCode at its starting value the process must survive; with 10001
            // the adapter's exit must kill it. The finally block sets 10002 again and clears the
            // recorded kill for later tests.
            assertFalse("the user cancelled", ShadowProcess.wasKilled(Process.myPid()));
            mi.exitCode = 10001;
            back();
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            mi.exitCode = 10002;
            ShadowProcess.clearKilledProcesses();
        }
    }

    @Test
    public void backWithoutTheConfigAsksYesOrNo() throws Exception {
        game = GameRun.start();
        GameRun.drained(game);
        back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without AppWillCheckExit, back shows a yes-or-no dialog; negative keeps the game running
        // and positive finishes it.
        assertEquals("Exit the game?", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(game.isFinishing());
        back();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
    }

    @Test
    public void withoutStorageOnlyTheNoticeShows() {
        // MEDIA_REMOVED makes the activity show only the notice: platform stays null, and the
        // positive button finishes the activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No storage card found", shadowOf(dialog).getTitle().toString());
        assertNull(a.platform);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void destroyTellsThePlatformAndStopsTheThreads() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity a = c.get();
        Recorder r = new Recorder();
        Platform._this.sdks = new SdkInterface[]{r};
        // Destroy is expected to call System.exit(0). trapExit turns that into a
        // SecurityException, which may arrive wrapped, so the catch walks the causes to reach it.
        SecurityManager old = trapExit();
        try {
            c.pause().stop().destroy();
            fail("System.exit expected");
        } catch (RuntimeException e) {
            Throwable t = e;
            while (!(t instanceof SecurityException)) t = t.getCause();
            assertEquals("exit 0", t.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // After the exit, the Recorder must have seen destroy, httpNotify must be cleared and the
        // game thread must have ended.
        assertTrue(r.calls.contains("destroy"));
        assertNull(a.httpNotify);
        assertFalse(a.gameThread.isAlive());
    }

    @Test
    public void theFloatingButtonIsDraggedWithoutEndingTheGame() {
        game = GameRun.start();
        game.floatBtn();
        ViewGroup content = game.findViewById(android.R.id.content);
        View button = content.getChildAt(content.getChildCount() - 1);
        // Exit is trapped during the drag, so any System.exit reached by a touch throws and fails
        // the test instead of ending the run.
        SecurityManager old = trapExit();
        try {
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                // Down at 10 and then move and up at 200 should shift the button by 200 minus 10,
                // so getX ends at 190.
                float at = action == MotionEvent.ACTION_DOWN ? 10 : 200;
                button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0));
            }
        } finally {
            System.setSecurityManager(old);
        }
        assertEquals(190, button.getX(), 0.5);
    }

    @Test
    public void deviceAndIdentityNatives() {
        game = GameRun.start();
        // The first native returns six two-digit hex pairs joined by dashes; the next one returns
        // fifteen zeros.
        assertTrue(call(game, 1958493066).getStr().matches("\\p{XDigit}{2}(-\\p{XDigit}{2}){5}"));
        assertEquals("000000000000000", call(game, 472058909).getStr());
        // The id is 36 characters long and the same on each call; changing the md5 value stored
        // under uniqueid makes the next call produce a different id.
        String id = call(game, 491580797).getStr();
        assertEquals(36, id.length());
        assertEquals(id, call(game, 491580797).getStr());
        ScriptDataStore.select("uniqueid");
        ScriptDataStore.setValue("md5", new ScriptObj("tampered"));
        ScriptDataStore.save();
        assertNotEquals("a failed hash check makes a new id", id, call(game, 491580797).getStr());
        assertEquals(1, call(game, -1257113030).getNum());
        assertEquals(5, call(game, 44414001).getNum());
        // A connected wifi network whose type name is WIFI makes the network native return 2.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        assertEquals(2, call(game, -2031559549).getNum());
        assertEquals("en", call(game, 2142093539).getStr());
        call(game, 2054217684, new ScriptObj(1), new ScriptObj("t"), new ScriptObj(true), new ScriptObj("e"));
        assertEquals(2, call(game, 1482933689).getNum());
    }

    @Test
    public void httpNotifyGetsTheUrl() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress; the handler
        // queues the request URI and answers 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ArrayBlockingQueue<String> got = new ArrayBlockingQueue<>(1);
        server.createContext("/", x -> {
            got.add(x.getRequestURI().toString());
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        try {
            game = GameRun.start();
            call(game, -1990370973, new ScriptObj("http://127.0.0.1:" + server.getAddress().getPort() + "/n?a=1"));
            // poll waits up to ten seconds, because the request may reach the server after call
            // returns.
            assertEquals("/n?a=1", got.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    /** The start connects the account socket; the server's config turns NPC login on for the next start. */
    @Test
    public void theAccountServersConfigLetsAScriptRegisterThroughTheLoginScreen() throws Exception {
        GameSocket.getInstance().stop();   // a socket an earlier start left
        AccountServer server = new AccountServer();
        try {
            game = GameRun.start();
            // The server first takes the start's type 3 request, then pushes an 1100 reply whose
            // app config sets enableNpcLogin.
            server.request(3);
            server.push(1100, 200, "success", "release", "{\"android\":{\"enableNpcLogin\":true}}");
            // Polls up to 100 times at 50 ms, five seconds in all, until the config is saved under
            // appconf and sdkconfig; the loop does not fail on its own, the later assertions do.
            for (int i = 0; i < 100 && SharedPreferencesUtil.find(game, "appconf", "sdkconfig") == null; i++) Thread.sleep(50);
            // A second start is needed because the adapter choice is made in Platform's
            // constructor, which on the next start puts NPC_impl in front.
            GameRun.stop(game);

            game = GameRun.start();
            // With NPC_impl in front, Login opens LoginActivity instead of reaching the channel
            // adapter.
            GameRun.action(game, "Login", "1", "100", "1");
            Intent next = shadowOf(game).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            // The 2013 reply is set up before the register click, so the server can answer the
            // request as soon as it arrives.
            server.reply(2013, 200, "{\"uid\":\"9\"}");
            ((EditText) login.findViewById(R.id.editText_uname_name)).setText("player1");
            ((EditText) login.findViewById(R.id.editText_uname_pwd1)).setText("secret1");
            ((EditText) login.findViewById(R.id.editText_uname_pwd2)).setText("secret1");
            login.findViewById(R.id.button_uname_register).performClick();
            DataParser request = server.request(2013);
            // The register request carries the three numbers from the Login arguments, 1, 100 and
            // 1, followed by the name player1.
            assertEquals("1 100 1 player1", request.getNumber() + " " + request.getNumber() + " " + request.getNumber() + " " + request.getString());
            for (int i = 0; i < 100 && GameRun.state(game) == Platform.STATE_DOING; i++) Thread.sleep(50);
            assertEquals(Platform.STATE_SUCCESS, GameRun.state(game));
            // Success comes through onLoginSuccess, and the result holds the uid pair taken from
            // the server's reply.
            assertEquals("[uid,9]", GameRun.result(game));
        } finally {
            server.close();
            GameSocket.getInstance().stop();
        }
    }

    @Test
    public void voiceIsRecordedToAnAdpcmFile() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean block) {
                // The fake source fills every buffer with alternating 0x12 and 0x34 bytes.
                for (int i = 0; i < size; i++) data[offset + i] = (byte) (i % 2 == 0 ? 0x12 : 0x34);
                return size;
            }
        });
        game = GameRun.start();
        assertFalse("no recording started yet", call(game, -1972506140).getBol());
        assertEquals(0, call(game, 1716809025).getNum());
        assertTrue(call(game, -672117178, new ScriptObj("voice.wav"), new ScriptObj(80)).getBol());
        Thread.sleep(100);
        // After a short recording this native returns 0x1234, the two fake bytes combined into one
        // value.
        assertEquals(0x1234, call(game, 1716809025).getNum());
        assertTrue(call(game, -1972506140).getBol());
        // The recording is written into the base directory under the given name.
        assertTrue(new File(AdaResource.getBaseDirectory(), "voice.wav").length() > 0);
        for (int i = 0; i < 40; i++) {   // save, then stop at once, as leaving the game after a clip does
            if (i > 0) {
                game.audioRecorder = null;   // the stopped recorder's thread has ended: the native makes a new one
                assertTrue(call(game, -672117178, new ScriptObj("voice.wav"), new ScriptObj(80)).getBol());
            }
            // Each round saves and stops on a thread of its own and joins with a five-second
            // limit, so a hang fails the round instead of blocking the whole run.
            Thread saveAndStop = new Thread(() -> { call(game, -1972506140); game.audioRecorder.stopRecording(); });
            saveAndStop.start();
            saveAndStop.join(5000);
            assertFalse("stop after save hangs", saveAndStop.isAlive());
        }
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void battleMathsIn64Bits() {
        game = GameRun.start();
        // calPer: a*b/100 with a product past the int range
        engine7.common.ObjVector v = new engine7.common.ObjVector();
        v.append(new ScriptObj(3000000));
        v.append(new ScriptObj(2000));
        // 3000000 times 2000 is 6000000000, past the int range; divided by 100 it gives 60000000.
        ScriptObj big = call(game, -197973407, new ScriptObj(v));
        assertEquals("60000000", big.getObj().toString());
        // 60000000 times 1000000 is 60000000000000, and the result must equal that product in
        // full.
        ScriptObj p = call(game, -1063005981, big, new ScriptObj("1000000"));
        assertEquals("60000000000000", p.toString());
        assertTrue(call(game, 3182944, p, big).getBol());
        ScriptObj hp = call(game, -1000130206, new ScriptObj("5000"), new ScriptObj("hero"), new ScriptObj(-1000),
                new ScriptObj(0), new ScriptObj(0), new ScriptObj(0), new ScriptObj(9000));
        // 5000 with a change of -1000 leaves 4000, returned together with the change and a text
        // line.
        assertEquals("[4000,-1000,【hero】当前血量：5000,掉血-1000]", hp.toString());
    }

    @Test
    public void desRoundTrip() {
        game = GameRun.start();
        // Encrypting with a key and decrypting with the same key must give the text back, Chinese
        // characters included.
        ScriptObj enc = call(game, 568745496, new ScriptObj("战斗 data"), new ScriptObj("key12345"));
        assertNotEquals("战斗 data", enc.getStr());
        assertEquals("战斗 data", call(game, -571663376, enc, new ScriptObj("key12345")).getStr());
    }

    @Test
    public void emulatorsStartWithoutTheSdk() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both emulator classes run the same checks, and exitAndWait in finally ends each game
        // thread before the next class starts.
        for (Class<? extends AdaApplication> c : List.of(emulator.Emulator.class, engine7.emulator.Emulator.class)) {
            AdaApplication e = Robolectric.buildActivity(c).setup().get();
            try {
                // Without an SDK, the state native reports 2 (STATE_SUCCESS) and native 44414001
                // returns 999, and Login through DO_ACTION must not throw.
                assertEquals(2, call(e, GameRun.GET_STATE).getNum());
                assertEquals(999, call(e, 44414001).getNum());
                call(e, GameRun.DO_ACTION, new ScriptObj("Login"), GameRun.strs());
                String id = call(e, 491580797).getStr();
                assertEquals(id, call(e, 491580797).getStr());
            } finally {
                e.gameThread.exitAndWait();
            }
        }
    }

    /** What the splash screen asks for before the game starts. */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /**
     * idle runs the main looper's queue, so the click's effects, such as a started activity or a
     * new dialog, are visible to the next assertion.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes System.exit throw "exit N" instead of ending the run; gives the manager to restore. */
    static SecurityManager trapExit() {
        SecurityManager old = System.getSecurityManager();
        // checkPermission allows everything, so putting the old manager back and other checks
        // still pass; only checkExit throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        return old;
    }

    /**
     * Sends a back key-down straight to onKeyDown, then runs the main looper so that dialogs and
     * exit handling take effect.
     */
    private void back() {
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An adapter that records what the platform forwards. */
    static class Recorder extends SdkInterface {
        /**
         * Each forwarded call adds one entry in the order it arrives; the other overrides do
         * nothing, and getGlobalVarStr returns null.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void onStart() { calls.add("start"); }
        @Override public void onResume() { calls.add("resume"); }
        @Override public void onPause() { calls.add("pause"); }
        @Override public void onStop() { calls.add("stop"); }
        @Override public void onDestroy() { calls.add("destroy"); }
        @Override public void onNewIntent(Intent i) { calls.add("intent " + i.getAction()); }
        @Override public void onActivityResult(int q, int r, Intent d) { calls.add("result " + q + " " + r); }
        @Override public void onRequestPermissionsResult(int q, String[] p, int[] g) { calls.add("permissions " + q); }
        @Override public void Initialize(boolean d, boolean l, NPCInitSDKListener s) { }
        @Override public void SwitchGame(String g) { }
        @Override public void login() { }
        @Override public void pay(NPCPayInfo i, NPCPayResultListener l) { }
        @Override public void exit(NPCExitListener l) { }
        @Override public void doAction(String a, Object[] p) { }
        @Override public String[] getGlobalVarStr(PackInitializeConfig c, String a, String b) { return null; }
    }
}
