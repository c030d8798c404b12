/*
 * Tests the script VM by assembling small scripts with ScriptAsm, saving them to a temporary
 * directory and loading them into a spawned ScriptVm, then reading globals the scripts set. Stage
 * VMs from start are advanced one slice per ScriptVm.tickAll. Config VMs spawned with a true last
 * argument are driven from Java instead, through callFunction plus execute, or through invoke.
 * Failures are checked with code, which returns the error code of the ErrorCodeException a call
 * throws.
 */
package engine7.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import engine7.common.ObjVector;
import engine7.engine.detail.ScriptObj;
import engine7.testutil.ScriptAsm;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScriptVmTest {
    /**
     * Call names for natives, built by ScriptAsm.nameFor from a number and an argument count;
     * LENGTH takes one argument and YIELD none.
     */
    static final String LENGTH = ScriptAsm.nameFor(2001045816, 1);
    static final String YIELD = ScriptAsm.nameFor(1252859529, 0);

    @Before
    public void setUp() throws Exception {
        ScriptAsm.useTempDir();
    }

    @After
    public void tearDown() {
        // The VM and its cache are reset after every test because several tests read globals by
        // the same names, such as S or K, and all save their main script as main.cs.
        ScriptVm.reinitialize();
        ScriptVm.flushCache();
    }

    /**
     * Appends a function Add_2 that stores the top of the stack, the last argument, into local 1
     * before local 0, then adds the two locals; for example, Add_2(-3, 5) gives 2.
     */
    static ScriptAsm add2(ScriptAsm asm) {
        return asm.fn("Add_2").lset(1).lset(0).lget(0).lget(1).bin(11).ret();
    }

    /** Main_0: G = Add_2(length("hello"), 3), a script function on a native's result. */
    @Test
    public void mainStoresResultOfScriptFunctionAndNativeInGlobal() throws Exception {
        // G = Add_2(length("hello"), 3) = 5 + 3 = 8.
        add2(new ScriptAsm().fn("Main_0")
                .gkey("G").str("hello").call(LENGTH, 0).num(3).call("Add_2", 0).gset()
                .undef().ret()).save("main.cs");
        final ScriptVm vm = ScriptVm.spawn(null, 16, 32, 64, false);
        vm.loadScript("main.cs");
        ScriptVm.tickAll();
        assertEquals(8, ScriptVm.getGlobal("G").getNum());
        // Main_0 has already reached its end, so this extra tick returns true.
        assertTrue(ScriptVm.tickAll());
    }
    static ScriptObj global(String name) {
        return ScriptVm.getGlobal(name);
    }

    /**
     * Spawns a stage VM and loads the script saved as main.cs; nothing runs until the caller
     * ticks.
     */
    static ScriptVm start(ScriptAsm asm) throws Exception {
        final ScriptVm vm = ScriptVm.spawn(null, 16, 32, 64, false);
        vm.loadScript(asm.save("main.cs"));
        return vm;
    }

    /** A stage script runs one slice per tickAll: up to a yield, through a sleep of 2 ticks, to its end. */
    @Test
    public void taskRunsSliceByTickUntilYieldSleepOrEnd() throws Exception {
        // Traced per tick: the first tick sets S to 1 and yields; the second sets S to 2 and
        // sleeps 2 ticks; the third is still asleep, so S stays 2; the fourth sets S to 3 and
        // returns.
        start(new ScriptAsm().fn("Main_0").gkey("S").num(1).gset().call(YIELD, 0).pop()
                .gkey("S").num(2).gset().num(2).call(ScriptAsm.nameFor(1252859530, 1), 0).pop()
                .gkey("S").num(3).gset().undef().ret());
        final int[] seen = new int[4];
        for (int i = 0; i < 4; i++) {
            ScriptVm.tickAll();
            seen[i] = global("S").getNum();
        }
        assertEquals("[1, 2, 2, 3]", java.util.Arrays.toString(seen));
        // The script has ended, so a further tick returns true.
        assertTrue(ScriptVm.tickAll());
    }

    /** Forks of the three families, the next child's priority, owner claim/release and terminate. */
    @Test
    public void forksRunByPriorityAndEndWithTheirScope() throws Exception {
        // Kid_1 adds its argument to K, Sub_0 starts a child running Loop and returns, and Loop_0
        // yields and jumps back to offset 0 without end, so B and D can only be dead afterwards
        // through their scope or the terminate call on D.
        final ScriptAsm asm = new ScriptAsm().fn("Main_0")
                .call(ScriptAsm.nameFor(-240364744, 0), 0).pop()
                .setNative("R", -979743746)
                .call(ScriptAsm.nameFor(-2060038241, 0), 0).pop()
                .setNative("P", -1323136907)
                .num(16).num(32).num(64).num(10).call(ScriptAsm.nameFor(168237323, 4), 0).pop()
                .str("Kid").num(7).call(ScriptAsm.nameFor(-1161610551, 2), 0).pop()
                .gkey("L").gget("K").gset()
                .call("Sub_0", 0).pop()
                .str("Kid").num(9).call(ScriptAsm.nameFor(-28462026, 2), 0).pop()
                .setNative("D", -1161610552, "Loop")
                .gget("D").call(ScriptAsm.nameFor(464674174, 1), 0).pop()
                .call(YIELD, 0).pop().undef().ret()
                .fn("Sub_0").setNative("B", -791767488, "Loop").undef().ret()
                .fn("Loop_0").call(YIELD, 0).pop().jmp(16, 0)
                .fn("Kid_1").lset(0).gkey("K").gget("K").lget(0).bin(11).gset().undef().ret();
        final ScriptVm vm = start(asm);
        ScriptVm.tickAll();
        assertTrue(global("R").getBol());
        assertEquals(0, vm.owners.size());
        assertEquals(50, global("P").getNum());
        // L copies K right after the first Kid fork with 7, so that child has already run; the
        // second fork adds 9, giving K = 7 + 9 = 16.
        assertEquals(7, global("L").getNum());
        assertEquals(16, global("K").getNum());
        assertFalse(((ScriptVm) global("B").getObj()).isAlive());
        assertFalse(((ScriptVm) global("D").getObj()).isAlive());
    }

    /** Arrays (insert/remove/length), typeOf, toString/parseInt and a struct bound to an array. */
    @Test
    public void arraysStructsAndConversions() throws Exception {
        // The new array is kept in local 0. It goes from [5] to [5,x], then to [9,5,x] after the
        // insert at index 0, then to [9,x] after the removal at index 1.
        final ScriptAsm asm = new ScriptAsm().fn("Main_0").call(ScriptAsm.nameFor(930210730, 0), 0).lset(0);
        asm.op(20, 0).num(5).call(ScriptAsm.nameFor(1237835885, 2), 0).pop()
                .op(20, 0).str("x").call(ScriptAsm.nameFor(1237835885, 2), 0).pop()
                .op(20, 0).num(0).num(9).call(ScriptAsm.nameFor(606431309, 3), 0).pop()
                .op(20, 0).num(1).call(ScriptAsm.nameFor(-448178345, 2), 0).pop()
                .gkey("A").lget(0).gset()
                .gkey("N").lget(0).call(LENGTH, 0).gset()
                .gkey("T").lget(0).call(ScriptAsm.nameFor(-611829181, 1), 0).gset()
                .setNative("S", -526561474, 42).setNative("I", 86957174, "123")
                .str("Pt").str("x,y").call(ScriptAsm.nameFor(557520195, 2), 0).pop()
                .op(20, 1).str("Pt").call(ScriptAsm.nameFor(1600144837, 2), 0).pop()
                .str("y").num(1).num(4).op(8, 1)
                .gkey("Y").lget(1).gset().undef().ret();
        start(asm);
        ScriptVm.tickAll();
        assertEquals("[9,x]", global("A").toString());
        assertEquals(2, global("N").getNum());
        assertEquals("arrays", global("T").getStr());
        assertEquals("42", global("S").getStr());
        assertEquals(123, global("I").getNum());
        assertEquals("[jsnull,4]", global("Y").toString());
    }

    /** Load/overlay/unload another script, function exists, script name, counts, indirect call, log. */
    @Test
    public void loadsOverlaysAndCallsByName() throws Exception {
        // lib.cs defines Lib_0 returning 5, and over.cs defines Add_2 and a Lib_0 returning 6.
        new ScriptAsm().fn("Lib_0").num(5).ret().save("lib.cs");
        add2(new ScriptAsm()).fn("Lib_0").num(6).ret().save("over.cs");
        // The global named lib.cs maps to over.cs; V reads 6, so the call reaches the Lib_0 from
        // over.cs. W is Add_2(2, 3) = 5, reached only through the indirect call by name.
        ScriptVm.putGlobal("lib.cs", new ScriptObj("over.cs"));
        final String exists = ScriptAsm.nameFor(1264181185, 1);
        start(new ScriptAsm().fn("Main_0")
                .str("lib.cs").call(ScriptAsm.nameFor(205528677, 1), 0).pop()
                .gkey("V").call("Lib_0", 0).gset()
                .gkey("W").str("Add_2").num(2).num(3).call(ScriptAsm.nameFor(-1442983379, 3), 0).gset()
                .setNative("E", 1264181185, "Lib_0")
                .setNative("M", -342935076).setNative("C", -232486942)
                .str("lib.cs").call(ScriptAsm.nameFor(2004637079, 1), 0).pop()
                .setNative("F", 1264181185, "Lib_0")
                .str("logged").call(ScriptAsm.nameFor(73596374, 1), 0).pop().undef().ret());
        // stdout is captured so the log native's line can be checked, and restored in finally even
        // if the tick throws.
        final PrintStream out = System.out;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log));
        try {
            ScriptVm.tickAll();
        } finally {
            System.setOut(out);
        }
        assertEquals(6, global("V").getNum());
        assertEquals(5, global("W").getNum());
        assertTrue(global("E").getBol());
        // E was read before lib.cs was unloaded and F after it, so Lib_0 exists only in the first
        // read.
        assertFalse(global("F").getBol());
        assertEquals("main.cs", global("M").getStr());
        assertTrue(global("C").getStr().matches("1,\\d+,0"));
        assertTrue(log.toString().contains("] logged"));
    }

    /** A config script runs to completion; a function is called from Java. */
    @Test
    public void configScriptRunsToCompletionAndInvokeCallsFromJava() throws Exception {
        final ScriptVm vm = ScriptVm.spawn(null, 0, 0, 0, true);
        vm.loadScript(add2(new ScriptAsm().fn("Main_0").gkey("Cfg").num(2000).gset().undef().ret()).save("config.cs"));
        // callFunction only queues Main_0; execute is repeated until it returns true, so the
        // config script runs to completion before Cfg is read.
        vm.callFunction("Main_0", null);
        while (!vm.execute()) { }
        assertEquals(2000, global("Cfg").getNum());
        // invoke runs Add_2 from Java and returns its value directly: -3 + 5 = 2.
        assertEquals(2, vm.invoke("Add_2", new ScriptObj[] {new ScriptObj(-3), new ScriptObj(5)}).getNum());
    }

    /** invoke: a function that yields runs on to its end; calls that throw give their pool depth back. */
    @Test
    public void invokeRunsPastAYieldAndFailedCallsFreeTheirDepth() throws Exception {
        final ScriptVm vm = ScriptVm.spawn(null, 0, 0, 0, true);
        vm.loadScript(new ScriptAsm().fn("Y_0").call(YIELD, 0).pop().num(4).ret().save("y.cs"));
        // The unknown-function call is repeated so that a depth not given back after a throw would
        // show up before the Y_0 call below.
        for (int i = 0; i < 7; i++) assertEquals(2, code(() -> vm.invoke("Nope_0", null)));
        final int[] got = {0};
        // The call runs in a daemon thread joined with a 5-second limit, so a hang fails the
        // assertion instead of blocking the test run.
        final Thread run = new Thread(() -> got[0] = vm.invoke("Y_0", null).getNum());
        run.setDaemon(true);
        run.start();
        run.join(5000);
        assertFalse("invoke never returns past the yield", run.isAlive());
        assertEquals(4, got[0]);
    }

    @Test
    public void missingFileBadOpcodeAndUnknownFunctionThrow() throws Exception {
        final ScriptVm vm = ScriptVm.spawn(null, 0, 0, 0, true);
        // Code 1 is for a missing script file; code 2 is for both an unknown opcode (op 0) and an
        // unknown function.
        assertEquals(1, code(() -> vm.loadScript("none.cs")));
        vm.loadScript(new ScriptAsm().fn("Main_0").op(0, 0).save("bad.cs"));
        vm.callFunction("Main_0", null);
        assertEquals(2, code(vm::execute));
        assertEquals(2, code(() -> ScriptVm.spawn(null, 0, 0, 0, true).callFunction("Nope_0", null)));
    }

    /** A value made to refer to itself is refused and keeps its value. */
    @Test
    public void selfReferenceIsRefused() {
        final ScriptObj s = new ScriptObj("s");
        // Code 4: the self-reference is refused, and s still holds "s".
        assertEquals(4, code(() -> s.setRef(s)));
        assertEquals("s", s.getStr());
    }

    /**
     * Returns the code of the ErrorCodeException that r throws. fail throws if nothing is thrown,
     * so the -1 is never returned and is there only because the method must return a value.
     */
    static int code(Runnable r) {
        try {
            r.run();
        } catch (ErrorCodeException e) {
            return e.code;
        }
        fail("no ErrorCodeException");
        return -1;
    }
}
