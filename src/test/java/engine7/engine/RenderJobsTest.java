package engine7.engine;

import static org.junit.Assert.*;

import engine7.adapter.AdaContext;
import engine7.adapter.AdaEGL20;
import engine7.ext.Program;
import engine7.game.Booted;
import engine7.game.GameManager;
import engine7.testutil.ScriptAsm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** Renderer jobs (issue 5): a stage script records draw commands, a real frame replays them through AdaEGL20. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w640dp-h360dp")
public class RenderJobsTest {

    /** AdaEGL20 that logs each draw: program files, mode:count, translation, colour, blend, first floats. */
    static class GlLog extends AdaEGL20 {
        final List<String> draws = new ArrayList<>();
        final HashMap<Integer, String> programs = new HashMap<>();
        float[] floats = new float[0];

        GlLog() { super(640, 360); }

        @Override public void createProgram(Program p) {
            super.createProgram(p);
            programs.put(p.program, p.vsFile + "/" + p.fsFile);
        }

        @Override public void glVertexAttribPointer(int i, int size, int type, boolean n, int stride, ByteBuffer b) {
            floats = new float[b.limit() / 4];
            b.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer().get(floats);
        }

        @Override public void glDrawArrays(int mode, int first, int count) {
            super.glDrawArrays(mode, first, count);
            StringBuilder s = new StringBuilder(String.format(Locale.ROOT, "%s %d:%d at %.1f,%.1f c%.1f,%.1f,%.1f,%.1f%s",
                programs.get(currentProgram), mode, count, viewModelMatrix.m03, viewModelMatrix.m13,
                colorValue[0], colorValue[1], colorValue[2], colorValue[3], addBlend ? " add" : ""));
            for (int i = first * 2; i < Math.min(first * 2 + 8, floats.length); i++) s.append(' ').append((int) floats[i]);
            draws.add(s.toString());
        }
    }

    GameManager gm;
    AdaContext ctx;
    int local;

    @Before
    public void setUp() {
        gm = Booted.boot();
        ctx = Booted.app.adaContext;
    }

    /** Calls native label with args (int[] becomes a fresh local array) and drops the result. */
    ScriptAsm nat(ScriptAsm s, int label, Object... args) {
        for (Object a : args) {
            if (a instanceof int[]) {
                int slot = local++;
                for (int v : (int[]) a) s.num(v).op(23, slot);
                s.lget(slot);
            } else {
                s.push(a);
            }
        }
        return s.call(ScriptAsm.nameFor(label, args.length), 0).pop();
    }

    ScriptAsm script() {
        local = 0;
        return nat(new ScriptAsm().fn("Main_0"), 881070873, "0039.te");
    }

    /** Starts the stage, brings GL up through the EGL stand-in, then runs one frame: update records, paint replays. */
    GlLog frame(ScriptAsm s) throws Exception {
        Booted.stage(gm, s.undef().ret(), false);
        ctx.initGL();
        assertNotNull(ctx.glContext.surface);
        GlLog gl = new GlLog();
        ctx.egl = gl;
        ctx.rendering = ctx.visible = true;
        ctx.frameProcess();
        return gl;
    }

    String at(float x, float y) {
        return String.format(Locale.ROOT, "at %.1f,%.1f", gm.getOffsetX() + x * gm.getScale(), gm.getOffsetY() + y * gm.getScale());
    }

    /** Jobs 1 and 2: spaces, transform, colour, alpha, blend, clip mask, preset; rect, arc, line, polyline. */
    @Test
    public void shapesAndStateReplayInTheOverlay() throws Exception {
        ScriptAsm s = script();
        nat(s, -1927375778, 0, "default");          // overlay layer of pair 0
        nat(s, -943415345);                          // push
        nat(s, -1840651903, 10, 20);                 // translate (plain units)
        nat(s, -831972148, 255, 0, 0);               // colour
        nat(s, 2065786574, 50);                      // alpha 50 %
        nat(s, -1759097887, 0, 0, 30, 40);           // filled rect
        nat(s, -381918848, 1, 2, 3, 4);              // outlined rect
        nat(s, 1761278761, 5, 6, 10, 0, 90);         // filled arc: x, y, radius, start, sweep
        nat(s, -705675979, 0, 0, 5, 7);              // line
        nat(s, -1794594775, new int[] {0, 0, 8, 0, 8, 8});  // closed polyline
        nat(s, -277064392);                          // pop
        nat(s, -1469125751, 0, true);                // additive blend
        nat(s, 123695623, 2, 3, 4, 5);               // clip rect
        nat(s, 1232649433, "bright");                // shader preset
        GlLog gl = frame(s);

        String shape = "shape.vs/shape.fs ";
        String red = " c1.0,0.0,0.0,0.5";
        assertEquals(List.of(
            shape + "6:4 " + at(10, 20) + red + " 30 40 0 40 0 0 30 0",
            shape + "2:4 " + at(10, 20) + red + " 4 6 1 6 1 2 4 2",
            shape + "6:92 " + at(15, 26) + red + " 0 0 1 0 0 0 0 0",
            shape + "1:2 " + at(10, 20) + red + " 0 0 5 7",
            shape + "4:3 " + at(10, 20) + red + " 0 0 8 0 8 8",
            shape + "6:4 " + at(0, 0) + red + " add 6 8 2 8 2 3 6 3"), gl.draws);
        assertEquals(4, RenderController.clipRect[2] / gm.getScale(), 1e-3);
        assertEquals("bright", ShaderRegistry.currentName);
    }
}
