package engine7.engine;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import engine7.adapter.AdaContext;
import engine7.adapter.AdaResource;
import engine7.adapter.AdaEGL20;
import engine7.common.HashMap;
import engine7.engine.detail.RenderState;
import engine7.engine.detail.VideoMemory;
import engine7.ext.Program;
import engine7.game.Booted;
import engine7.game.GameManager;
import engine7.testutil.ScriptAsm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/** Renderer jobs (issue 5): a stage script records draw commands, a real frame replays them through AdaEGL20. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w640dp-h360dp")
public class RenderJobsTest {

    /** AdaEGL20 that logs each draw: shader, program files, mode:count, translation, colour, blend, first floats. */
    static class GlLog extends AdaEGL20 {
        final List<String> draws = new ArrayList<>();
        float[] floats = new float[0];

        GlLog() { super(640, 360); }

        /** Source files of the program in use. */
        String program() {
            Program p = (Program) ShaderRegistry.getCurrent().programs.get(ShaderRegistry.getCurrent().currentProgramName);
            return p.vsFile + "/" + p.fsFile;
        }

        @Override public void glVertexAttribPointer(int i, int size, int type, boolean n, int stride, ByteBuffer b) {
            floats = new float[b.limit() / 4];
            b.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer().get(floats);
        }

        @Override public void glDrawArrays(int mode, int first, int count) {
            super.glDrawArrays(mode, first, count);
            StringBuilder s = new StringBuilder(String.format(Locale.ROOT, "%s %s %d:%d at %.1f,%.1f c%.1f,%.1f,%.1f,%.1f%s",
                ShaderRegistry.currentName, program(), mode, count, viewModelMatrix.m03, viewModelMatrix.m13,
                colorValue[0], colorValue[1], colorValue[2], colorValue[3], addBlend ? " add" : ""));
            for (int i = first * 2; i < Math.min(first * 2 + 8, floats.length); i++) s.append(' ').append((int) floats[i]);
            draws.add(s.toString());
            floats = new float[0];
        }

        @Override public void defineMask() { draws.add("define"); }
        @Override public void startMask() { draws.add("start"); }
        @Override public void stopMask() { draws.add("stop"); }

        @Override public void glGetIntegerv(int name, int[] v, int at) {
            if (name == 2978) { v[at + 2] = 640; v[at + 3] = 360; }   // GL_VIEWPORT of the 640x360 surface
        }

        @Override public void glUniformMatrix4fv(int handle, int count, boolean t, float[] m, int at) {
            bones = java.util.Arrays.copyOfRange(m, at, at + count * 16);
        }

        float[] bones;

        @Override public void glReadPixels(int x, int y, int w, int h, int format, int type, ByteBuffer pixels) {
            for (int i = 0; i < w; i++) pixels.putInt(i * 4, 0xFF0000FF);   // opaque red, RGBA
        }

        String centre = "0,0";
        final List<String> centres = new ArrayList<>();   // the GL centre and z translation at each glDrawElements

        @Override public void setCenter(float x, float y) { super.setCenter(x, y); centre = (int) x + "," + (int) y; }

        @Override public void glDrawElements(int mode, int count, int type, int offset) {
            centres.add(centre + " z" + (int) viewModelMatrix.m23);
            draws.add(String.format(Locale.ROOT, "%s %d:%d r%d at %.1f,%.1f x%.2f,%.2f", program(), mode, count,
                offset / 8, viewModelMatrix.m03, viewModelMatrix.m13, viewModelMatrix.m00, viewModelMatrix.m11));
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

    @After
    public void tearDown() {
        DataTable.clearCache();   // the shader table 0039.te is also a data table name in other tests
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

    /** An image of n 8x10 frames side by side: frame i is rect i, drawn by quad i. */
    static void image(String name, int n) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(110);
        o.write(new byte[17]);
        o.writeShort(0);
        o.writeBoolean(false);
        o.writeBoolean(false);
        for (int k = 0; k < 3; k++) o.writeShort(n);
        for (int i = 0; i < n; i++) for (int v : new int[] {i * 8, 0, 8, 10}) o.writeShort(v);
        for (int i = 0; i < n; i++) for (int v : new int[] {i * 7, 0, 0, 8, 10, 1}) o.writeShort(v);
        for (int i = 0; i < n; i++) for (float v : new float[] {i, 0, 0, 1, 1, 0, 1}) o.writeFloat(v);
        o.writeInt(n * 8);
        o.writeInt(10);
        o.writeInt(0);
        GZIPOutputStream z = new GZIPOutputStream(o);
        z.write(new byte[n * 8 * 10 * 4]);
        z.finish();
        Files.write(new File(AdaResource.baseDirectory, "update/" + name).toPath(), bo.toByteArray());
    }

    /** A logged image draw of rect r with its origin at script point (x, y), scaled by (sx, sy). */
    String rect(int r, float x, float y, float sx, float sy) {
        return String.format(Locale.ROOT, "quad.vs/tex1.fs 6:4 r%d %s x%.2f,%.2f", r, at(x, y), sx * gm.getScale(), sy * gm.getScale());
    }

    String at(float x, float y) {
        return String.format(Locale.ROOT, "at %.1f,%.1f", gm.getOffsetX() + x * gm.getScale(), gm.getOffsetY() + y * gm.getScale());
    }

    /** Jobs 1 and 2: spaces, transform, colour, alpha, blend, masks, clip, shader args, centre, preset; rect, arc, line, polyline. */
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
        nat(s, 2036994156);                          // define a mask ...
        nat(s, -1794594775, new int[] {0, 0, 8, 0, 8, 8});  // ... shaped by a closed polyline
        nat(s, -2055444833);                         // start masking
        nat(s, -277064392);                          // pop
        nat(s, -1538362817);                         // stop masking
        nat(s, 212506438, 5000, 0, 255, 0);          // colour effect: half green
        nat(s, 1984998774, 500, 250);                // UV scroll
        nat(s, 1136899402, 10, 20);                  // viewport centre
        nat(s, -1469125751, 0, true);                // additive blend
        nat(s, 1232649433, "bright");                // shader preset
        nat(s, 123695623, 2, 3, 4, 5);               // clip rect
        GlLog gl = frame(s);

        String shape = "default shape.vs/shape.fs ";
        String red = " c1.0,0.0,0.0,0.5";
        assertEquals(List.of(
            shape + "6:4 " + at(10, 20) + red + " 30 40 0 40 0 0 30 0",
            shape + "2:4 " + at(10, 20) + red + " 4 6 1 6 1 2 4 2",
            shape + "6:92 " + at(15, 26) + red + " 0 0 1 0 0 0 0 0",
            shape + "1:2 " + at(10, 20) + red + " 0 0 5 7",
            "define", shape + "4:3 " + at(10, 20) + red + " 0 0 8 0 8 8", "start", "stop",
            "define", "bright shape.vs/shape.fs 6:4 " + at(0, 0) + red + " add 6 8 2 8 2 3 6 3", "start"), gl.draws);
        assertEquals(4, RenderController.clipRect[2] / gm.getScale(), 1e-3);
        assertArrayEquals(new float[] {0, 1, 0, 0.5f}, gl.getArg(2), 1e-6f);
        assertArrayEquals(new float[] {0.5f, 0.25f}, java.util.Arrays.copyOf(gl.getArg(1), 2), 1e-6f);
        assertEquals(Math.round(10 * gm.getScale() + gm.getOffsetX()), RenderController.getCenter().x, 0);
    }

    /** Job 9: each Quality registers its shaders from the shipped table 0039.te; every program builds from assets. */
    @Test
    public void shadersOfEachQualityBuildFromAssets() throws Exception {
        String[] defaults = {"EffectShader", "OutlineShader", "OutlineFogShader"};
        for (int quality = 0; quality < 3; quality++) {
            GlLog gl = frame(script().gkey("Quality").num(quality).gset());
            assertEquals(defaults[quality], ShaderRegistry.SHADERS.get("default").getClass().getSimpleName());
            assertEquals(quality, ShaderRegistry.getCurrentId());
            List<String> files = new ArrayList<>();
            for (String name : new String[] {"default", "bright", "gray", "ext9"}) {
                RenderState shader = (RenderState) ShaderRegistry.SHADERS.get(name);
                for (HashMap.HashIterator it = shader.programs.keys(); it.hasNext(); ) {
                    String program = (String) it.next();
                    shader.useProgram(gl, program);   // builds it from its sources in the assets
                    Program p = (Program) shader.programs.get(program);
                    assertTrue(p.program > 0);
                    files.add(p.vsFile + "/" + p.fsFile);
                }
            }
            assertTrue(files.contains(quality == 2 ? "fog.vs/fog.fs" : "quad.vs/gray.fs"));
            assertEquals(quality > 0, files.contains("skeleton_outline.vs/outline.fs"));
        }
    }

    /** Job 3: packed image (version 110): frame, bitmap-font text, signed number, frame scaled into a box, nine-slice, sizes, preload. */
    @Test
    public void packedImageDrawsFramesTextNumbersAndPanels() throws Exception {
        image("img12.pi", 12);
        image("other.pi", 1);
        ScriptAsm s = script();
        s.setNative("R", -136516174, "img12.pi", 3);
        nat(s, -1927375778, 0, "default");
        s.gget("R").num(5).num(6).call(ScriptAsm.nameFor(1053982827, 3), 0).pop();
        s.gget("R").str("10a").num(0).num(20).num(0).call(ScriptAsm.nameFor(-342368482, 5), 0).pop();
        s.gget("R").num(-25).bool(true).num(0).num(40).num(0).call(ScriptAsm.nameFor(271150167, 6), 0).pop();
        s.gget("R").num(50).num(60).num(16).num(20).num(7).call(ScriptAsm.nameFor(-2103450959, 6), 0).pop();
        s.gget("R").num(100).num(0).num(40).num(30).num(0).call(ScriptAsm.nameFor(376774597, 6), 0).pop();
        s.gkey("W").gget("R").num(2).call(ScriptAsm.nameFor(1218290821, 2), 0).gset();
        s.gkey("H").gget("R").num(2).call(ScriptAsm.nameFor(1218276406, 2), 0).gset();
        nat(s, 1675413508, "other.pi");
        GlLog gl = frame(s);
        assertEquals(List.of(rect(3, 5, 6, 1, 1), rect(1, 0, 20, 1, 1), rect(0, 8, 20, 1, 1),
            rect(10, 0, 40, 1, 1), rect(2, 8, 40, 1, 1), rect(5, 16, 40, 1, 1),
            rect(3, 50, 50, 2, 2),
            rect(0, 100, 0, 1, 1), rect(2, 132, 0, 1, 1), rect(6, 100, 20, 1, 1), rect(8, 132, 20, 1, 1),
            rect(1, 108, 0, 3, 1), rect(7, 108, 20, 3, 1), rect(3, 100, 10, 1, 1), rect(5, 132, 10, 1, 1), rect(4, 108, 10, 3, 1)),
            gl.draws);
        assertEquals(8, ScriptVm.getGlobal("W").getNum());
        assertEquals(10, ScriptVm.getGlobal("H").getNum());
        assertTrue(TextureFont.loadCached("other.pi").textureId > 0);
        assertEquals(8 * 10 * 4, VideoMemory.videoBuffer.limit());
    }

    /** Job 4: system-font text on AdaFont (font.bin, font.def): style with outline, string, number, measures. */
    @Test
    public void systemFontDrawsOutlinedStringsAndNumbers() throws Exception {
        ScriptAsm s = script();
        nat(s, 1158881376, 20, 256, 256, 64);       // glyph cache for size 20
        nat(s, -1927375778, 0, "default");
        nat(s, -299064051, 20, 1, 0, 1);            // style: size, fill colour 1, outline colour 0, outline style 1
        nat(s, 968341738, "a b", 10, 30, 0);        // string at (10, 30)
        nat(s, 1581860386, 42, 100, 30, 1);         // number centred on x = 100
        s.setNative("W", 1433735848, 20, "a b").setNative("C", 1583548528, 10, 97);
        GlLog gl = frame(s);
        String q = "default quad.vs/tex1.fs 4:12 ", black = " c0.0,0.0,0.0,1.0", white = " c1.0,1.0,1.0,1.0";
        assertEquals(List.of(q + at(12, 32) + black, q + at(10, 30) + white, q + at(90, 32) + black, q + at(88, 30) + white), gl.draws);
        assertEquals(34, ScriptVm.getGlobal("W").getNum());
        assertEquals(6, ScriptVm.getGlobal("C").getNum());
        float[] v = new float[24];
        engine7.adapter.AdaFont.vertexBuffer.asFloatBuffer().get(v);
        assertEquals(-2, v[0], 0);   // "42": first glyph left edge (padding 2), second one advance (12) later
        assertEquals(10, v[12], 0);
    }

    /** Job 4: right-aligned system-font text ends at its x, as the space measures what it is drawn. */
    @Test
    public void rightAlignedTextEndsAtItsX() throws Exception {
        ScriptAsm s = script();
        nat(s, 1158881376, 20, 256, 256, 64);
        nat(s, -1927375778, 0, "default");
        nat(s, -299064051, 20, 1, 0, 0);            // no outline
        nat(s, 968341738, "a b", 300, 30, 2);       // right-aligned on x = 300
        GlLog gl = frame(s);
        // drawn, "a" advances 12 and the space 10, so "b" ends 34 after the start
        assertEquals(List.of("default quad.vs/tex1.fs 4:12 " + at(300 - 34, 30) + " c1.0,1.0,1.0,1.0"), gl.draws);
    }

    /** Jobs 7 and 8: the 3D camera of a space, picking at the touch, and a button's press/hold/release from touches. */
    @Test
    public void cameraPickingAndWidgetFollowTouches() throws Exception {
        ScriptAsm s = script().setNative("W", -185436286, 100, 50, 0);   // button 100x50, made once
        int loop = s.pc();
        nat(s, -1560965522, 0, "default");                         // 3D layer of pair 0: its space gets the camera
        nat(s, 2036838439, 0, 0, 100, 0, 0, 0);                    // eye, target
        nat(s, -799101026, 45);                                     // fov
        nat(s, 1037696393, 1, 1000);                                // near, far
        s.setNative("N", 246106838);
        s.gkey("A").num(7).num(0).num(0).num(0).num(10).call(ScriptAsm.nameFor(537897590, 5), 0).gset();
        s.gkey("B").num(9).num(0).num(0).num(0).num(10).call(ScriptAsm.nameFor(537897590, 5), 0).gset();
        s.gget("A").call(ScriptAsm.nameFor(-1146323782, 1), 0).pop();
        s.gget("B").num(50).num(0).num(0).call(ScriptAsm.nameFor(-1146323779, 4), 0).pop();
        s.setNative("P", 69312342);
        nat(s, -1927375778, 0, "default");
        int bx = Math.round((320 - gm.getOffsetX()) / gm.getScale()) - 50, by = Math.round((180 - gm.getOffsetY()) / gm.getScale()) - 25;
        s.gkey("S").gget("W").num(bx).num(by).call(ScriptAsm.nameFor(-1934672950, 3), 0).gset();   // centred on the screen
        s.call(ScriptAsm.nameFor(1252859529, 0), 0).pop().jmp(16, loop);  // next frame, again
        frame(s);
        assertEquals("[45,1,1000,0,0,100,0,0,0]", ScriptVm.getGlobal("N").toString());
        int[][] touches = {{1, 0}, {2, 20}, {0, 20}};   // press at the screen's (and button's) centre, drag 20 px, release
        int[] states = new int[touches.length];
        for (int i = 0; i < touches.length; i++) {
            TouchQueue.enqueue(320 + touches[i][1], 180, touches[i][0]);
            ctx.frameProcess();
            ctx.frameProcess();
            states[i] = ScriptVm.getGlobal("S").getNum();
            if (i == 0) assertEquals(7, ScriptVm.getGlobal("P").getNum());
        }
        assertArrayEquals(new int[] {1, 2, 3}, states);
        double f = Math.toRadians(45 * engine7.extend.Camera.fovScale / 2);
        assertEquals(1 / Math.tan(f), engine7.extend.Pickable.projection.m11, 1e-4);
    }

    /** Job 10: the debug overlay lists its eight numbers; a viewport change saves the frame as screenshot.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void debugOverlayAndScreenshot() throws Exception {
        ScriptAsm s = script().gkey("Debug").bool(true).gset();
        nat(s, 1158881376, 18, 256, 256, 64);
        nat(s, 1218259637, 64, 32);                 // viewport 64x32: capture the next frame
        GlLog gl = frame(s);
        List<String> rows = new ArrayList<>();
        for (String d : gl.draws) if (d.contains(" at 2.0,")) rows.add(d.replaceAll(".* at 2.0,(\\d+).*", "$1"));
        assertEquals(List.of("108", "126", "144", "162", "198", "216", "252", "270"), rows);
        byte[] png = Files.readAllBytes(new File(AdaResource.getBaseDirectory(), "screenshot.png").toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(64, shot.getWidth());
        assertEquals(32, shot.getHeight());
        assertEquals(0xFFFF0000, shot.getPixel(5, 5));
    }

    /** Job 5: a rich text block wraps at spaces, breaks at $N, centres by $A, colours by $C and runs affix scripts for $E. */
    @Test
    public void textBlockWrapsAlignsAndRunsAffixScripts() throws Exception {
        ScriptAsm s = script();
        nat(s, 1158881376, 20, 256, 256, 64);   // 12 px per char
        nat(s, -1927375778, 0, "default");
        s.setNative("T", -1135134035, "aa bb cc$N$A01d$C00$E00ee", 60, 24, 0, 20, 1);
        s.gkey("N").gget("T").call(ScriptAsm.nameFor(1343431209, 1), 0).gset();
        s.num(5).lset(0).gget("T").op(20, 0).str("Pre_1").str("Pre_1").call(ScriptAsm.nameFor(699183305, 4), 0).pop();
        s.gget("T").num(0).num(10).num(100).num(50).call(ScriptAsm.nameFor(-73412601, 5), 0).pop();
        int wait = s.pc();   // the stage stays alive, so its affix function can be called while drawing
        s.call(ScriptAsm.nameFor(1252859529, 0), 0).pop().jmp(16, wait).fn("Pre_1").lset(0).gkey("Aff").lget(0).gset();
        // the affix reads the current matrix (job 7, matrix queries): its translation into array Tr
        s.call(ScriptAsm.nameFor(1655149287, 0), 0).num(0).op(23, 1).op(20, 1).num(0).call(ScriptAsm.nameFor(-453520785, 3), 0).pop();
        s.gkey("Tr").lget(1).gset();
        GlLog gl = frame(s);
        String q = "default quad.vs/tex1.fs 4:", white = " c1.0,1.0,1.0,1.0";
        assertEquals(List.of(q + "12 " + at(100, 50) + white, q + "24 " + at(100, 74) + white, q + "6 " + at(112, 98) + white,
            q + "12 " + at(124, 98) + " c0.0,0.0,0.0,1.0"), gl.draws);
        assertEquals(3, ScriptVm.getGlobal("N").getNum());
        assertEquals("[204,5,0,24]", ScriptVm.getGlobal("Aff").toString());
        assertTrue(ScriptVm.getGlobal("Tr").toString().startsWith(String.format("[%d,%d,0",
            Math.round(gm.getOffsetX() / gm.getScale() + 124), Math.round(gm.getOffsetY() / gm.getScale() + 98))));   // logical units
    }

    /** A two-line block drawn at the origin leaves the matrix as it was for what is drawn next. */
    @Test
    public void textBlockAtTheOriginRestoresTheMatrix() throws Exception {
        ScriptAsm s = script();
        nat(s, 1158881376, 20, 256, 256, 64);
        nat(s, -1927375778, 0, "default");
        s.setNative("T", -1135134035, "aa$Nbb", 60, 24, 0, 20, 1);
        s.gget("T").num(0).num(10).num(0).num(0).call(ScriptAsm.nameFor(-73412601, 5), 0).pop();
        nat(s, -1759097887, 0, 0, 30, 40);
        GlLog gl = frame(s);
        assertEquals(3, gl.draws.size());
        assertTrue(gl.draws.get(2), gl.draws.get(2).contains(at(0, 0)));
    }

    /** Job 7, navigation: a three-triangle mesh (module + mesh file): contains, path A to B, path to the touched ground point. */
    @Test
    public void navMeshFindsPathsAndTheTouchedGroundPoint() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(0x78);
        o.writeBoolean(false);
        o.writeBoolean(true);
        o.writeUTF("ground.mesh");
        o.writeShort(0);
        Files.write(new File(AdaResource.baseDirectory, "update/ground.rm").toPath(), bo.toByteArray());
        bo.reset();
        o.writeInt(120);
        o.writeBoolean(true);
        o.writeShort(3);   // square 0..10 cut along (10,0)-(0,10), (10,0)-(10,10)-(20,0) right of it; vertex: x, z, corner weight, neighbour, its edge
        float[][] tri = {{0, 0, 0, 10, 10, 0, 10 / 3f, 10 / 3f}, {10, 0, 0, 10, 10, 10, 20 / 3f, 20 / 3f}, {10, 0, 10, 10, 20, 0, 40 / 3f, 10 / 3f}};
        int[][] links = {{-1, -1, 1, 0, -1, -1}, {0, 1, -1, -1, 2, 0}, {1, 2, -1, -1, -1, -1}};
        for (int t = 0; t < 3; t++) {
            for (int v = 0; v < 3; v++) {
                o.writeFloat(tri[t][v * 2]);
                o.writeFloat(tri[t][v * 2 + 1]);
                o.writeFloat(5);
                o.writeShort(links[t][v * 2]);
                o.writeByte(links[t][v * 2 + 1]);
            }
            o.writeFloat(tri[t][6]);
            o.writeFloat(tri[t][7]);
        }
        for (int v : new int[] {4, -1, -1, -1, -1, 4, 3, 0, 1, 2}) o.writeShort(v);   // one leaf (all triangles) in every quadrant
        for (float v : new float[] {5, 5, 5, 5}) o.writeFloat(v);
        Files.write(new File(AdaResource.baseDirectory, "update/ground.mesh").toPath(), bo.toByteArray());

        ScriptAsm s = script();
        nat(s, -1554351113, "ground.rm");
        s.setNative("In", -463879139, 2, 2).setNative("Out", -463879139, 20, 2);
        s.num(0).op(23, 0).num(0).op(23, 1);
        s.num(1).num(1).num(9).num(8).num(0).op(20, 0).call(ScriptAsm.nameFor(1437109, 6), 0).pop();
        s.gkey("Path").lget(0).gset();
        s.num(0).op(23, 2).num(6).num(6).num(-5).num(2).num(0).op(20, 2).call(ScriptAsm.nameFor(1437109, 6), 0).pop();
        s.gkey("Off").lget(2).gset();
        int loop = s.pc();
        nat(s, -1560965522, 0, "default");
        nat(s, 2036838439, 5, 50, 55, 5, 0, 5);   // camera looks down at (5, 0, 5)
        nat(s, 70773923);                          // capture the matrices at replay
        s.call(ScriptAsm.nameFor(1252859529, 0), 0).pop();
        s.num(1).num(1).num(0).op(20, 1).call(ScriptAsm.nameFor(1437107, 4), 0).pop().gkey("Pick").lget(1).gset().jmp(16, loop);
        TouchQueue.enqueue(320, 180, 1);
        frame(s);
        ctx.frameProcess();
        assertTrue(ScriptVm.getGlobal("In").getBol());
        assertFalse(ScriptVm.getGlobal("Out").getBol());
        assertEquals("[9,8,1,1,9,8]", ScriptVm.getGlobal("Path").toString());   // target, then the straight path
        // (6,6) to (-5,2), off the mesh: straight to the crossing nearest to it, not round by the third triangle
        assertEquals("[-5,2,6,6,4,5]", ScriptVm.getGlobal("Off").toString());
        assertEquals("[5,5,1,1,5,5]", ScriptVm.getGlobal("Pick").toString());   // the screen centre hits the camera target (5, 0, 5)
    }

    /** Job 6: a frame animation (Animation file) drawn at its elapsed time with its motion, geometry samples, duration, jump. */
    @Test
    public void frameAnimationDrawsItsKeyAndSamples() throws Exception {
        image("anim.pi", 12);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(150);
        o.writeShort(0);
        o.writeShort(1);
        o.writeUTF("anim.pi");
        o.writeShort(1);   // one layer
        for (int v : new int[] {0, 0, 6, 2 << 5 | 1, 11, 12, 13, 14, 15}) o.writeShort(v);   // no key times/sounds; samples of frame 2
        o.writeShort(1);   // one frame: image 0 slice 3 at (5, 6), moving 1 unit in x per frame
        o.writeBoolean(false);
        o.writeShort(11);
        o.writeShort(1);
        for (float v : new float[] {0, 2, 0, 3, 5, 6, 1, 1, 0, 1, 0, 0, -1}) o.writeFloat(v);
        o.writeShort(12);
        for (int i = 0; i < 12; i++) o.writeFloat(i == 0 ? 1 : 0);
        o.writeInt(0);     // no curve values, no indices
        o.writeByte(0);
        o.writeBoolean(true);
        o.writeShort(10);
        o.writeBoolean(false);
        Files.write(new File(AdaResource.baseDirectory, "update/a.an").toPath(), bo.toByteArray());
        ScriptAsm s = script();
        nat(s, -1927375778, 0, "default");
        s.setNative("A", -2055969700, "a.an", 0);
        s.gkey("D").gget("A").call(ScriptAsm.nameFor(271926859, 1), 0).gset();
        s.gget("A").num(250).call(ScriptAsm.nameFor(1234737279, 2), 0).pop();
        s.gget("A").num(100).num(50).num(0).call(ScriptAsm.nameFor(1052606394, 4), 0).pop();
        s.gkey("G").gget("A").call(ScriptAsm.nameFor(305246605, 1), 0).gset();
        s.gkey("J").gget("A").num(0).call(ScriptAsm.nameFor(1647024290, 2), 0).gset();
        GlLog gl = frame(s);
        assertEquals(List.of(rect(3, 107.5f, 56, 1, 1)), gl.draws);   // elapsed 2.5 frames: x 5 + 2.5
        assertEquals(9, ScriptVm.getGlobal("D").getNum());             // looping: 10 frames less one
        assertEquals("[11,12,13,14,15]", ScriptVm.getGlobal("G").toString());
        assertEquals(900, ScriptVm.getGlobal("J").getNum());
    }

    /** A module over a one-part mesh of tris triangles textured by img.pi; with a skeleton, every vertex follows bone 0. */
    static void module(String name, int tris, String skeleton) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(0x78);
        o.writeBoolean(skeleton != null);
        if (skeleton != null) o.writeUTF(skeleton);
        o.writeBoolean(true);
        o.writeUTF(name + ".mesh");
        o.writeShort(1);
        o.writeUTF("img.pi");
        Files.write(new File(AdaResource.baseDirectory, "update/" + name).toPath(), bo.toByteArray());
        bo.reset();
        o.writeInt(120);
        for (int i = 0; i < 4; i++) o.writeBoolean(i == 2 && skeleton != null);   // nav mesh, normals, skin, blend
        for (float v : new float[] {0, 0, 0, 10, 0, 1, 0, 1, 0, 1}) o.writeFloat(v);   // bounds; xyz origin, scale
        o.writeInt(3);
        for (int v : new int[] {0, 0, 0, 10, 0, 0, 0, 10, 0}) o.writeShort(v);
        o.writeInt(0);
        for (float v : new float[] {0, 1, 0, 1}) o.writeFloat(v);
        o.writeInt(3);
        for (int v : new int[] {0, 0, 1, 0, 0, 1}) o.writeShort(v);
        o.writeInt(skeleton == null ? 0 : 3);
        for (int i = 0; skeleton != null && i < 3; i++) o.write(new byte[] {0, 100, 0, 0});   // bone 0 at 100 %
        o.writeInt(tris);
        for (int t = 0; t < tris; t++) for (int v : new int[] {0, 1, 2}) o.writeShort(v);
        for (int v : new int[] {1, 0, 0, tris}) o.writeInt(v);   // one part: label 0, triangles 0..tris
        o.writeShort(skeleton == null ? 0 : 1);
        if (skeleton != null) o.writeByte(0);                  // bone 0 in palette slot 0
        o.writeInt(0);
        Files.write(new File(AdaResource.baseDirectory, "update/" + name + ".mesh").toPath(), bo.toByteArray());
    }

    /** Job 6: a distance effect picks its module from the distance table and draws its unskinned mesh with the mesh program. */
    @Test
    public void distanceEffectDrawsTheModuleForItsDepth() throws Exception {
        image("img.pi", 1);
        module("near.rm", 1, null);
        module("far.rm", 2, null);
        ScriptAsm s = script();
        nat(s, -1927375778, 0, "default");
        s.setNative("E", 1532187900, "near.rm", -1);
        s.num(-1).op(23, 0).str("far.rm").op(23, 0).gget("E").lget(0).call(ScriptAsm.nameFor(-1873562991, 2), 0).pop();
        s.gget("E").num(30).num(40).num(0).call(ScriptAsm.nameFor(1052606394, 4), 0).pop();
        GlLog gl = frame(s);
        // the overlay has depth 0, past the table's -1: far.rm (2 triangles), drawn at (30, 40)
        assertEquals(List.of(String.format(Locale.ROOT, "mesh.vs/tex1.fs 4:6 r0 %s x%.2f,%.2f", at(30, 40), gm.getScale(), gm.getScale())), gl.draws);
    }

    /** Job 6: a timer effect builds its particle system from 0001.pe and draws the particles alive at its time. */
    @Test
    public void timerEffectDrawsItsParticles() throws Exception {
        image("img.pi", 1);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(100);
        o.writeUTF("img.pi");
        for (int v : new int[] {0, 0}) o.writeInt(v);             // rect, anchor
        for (float v : new float[] {8, 8}) o.writeFloat(v);       // quad size
        o.writeInt(0);                                             // cone emission
        // radius, height, rate 2/s, no variance, start 0, duration 2, total 2, life 1 +- 0, no spread
        for (float v : new float[] {0, 0, 2, 0, 0, 2, 2, 1, 0, 0, 0}) o.writeFloat(v);
        for (int v : new int[] {0, 0, 0}) o.writeInt(v);          // not additive, not following, mode 0
        // size, speed, gravity, size start/end, alpha start/end (base, spread)
        for (float v : new float[] {1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0}) o.writeFloat(v);
        Files.write(new File(AdaResource.baseDirectory, "update/0001.pe").toPath(), bo.toByteArray());
        ScriptAsm s = script();
        nat(s, -1927375778, 0, "default");
        s.setNative("T", -950088683, "0001.pe");
        s.gget("T").num(10).num(20).num(0).call(ScriptAsm.nameFor(1052606394, 4), 0).pop();
        GlLog gl = frame(s);
        assertEquals(List.of("default particle0.vs/particle.fs 4:6 " + at(10, 20) + " c1.0,1.0,1.0,1.0"), gl.draws);
        engine7.engine.detail.GlyphBounds batch = (engine7.engine.detail.GlyphBounds) ParticleSystem.batches.get(0);
        assertEquals(1, batch.particleCount);   // at time 0 only the first of the 4 particles is alive
        assertEquals(gm.getScale(), batch.particleData[5], 1e-6);   // its size, scaled like the matrix
    }

    /** Job 6: a sprite animation (Composite file) draws its keyframe's image; blend mode 2 turns the track to face the viewer. */
    @Test
    public void spriteAnimationDrawsItsTrackFacingTheViewer() throws Exception {
        image("sprite.pi", 3);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(100);
        for (int v : new int[] {0, 0, 0, 1}) o.writeShort(v);   // names, meshes, effects, one texture
        o.writeUTF("sprite.pi");
        for (int v : new int[] {1, 0, 0, 0, 0, 0, 1}) o.writeShort(v);   // one track: no keys, curves; one keyframe
        o.writeBoolean(false);
        o.writeShort(11);
        o.writeShort(1);   // at frame 0 draw texture 0 slice 2 at (3, 4) scaled 2
        for (float v : new float[] {0, 4, 0, 2, 3, 4, 0, 2, 2, 1, 0, 0, 0, 1, 0, -1, -1}) o.writeFloat(v);
        for (int v : new int[] {0, 0, 0}) o.writeShort(v);
        o.writeByte(0);
        o.writeShort(10);          // loop length
        o.writeBoolean(true);      // looping
        o.writeBoolean(false);     // not additive
        o.writeShort(2);           // blend mode 2: face the viewer
        o.writeBoolean(false);
        for (int i = 0; i < 5; i++) o.writeFloat(0);
        o.writeShort(0);
        Files.write(new File(AdaResource.baseDirectory, "update/s.cp").toPath(), bo.toByteArray());
        ScriptAsm s = script();
        nat(s, -1927375778, 0, "default");
        nat(s, -40305075, 90);                      // rotate 90 degrees
        s.setNative("S", -1478424481, "s.cp", 0);
        s.gkey("D").gget("S").call(ScriptAsm.nameFor(271926859, 1), 0).gset();
        s.gget("S").num(100).num(50).num(0).call(ScriptAsm.nameFor(1052606394, 4), 0).pop();
        GlLog gl = frame(s);
        // (100, 50) turned by the rotation, then the key's (3, 4) and scale 2 without it
        assertEquals(List.of(rect(2, -47, 104, 2, 2)), gl.draws);
        assertEquals(9, ScriptVm.getGlobal("D").getNum());
    }

    /** Job 6: a skeleton clip poses its bone at the effect's time (pose cached); the skinned mesh draws with the skeleton program. */
    @Test
    public void skeletonPosesTheSkinnedMesh() throws Exception {
        image("img.pi", 1);
        module("skin.rm", 1, "bone.sk");
        skeleton("bone.sk", 2, 0, 0, 0, 0, 10, 10, 0, 0, 0);   // moving along x from 0 (key 0) to 10 (key 10)
        ScriptAsm s = script();
        nat(s, -1927375778, 0, "default");
        s.setNative("E", 1532187900, "skin.rm", 0);
        s.gget("E").num(500).call(ScriptAsm.nameFor(1234737279, 2), 0).pop();   // elapsed: frame 5
        s.setNative("F", 1532187900, "skin.rm", 0);
        s.gget("F").num(0).num(2).call(ScriptAsm.nameFor(1647024291, 3), 0).pop();   // in a transition: drawn blended
        s.gget("F").num(30).num(40).num(7).call(ScriptAsm.nameFor(1052606394, 4), 0).pop();
        s.gget("E").num(30).num(40).num(0).call(ScriptAsm.nameFor(1052606394, 4), 0).pop();
        GlLog gl = frame(s);
        String skin = String.format(Locale.ROOT, "skeleton.vs/tex1.fs 4:3 r0 %s x%.2f,%.2f", at(30, 40), gm.getScale(), gm.getScale());
        assertEquals(List.of(skin, skin), gl.draws);
        assertEquals(List.of("0,0 z7", "0,0 z0"), gl.centres);   // the blended one at its effect's depth
        assertEquals(5, gl.bones[12], 1e-4);   // the bone's pose: translated 5 along x
        float[] cached = new float[16];
        assertTrue(engine7.engine.detail.PoseCache.tryCopyPose("bone.sk", 0, 5, cached));
        assertEquals(5, cached[12], 1e-4);
    }

    /** Draws sharing the first texture but not the second bind the second one each. */
    @Test
    public void secondTextureRebindsUnderTheSameFirst() {
        List<Integer> bound = new ArrayList<>();
        AdaEGL20 gl = new AdaEGL20(640, 360) {
            @Override public int bindTexture(int target, int texture) { bound.add(texture); return 0; }
        };
        RenderState state = new RenderState() { @Override public String programName() { return "t"; } };
        state.bindTextures(gl, 1, 2);
        state.bindTextures(gl, 1, 3);
        assertEquals(List.of(1, 2, 1, 3), bound);
    }

    /** A bone with a single key holds it after the key's time; a transition takes the clip's duration as setting it does. */
    @Test
    public void singleKeyBoneHoldsAndTransitionKeepsTheClipDuration() throws Exception {
        image("img.pi", 1);
        module("one.rm", 1, "one.sk");
        skeleton("one.sk", 1, 0, 3, 0, 0, 0);   // one key: x 3 at time 0
        ScriptAsm s = script();
        nat(s, -1927375778, 0, "default");
        s.setNative("E", 1532187900, "one.rm", 0);
        s.gkey("F").gget("E").num(0).call(ScriptAsm.nameFor(1647024290, 2), 0).gset();          // set clip 0
        s.gkey("T").gget("E").num(0).num(2).call(ScriptAsm.nameFor(1647024291, 3), 0).gset();   // transition to it
        s.gget("E").num(500).call(ScriptAsm.nameFor(1234737279, 2), 0).pop();
        s.gget("E").num(30).num(40).num(0).call(ScriptAsm.nameFor(1052606394, 4), 0).pop();
        GlLog gl = frame(s);
        assertEquals(1000, ScriptVm.getGlobal("F").getNum());
        assertEquals(1000, ScriptVm.getGlobal("T").getNum());
        assertEquals(3, gl.bones[12], 1e-4);
    }

    /** Writes a skeleton file: one clip (frames 0..10, looping), one bone at rest at the origin with the given keys. */
    private static void skeleton(String name, int... keys) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(0x78);
        o.writeBoolean(false);
        for (int v : new int[] {1, 0, 0, 0, 0, 0, 10}) o.writeShort(v);
        o.writeBoolean(true);
        o.writeShort(1);
        o.writeShort(-1);
        for (int i = 0; i < 6; i++) o.writeFloat(0);
        for (float v : new float[] {0, 1, 0, 1, 0, 1}) o.writeFloat(v);
        for (int v : keys) o.writeShort(v);
        o.writeFloat(1);
        Files.write(new File(AdaResource.baseDirectory, "update/" + name).toPath(), bo.toByteArray());
    }

    /** Job 1, layers: images in a 3D space with a camera are queued and drawn after the space, far to near. */
    @Test
    public void cameraSpaceQueuesImagesFarToNear() throws Exception {
        image("img12.pi", 12);
        ScriptAsm s = script();
        s.setNative("R", -136516174, "img12.pi", 0);
        nat(s, -1560965522, 0, "default");
        nat(s, 2036838439, 0, 0, 100, 0, 0, 0);
        for (int[] frameAndZ : new int[][] {{2, 20}, {1, -50}}) {
            nat(s, -943415345);
            nat(s, -1840651902, 0, 0, frameAndZ[1]);
            s.gget("R").num(frameAndZ[0]).num(0).num(0).call(ScriptAsm.nameFor(1053982828, 4), 0).pop();
            nat(s, -277064392);
        }
        nat(s, 1136899402, 10, 20);                  // a centre set after the queued images
        GlLog gl = frame(s);
        // queued with the view matrix (y flipped for images), the far one (z -50) first
        assertEquals(List.of("quad.vs/tex1.fs 6:4 r1 at 0.0,0.0 x1.00,-1.00", "quad.vs/tex1.fs 6:4 r2 at 0.0,0.0 x1.00,-1.00"), gl.draws);
        assertEquals(List.of("0,0 z-150", "0,0 z-80"), gl.centres);   // at the zero centre they were queued with
    }
}
