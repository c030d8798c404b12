/*
 * With no start property, the launcher's consent dialog is accepted and the intent it fires builds
 * the game activity; otherwise the named class is built directly. Both paths then size the drawing
 * surface to 1280x720, pump the main looper while the game thread runs, stop that thread and
 * render the window's decor view into a bitmap saved as PNG.
 */
package com.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.sdk.agent.SplashActivity;

import engine7.adapter.AdaApplication;
import engine7.adapter.AdaContext;
import engine7.engine.GsManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import platform.Platform;

/**
 * The start command (README): `mvn -q test -Dtest=StartApp` starts the launcher, agrees the
 * consent and runs the game activity; `-Dstart=emulator.Emulator` or
 * `-Dstart=engine7.emulator.Emulator` starts that emulator activity instead. It lets the game
 * thread run frames for `-Dframes.ms` (default 3000), prints what started and writes
 * start-<activity>.png into the build directory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // An empty value, the default, selects the launcher path.
        String start = System.getProperty("start", "");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AdaApplication game;
        if (start.isEmpty()) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            shadowOf(splash.getApplication()).grantPermissions(AppStartTest.PERMISSIONS);   // as a user who has granted them
            System.out.println("started " + splash.getClass().getName() + ", consent shown");
            // Takes the most recent dialog, which here is the consent dialog the splash has just
            // shown.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Running the main looper lets the click's work run, so the following start of the
            // next activity is recorded.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("consent agreed, starting " + next.getComponent().getClassName());
            // Building the game from the recorded intent gives it the same intent the launcher
            // sent.
            game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
            System.out.println("platform adapter " + Platform._this.sdk.getClass().getName());
        } else {
            // Class.forName fails on an unknown name, and asSubclass throws ClassCastException if
            // the class is not an AdaApplication.
            game = Robolectric.buildActivity(Class.forName(start).asSubclass(AdaApplication.class)).setup().get();
        }
        System.out.println("started " + game.getClass().getName());
        View root = game.getWindow().getDecorView();
        int w = 1280, h = 720;
        AdaContext view = game.adaContext;
        // The surface callbacks are invoked directly so the engine gets a surface of the chosen
        // size.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, w, h);
        // frames.ms sets the run length in milliseconds, e.g. -Dframes.ms=500 runs for half a
        // second.
        long end = System.currentTimeMillis() + Long.getLong("frames.ms", 3000);
        // The loop also ends early once the game thread has died.
        while (System.currentTimeMillis() < end && game.gameThread.isAlive()) {
            // Each pass runs what has been posted to the main looper, then waits 20 ms.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("game thread " + (game.gameThread.isAlive() ? "running" : "stopped") + ", "
                + GsManager.getFrameCount() + " frames at " + view.manager.getFramePerSecond() + " per second");
        // Stopping the thread first means no frames run while the view is drawn.
        game.gameThread.exitAndWait();
        // EXACTLY specs force the decor view to exactly w by h before layout and draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // <build dir>/test-classes/com/game/StartApp.class
        File build = new File(StartApp.class.getResource("StartApp.class").toURI()).getParentFile().getParentFile().getParentFile().getParentFile();
        // e.g. start-com.game.GameActivity.png for the launcher path.
        File png = new File(build, "start-" + game.getClass().getName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + png);
        // Runs whatever the draw or the thread shutdown posted before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
