package engine7.game;

import engine7.adapter.AdaResource;
import engine7.engine.GsConfig;
import engine7.engine.ScriptVm;
import engine7.engine.TouchQueue;
import engine7.testutil.ScriptAsm;

import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

import emulator.Emulator;

/** Boots the emulator activity with the shipped scripts and stops its game thread, so a test drives the frames. */
public class Booted {
    public static Emulator app;

    public static GameManager boot() {
        ScriptVm.reinitialize();
        TouchQueue.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = Robolectric.buildActivity(Emulator.class).create().get();
        app.gameThread.exitAndWait();
        return (GameManager) app.adaContext.manager;
    }

    /** Writes a script into the patch folder, which AdaResource reads first. */
    public static void put(ScriptAsm script, String name) throws IOException {
        script.write(new File(AdaResource.baseDirectory, "update"), name);
        ScriptVm.flushCache();
    }

    /** Starts script as the "Game" stage, keeping the current stage or not. */
    public static void stage(GameManager gm, ScriptAsm script, boolean keep) throws IOException {
        put(script, "t.cs");
        GsConfig.setString("sceneScript", "t.cs");
        gm.switchScene("Game", keep);
    }

    /** A stage script whose Main_0 sets each global names[i] to native(hashes[i], arity 0) once. */
    public static ScriptAsm once(String[] names, int... hashes) {
        ScriptAsm s = new ScriptAsm().fn("Main_0");
        for (int i = 0; i < names.length; i++) s.gkey(names[i]).call(ScriptAsm.nameFor(hashes[i], 0), 0).gset();
        return s.undef().ret();
    }

    /** A stage script that sets global name to native(hash, arity 0) on every frame. */
    public static ScriptAsm everyFrame(String name, int hash) {
        return new ScriptAsm().fn("Main_0").gkey(name).call(ScriptAsm.nameFor(hash, 0), 0).gset()
            .call(ScriptAsm.nameFor(1252859529, 0), 0).pop().jmp(16, 0);
    }
}
