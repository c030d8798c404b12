/*
 * Boots the emulator activity on a 640x360 dp screen with the shipped scripts, then drives
 * GameManager by hand. It covers screen scaling, frames while hidden or paused, the exit after a
 * long hide, the stage stack with restart and reload, touches and capture during paint, and values
 * handed to scripts. Booted stops the game thread, so each updateFrame or paintFrame call here is
 * one frame. A script written under update/ overrides the shipped one until it is deleted.
 */
package engine7.game;

import static org.junit.Assert.*;

import engine7.adapter.AdaEGL20;
import engine7.adapter.AdaResource;
import engine7.engine.GsConfig;
import engine7.engine.GsManager;
import engine7.engine.MemoryManager;
import engine7.engine.MusicTrack;
import engine7.engine.ScriptDispatcher;
import engine7.engine.ScriptVm;
import engine7.engine.TouchQueue;
import engine7.engine.detail.ScriptObj;
import engine7.testutil.ScriptAsm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/** Boot from the shipped scripts, then frames and stages (issue 6, jobs 1 and 2). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp", application = android.app.Application.class)
public class GameManagerTest {

    /**
     * Reads a shipped asset in full through the Android AssetManager.
     */
    static byte[] asset(String name) throws Exception {
        InputStream in = AdaResource.context.getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0; c = in.read()) out.write(c);
        return out.toByteArray();
    }

    @Test
    public void bootsFromShippedScripts() throws Exception {
        GameManager gm = Booted.boot();
        // The assets must equal, byte for byte, the scripts that ShippedScripts builds.
        assertArrayEquals(ShippedScripts.edition().build(), asset("edition.cs"));
        assertArrayEquals(ShippedScripts.config().build(), asset("config.cs"));
        assertArrayEquals(ShippedScripts.start().build(), asset("start.cs"));
        // 640x360 against a 960x640 minimum: height fits, 1137.8 logical wide (under MaxScreenW 1280)
        assertEquals(0.5625f, gm.getScale(), 1e-6);
        // 640/0.5625 = 1137.8, stored truncated to 1137.
        assertEquals(1137, GsConfig.getNumber("ScreenW"));
        assertEquals(640, GsConfig.getNumber("ScreenH"));
        assertEquals(30, gm.getFramePerSecond());
        assertNotNull(ScriptVm.getGlobal("lastReceCode"));   // config.cs ran
        assertTrue(MemoryManager.getAvailable() > 0);
        assertNotNull(MusicTrack.musicCache);
        assertEquals("start.cs", gm.getDispatcher().currentScene.name);
    }

    @Test
    public void ratioInsetNarrowsTheLogicalWidth() throws Exception {
        GameManager gm = Booted.boot();
        // at ratio 177 (>= 170) an inset of 40 device pixels each side
        Booted.put(new ScriptAsm().fn("Main_0")
            .num(0).op(23, 0).num(0).op(23, 0).num(170).op(23, 0).num(40).op(23, 0)
            .gkey("MaxScreenRatio").lget(0).gset().undef().ret(), "edition.cs");
        // A new GameManager runs the screen setup again with the replacement edition.cs from
        // update/.
        gm = new GameManager(Booted.app, Booted.app.adaContext);
        assertEquals(40f, gm.getOffsetX(), 1e-3);
        // The inset removes 80 device pixels, and 560/0.5625 = 995.6, truncated to 995.
        assertEquals(995, GsConfig.getNumber("ScreenW"));
        // Deleted so later boots get the shipped edition.cs again.
        AdaResource.deleteFile("update/edition.cs");
    }

    @Test
    public void updateTicksScriptsAndFrameCounter() throws Exception {
        GameManager gm = Booted.boot();
        // F is set on each frame from a native, and the checks show it follows the frame counter.
        Booted.stage(gm, Booted.everyFrame("F", 1239390427), false);
        int before = GsManager.getFrameCount();
        gm.updateFrame();
        gm.updateFrame();
        assertEquals(before + 2, GsManager.getFrameCount());
        assertEquals(before + 2, ScriptVm.getGlobal("F").getNum());
        // hidden: no update, and the game is not exited while the feature flag is off
        gm.hideNotify();
        gm.updateFrame();
        assertEquals(before + 2, GsManager.getFrameCount());
        gm.showNotify();
        gm.pauseGame();
        // While paused a frame leaves F unchanged.
        gm.updateFrame();
        assertEquals(before + 2, ScriptVm.getGlobal("F").getNum());
        gm.resumeGame();
        gm.updateFrame();   // the tick that suspend() added to sleepTicks
        gm.updateFrame();
        assertEquals(before + 5, ScriptVm.getGlobal("F").getNum());
    }

    @Test
    public void hiddenTenMinutesExitsWhenFeatureEnabled() {
        Booted.boot();
        GameManager gm = new GameManager(Booted.app, Booted.app.adaContext) {
            // Reporting background running keeps a hidden game updating and lets a long hide end
            // it.
            @Override
            public boolean runsInBackground() { return true; }
        };
        gm.hideNotify();
        int before = GsManager.getFrameCount();
        gm.updateFrame();
        assertEquals(before + 1, GsManager.getFrameCount());   // still updating while hidden
        // Moves the hide start back 600001 ms, just over ten minutes, so the next frame sees the
        // limit passed.
        gm.hideTime -= 600001;
        gm.updateFrame();
        assertTrue(gm.exitRequested);
        // The exit also finishes the activity.
        assertTrue(Booted.app.isFinishing());
    }

    @Test
    public void stagesKeepReturnAndRestart() throws Exception {
        GameManager gm = Booted.boot();
        ScriptDispatcher start = gm.getDispatcher();
        // keep=true pushes the start dispatcher onto stageStack and suspends its scene.
        Booted.stage(gm, Booted.everyFrame("F", 1239390427), true);
        assertEquals(1, gm.stageStack.size());
        assertTrue(start.currentScene.isSuspended());
        ScriptVm game = gm.getDispatcher().currentScene;
        // nextScene pops the stack: the start stage resumes and the Game scene ends.
        gm.nextScene();
        assertSame(start, gm.getDispatcher());
        assertFalse(start.currentScene.isSuspended());
        assertFalse(game.isAlive());
        gm.nextScene();   // nothing stacked: stays
        assertSame(start, gm.getDispatcher());

        // restartGame drops the lowercase global and keeps the capitalized one. It also lets
        // config.cs set lastReceCode again after its removal here.
        ScriptVm.putGlobal("lower", new ScriptObj(1));
        ScriptVm.putGlobal("Upper", new ScriptObj(2));
        ScriptVm.removeGlobal("lastReceCode");
        Booted.stage(gm, Booted.everyFrame("F", 1239390427), false);
        gm.restartGame();
        assertNull(ScriptVm.getGlobal("lower"));
        assertEquals(2, ScriptVm.getGlobal("Upper").getNum());
        assertNotNull(ScriptVm.getGlobal("lastReceCode"));
        assertEquals("start.cs", gm.getDispatcher().currentScene.name);
        assertEquals(0, gm.stageStack.size());

        // restartGame does not bring FramesPerSecond back, but reload reruns edition.cs, which
        // sets it to 30.
        ScriptVm.removeGlobal("FramesPerSecond");
        gm.restartGame();
        assertNull(ScriptVm.getGlobal("FramesPerSecond"));
        gm.reload();   // edition.cs runs again too
        assertEquals(30, ScriptVm.getGlobal("FramesPerSecond").getNum());
    }

    @Test
    public void paintTakesOneTouchAndCapturesTheViewport() {
        GameManager gm = Booted.boot();
        AdaEGL20 egl = new AdaEGL20(640, 360);
        // A press and a release queue two touches, and each paint takes at most one.
        gm.pointerPressed(90, 45);
        gm.pointerReleased(90, 45);
        // The next paint captures this viewport into screenshot.png.
        gm.setViewport(64, 32);
        gm.paintFrame(egl, false);
        // After the first paint the press has been taken.
        assertEquals(1, TouchQueue.getState());
        assertTrue(AdaResource.fileIsExist("screenshot.png"));
        gm.setLoading(true);   // no paint while a stage loads
        gm.paintFrame(egl, false);
        // While loading, nothing is taken, so the release waits for the next paint.
        assertEquals(1, TouchQueue.getState());
        gm.setLoading(false);
        gm.paintFrame(egl, false);
        assertEquals(0, TouchQueue.getState());
    }

    @Test
    public void statusAndFrameRateReachScripts() throws Exception {
        GameManager gm = Booted.boot();
        Booted.stage(gm, Booted.once(new String[] {"S", "R"}, 1260738035, 378410111), false);
        gm.updateFrame();
        // S reads -1 here, and R matches the render view's frame rate.
        assertEquals(-1, ScriptVm.getGlobal("S").getNum());
        assertEquals(gm.renderView.framesPerSecond, ScriptVm.getGlobal("R").getNum());
    }
}
