/*
 * Feeds touch events and a key press into the game's render view. It checks what the touch queue
 * reports on each dequeue and how one frame copies touch and gravity values into script globals.
 * It also checks that pressing the view still works with input off.
 */
package engine7.game;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.MotionEvent;

import engine7.adapter.AdaContext;
import engine7.engine.ScriptVm;
import engine7.engine.TouchQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Touches, keys and gravity from AdaContext to the stage and its scripts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp", application = android.app.Application.class)
public class InputTest {

    /**
     * Down time, event time and meta state are all 0, and the event goes straight to onTouchEvent.
     */
    static void touch(AdaContext view, int action, int x, int y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void touchesAndGravityReachTheStage() throws Exception {
        GameManager gm = Booted.boot();
        AdaContext view = gm.renderView;
        touch(view, MotionEvent.ACTION_DOWN, 90, 45);
        TouchQueue.dequeue();   // one queued touch per painted frame
        // Each dequeue reads one entry: state is 1 after a down, 2 after a move and 0 after an up.
        assertEquals(1, TouchQueue.getState());
        touch(view, MotionEvent.ACTION_MOVE, 100, 45);
        touch(view, MotionEvent.ACTION_MOVE, 120, 45);   // merged into the unread move
        TouchQueue.dequeue();
        assertEquals(2, TouchQueue.getState());
        // The asserts below read these as whole tenths, so 9.81 gives 98, -1.5 gives -15 and 0.25
        // gives 2.
        gm.gravityChanged(9.81f, -1.5f, 0.25f);
        Booted.stage(gm, Booted.once(new String[] {"LX", "LY", "RX", "AX", "AY", "AZ"},
            -1746358411, -1746357450, 337213420, -1233137423, -1233136462, -1233135501), false);
        gm.updateFrame();
        assertEquals(213, ScriptVm.getGlobal("LX").getNum());   // 120 / 0.5625
        // 45 / 0.5625 is exactly 80, the same scale as LX, while RX keeps the raw x of 120.
        assertEquals(80, ScriptVm.getGlobal("LY").getNum());
        assertEquals(120, ScriptVm.getGlobal("RX").getNum());
        assertEquals(98, ScriptVm.getGlobal("AX").getNum());
        assertEquals(-15, ScriptVm.getGlobal("AY").getNum());
        assertEquals(2, ScriptVm.getGlobal("AZ").getNum());
        touch(view, MotionEvent.ACTION_UP, 120, 45);
        TouchQueue.dequeue();
        assertEquals(0, TouchQueue.getState());
    }

    @Test
    public void onlyTheLatestUnreadTouchMerges() {
        GameManager gm = Booted.boot();
        touch(gm.renderView, MotionEvent.ACTION_MOVE, 40, 10);
        touch(gm.renderView, MotionEvent.ACTION_UP, 40, 10);
        // The up between the two moves keeps this move a separate entry, so three dequeues are
        // needed to reach x 60.
        touch(gm.renderView, MotionEvent.ACTION_MOVE, 60, 10);
        TouchQueue.dequeue();
        TouchQueue.dequeue();
        assertEquals(40, TouchQueue.getLastX());
        TouchQueue.dequeue();
        assertEquals(60, TouchQueue.getLastX());
    }

    @Test
    public void keyDownPressesTheView() {
        GameManager gm = Booted.boot();
        gm.setActive(false);
        touch(gm.renderView, MotionEvent.ACTION_DOWN, 1, 1);
        TouchQueue.dequeue();
        assertEquals(0, TouchQueue.getState());   // input off
        // Clickable is set because Android's View key handling presses only clickable views, and
        // having input off does not stop it.
        gm.renderView.setClickable(true);
        assertTrue(gm.renderView.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER,
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(gm.renderView.isPressed());
    }
}
