/*
 * Test helpers that start the game activity under Robolectric with external storage mounted, wait
 * for its posted actions, stop its threads, and call the application's script functions by hash.
 * Function names come from ScriptAsm for each hash and argument count and are cached in one static
 * map that every caller shares. action, state and result each wrap call for one fixed hash.
 */
package com.game;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import engine7.adapter.AdaApplication;
import engine7.common.ObjVector;
import engine7.engine.detail.ScriptObj;
import engine7.testutil.ScriptAsm;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the game activity and calls its natives as a script does. */
public class GameRun {
    /**
     * Each hash is resolved together with the number of arguments passed at its use, so the same
     * hash with another count maps to another name.
     */
    static final int DO_ACTION = -65120089, GET_STATE = -1626702538, GET_RESULT = -542156326;
    /**
     * Keys are "hash/count", e.g. DO_ACTION with two arguments is "-65120089/2"; entries live for
     * the whole JVM.
     */
    private static final Map<String, String> names = new HashMap<>();

    /** A phone with its storage mounted starts the game activity. */
    public static GameActivity start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Waits until the game thread has run the actions the platform posted. */
    public static void drained(com.zenravio.s80.Application a) throws InterruptedException {
        // At most 500 checks 10 ms apart, about 5 s, before the assertion below fails.
        for (int i = 0; i < 500 && a.actionQueue.size() > 0; i++) Thread.sleep(10);
        assertTrue("actions drained", a.actionQueue.size() == 0);
    }

    public static void stop(com.zenravio.s80.Application a) {
        // Blocks until the game thread has exited; the HTTP notifier is stopped only when one was
        // created.
        a.gameThread.exitAndWait();
        if (a.httpNotify != null) a.httpNotify.stop();
    }

    public static ScriptObj call(AdaApplication a, int hash, ScriptObj... args) {
        String name = names.computeIfAbsent(hash + "/" + args.length, k -> ScriptAsm.nameFor(hash, args.length));
        ScriptObj r = new ScriptObj();
        // A false return fails the test with the resolved name as message, so an unknown function
        // is never silently ignored.
        assertTrue(name, a.invokeFunction(name, args, r));
        return r;
    }

    public static ScriptObj strs(String... s) {
        ObjVector v = new ObjVector();
        // An empty argument list gives a vector with no elements, not a null object.
        for (String x : s) v.append(new ScriptObj(x));
        return new ScriptObj(v);
    }

    /** The script's doAction(name, [args]). */
    public static void action(AdaApplication a, String name, String... args) {
        call(a, DO_ACTION, new ScriptObj(name), strs(args));
    }

    public static int state(AdaApplication a) {
        // Reads the returned object as a number.
        return call(a, GET_STATE).getNum();
    }

    public static String result(AdaApplication a) {
        return call(a, GET_RESULT).toString();
    }
}
