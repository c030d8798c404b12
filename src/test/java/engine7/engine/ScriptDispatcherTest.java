package engine7.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine7.common.HashMap;
import engine7.common.ObjVector;
import engine7.engine.detail.ScriptEntry;
import engine7.engine.detail.ScriptObj;
import engine7.extend.ScriptDataStore;
import engine7.testutil.ScriptAsm;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Natives run as the game runs them: a stage script → ScriptVm.dispatch → GameStage → ScriptDispatcher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScriptDispatcherTest {

    File dir;

    @Before
    public void setUp() throws Exception {
        dir = ScriptAsm.useTempDir();
    }

    @After
    public void tearDown() {
        ScriptVm.reinitialize();
        ScriptVm.flushCache();
        DataTable.clearCache();
        engine7.common.AppInfo.dataSlots.clear();
    }

    static String g(String name) {
        return ScriptVm.getGlobal(name).toString();
    }

    @Test
    public void textAndMaths() throws Exception {
        new ScriptAsm().fn("Main_0")
                .setNative("Sub", -2090648763, "hello world", 6, 5)
                .setNative("Split", -2001811379, "a,b.c", ",")
                .setNative("Idx", -807672899, "abcabc", "c", 3)
                .setNative("Rep", -455417496, "a.b.c", ".", "-")
                .setNative("UrlD", -2078359409, "a%20b%2B")
                .setNative("UrlE", -937950537, "a b&")
                .setNative("Sqrt", -894746414, 17)
                .setNative("Atan", -692565051, 1, 1)
                .setNative("Cos", 94848889, 0)
                .setNative("Sin", 109441674, 23040)
                .setNative("GetB", 1949573067, 0xABCD, 4, 0xFF)
                .setNative("SetB", 1388460608, 0xABCD, 4, 0xFF, 0x12)
                .setNative("B64E", 351795863, "hi")
                .setNative("B64D", -788613009, "aGk=")
                .setNative("Enc", 103696816, "\u00e9\"a")
                .setNative("CipE", 1613773016, "secret text", "key")
                .gkey("CipD").gget("CipE").str("key").call(ScriptAsm.nameFor(620836352, 2), 0).gset()
                .undef().ret().stage("s.cs");
        assertEquals("world", g("Sub"));
        assertEquals("[a,b.c]", g("Split"));
        assertEquals("5", g("Idx"));
        assertEquals("a-b-c", g("Rep"));
        assertEquals("a b+", g("UrlD"));
        assertEquals("a+b%26", g("UrlE"));
        assertEquals("4", g("Sqrt"));
        assertEquals(String.valueOf(45 * 256), g("Atan"));
        assertEquals("256", g("Cos"));
        assertEquals("256", g("Sin"));
        assertEquals(String.valueOf(0xBC), g("GetB"));
        assertEquals(String.valueOf(0xA12D), g("SetB"));
        assertEquals("aGk=", g("B64E"));
        assertEquals("hi", g("B64D"));
        assertEquals("\\u00e9\\u0022a", g("Enc"));
        assertFalse(g("CipE").contains("secret"));
        assertEquals("secret text", g("CipD"));
    }

    /** split and replace take *, ? and ^ as plain characters. */
    @Test
    public void splitAndReplaceEscapeStarQuestionAndCaret() throws Exception {
        new ScriptAsm().fn("Main_0")
                .setNative("Split", -2001811379, "2*3*4", "*")
                .setNative("Rep", -455417496, "a?b", "?", "!")
                .setNative("Caret", -2001811379, "1^2", "^")
                .undef().ret().stage("s.cs");
        assertEquals("[2,3,4]", g("Split"));
        assertEquals("a!b", g("Rep"));
        assertEquals("[1,2]", g("Caret"));
    }

    @Test
    public void dictionariesAndSortWithScriptComparator() throws Exception {
        final ScriptAsm asm = new ScriptAsm().fn("Main_0").setNative("H", -1172673532, 8);
        for (Object[] kv : new Object[][] {{"a", 1}, {"b", 2}}) {
            asm.gget("H").push(kv[0]).push(kv[1]).call(ScriptAsm.nameFor(645343958, 3), 0).pop();
        }
        asm.gget("H").str("a").call(ScriptAsm.nameFor(800425561, 2), 0).pop()
                .gkey("Size").gget("H").call(ScriptAsm.nameFor(893353273, 1), 0).gset()
                .gkey("Get").gget("H").str("b").call(ScriptAsm.nameFor(1268465838, 2), 0).gset()
                .gkey("Vals").gget("H").bool(true).call(ScriptAsm.nameFor(2046125781, 2), 0).gset()
                .gget("H").call(ScriptAsm.nameFor(-749990975, 1), 0).pop()
                .gkey("Empty").gget("H").call(ScriptAsm.nameFor(893353273, 1), 0).gset()
                .num(3).op(23, 0).num(1).op(23, 0).num(2).op(23, 0)
                .lget(0).str("Gt_2").call(ScriptAsm.nameFor(188061737, 2), 0).pop()
                .gkey("Sorted").lget(0).gset().undef().ret()
                .fn("Gt_2").lset(1).lset(0).lget(0).lget(1).bin(2).ret().stage("s.cs");
        assertEquals("1", g("Size"));
        assertEquals("2", g("Get"));
        assertEquals("[2]", g("Vals"));
        assertEquals("0", g("Empty"));
        assertEquals("[1,2,3]", g("Sorted"));
    }

    /** 0039.te: two rows (string+int32 columns; int8 column), two items. */
    @Test
    public void dataTableItemFilteredItemAndCount() throws Exception {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bo);
        out.writeInt(100);
        out.writeInt(2);
        for (String s : new String[] {"sword", "shield"}) {
            out.writeShort(s.length());
            out.writeChars(s);
        }
        out.writeInt(2);
        out.writeShort(2); out.writeShort(0); out.writeShort(1);
        out.writeShort(1); out.writeShort(3);
        out.writeInt(4);
        for (int off : new int[] {0, 0, 0, 12}) out.writeInt(off);
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        final DataOutputStream r = new DataOutputStream(raw);
        r.writeShort(6); r.writeShort(2); r.writeShort(0); r.writeInt(100); r.writeByte(1); r.writeByte(2);
        r.writeShort(12); r.writeShort(1); r.writeShort(1); r.writeInt(5); r.writeShort(0); r.writeInt(7); r.writeByte(9);
        out.writeInt(raw.size());
        raw.writeTo(out);
        assertEquals("0039.te", DataTable.tablePath(39));
        try (FileOutputStream f = new FileOutputStream(new File(dir, "resource/0039.te"))) {
            bo.writeTo(f);
        }
        new ScriptAsm().fn("Main_0")
                .setNative("Item", -663360961, 39, 2, true)
                .num(1).op(23, 0)
                .gkey("Rows").num(39).num(1).op(20, 0).bool(true).call(ScriptAsm.nameFor(-663360960, 4), 0).gset()
                .setNative("Count", -247726135, 39)
                .undef().ret().stage("s.cs");
        assertEquals("[[shield,5,sword,7],[9]]", g("Item"));
        assertEquals("[[1,2]]", g("Rows"));
        assertEquals("2", g("Count"));
        final ObjVector beyond = new ObjVector();
        beyond.append(new ScriptObj(3));   // a row the table lacks: the read throws midway
        assertEquals(2, ScriptVmTest.code(() -> DataTable.loadItemInto("0039.te", 1, beyond, true)));
        assertEquals("[[sword,100],[1,2]]", DataTable.loadItem("0039.te", 1, true).toString());
    }

    /** PointPath over 0040.te (rows "name", "x,y,z,r", neighbours): 1 and 2 link both ways, 3 only to 1. */
    @Test
    public void pointPathFindsALinkAndReportsAnUnreachableEnd() throws Exception {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bo);
        final String[] strs = {"n", "0,0,0,1", "10,0,0,1", "0,10,0,1", "2", "1"};
        out.writeInt(100);
        out.writeInt(strs.length);
        for (String s : strs) {
            out.writeShort(s.length());
            out.writeChars(s);
        }
        out.writeInt(1);
        for (int v : new int[] {3, 0, 0, 0}) out.writeShort(v);   // one row of three strings
        for (int v : new int[] {6, 0, 0, 0, 8, 0, 16, 24}) out.writeInt(v);   // three items of 8 bytes
        for (int v : new int[] {6, 0, 1, 4, 6, 0, 2, 5, 6, 0, 3, 5}) out.writeShort(v);
        try (FileOutputStream f = new FileOutputStream(new File(dir, "resource/0040.te"))) {
            bo.writeTo(f);
        }
        new ScriptAsm().fn("Main_0").setNative("P", 909877675, 40)
                .gkey("Two").gget("P").num(1).num(2).op(20, 0).call(ScriptAsm.nameFor(1536943313, 4), 0).gset()
                .gkey("Three").gget("P").num(1).num(3).op(20, 1).call(ScriptAsm.nameFor(1536943313, 4), 0).gset()
                .gkey("Path").lget(0).gset().gkey("None").lget(1).gset()
                .undef().ret().stage("p.cs");
        assertEquals("6", g("Two"));
        assertEquals("[0,0,0,10,0,0]", g("Path"));
        assertEquals("0", g("Three"));
        assertEquals(0, ScriptVm.getGlobal("None").type());
    }

    /** A target closer than one step, or speed 0 (no steps), is reached by one whole step, in 2D and in 3D. */
    @Test
    public void stepToANearTargetTakesTheWholeWay() throws Exception {
        final ScriptAsm asm = new ScriptAsm().fn("Main_0");
        for (int i = 0; i < 9; i++) asm.num(0).op(23, 1);
        for (int i = 0; i < 7; i++) asm.num(0).op(23, 0);
        asm.lget(0).num(3).num(4).num(10).call(ScriptAsm.nameFor(370198109, 4), 0).pop()
                .lget(1).num(3).num(4).num(0).num(0).call(ScriptAsm.nameFor(370198110, 5), 0).pop()
                .gkey("A").lget(0).gset().gkey("B").lget(1).gset().undef().ret().stage("s.cs");
        assertEquals("[0,0,3,4,36,0,0]", g("A"));
        assertEquals("[0,0,0,3,4,0,90,0,0]", g("B"));
    }

    /** Sorting 5000 elements (0..4999 shuffled), past the 4096 the merge buffer first holds. */
    @Test
    public void sortsMoreElementsThanTheMergeBufferHolds() throws Exception {
        final ScriptAsm asm = new ScriptAsm().fn("Main_0").num(5000).lset(1);
        final int loop = asm.pc();   // append i * 37 % 5000 for i from 5000 down to 1
        asm.lget(1).num(37).bin(13).num(5000).bin(16).op(23, 0).lget(1).num(1).bin(12).lset(1).lget(1).num(0).bin(5).jmp(15, loop)
                .lget(0).str("Gt_2").call(ScriptAsm.nameFor(188061737, 2), 0).pop()
                .gkey("Sorted").lget(0).gset().undef().ret()
                .fn("Gt_2").lset(1).lset(0).lget(0).lget(1).bin(2).ret().stage("s.cs");
        final ObjVector sorted = ScriptVm.getGlobal("Sorted").getAry();
        assertEquals(5000, sorted.size());
        for (int i = 0; i < 5000; i++) assertEquals(i, ((ScriptObj) sorted.get(i)).getNum());
    }

    /** open, put each tag, contains, commit; after a restart of the store: open, load, get; delete. */
    @Test
    public void keyValueStoreSurvivesRestart() throws Exception {
        ScriptDataStore.selectedName = null;
        new ScriptAsm().fn("Main_0")
                .setNative("Open", -863633313)
                .str("save1").call(ScriptAsm.nameFor(-1320569657, 1), 0).pop()
                .setNative("IsOpen", -863633313)
                .num(1).op(23, 0).str("x").op(23, 0)
                .str("arr").lget(0).call(ScriptAsm.nameFor(142479327, 2), 0).pop()
                .str("n").num(5).call(ScriptAsm.nameFor(142479327, 2), 0).pop()
                .str("b").bool(true).call(ScriptAsm.nameFor(142479327, 2), 0).pop()
                .str("s").str("txt").call(ScriptAsm.nameFor(142479327, 2), 0).pop()
                .setNative("Has", 153060575, "n").setNative("HasNot", 153060575, "zz")
                .call(ScriptAsm.nameFor(1442756237, 0), 0).pop()
                .undef().ret().stage("w.cs");
        assertEquals("false", g("Open"));
        assertEquals("true", g("IsOpen"));
        assertEquals("true", g("Has"));
        assertEquals("false", g("HasNot"));
        ScriptDataStore.stores = new HashMap();
        ScriptDataStore.selectedName = null;
        new ScriptAsm().fn("Main_0")
                .str("save1").call(ScriptAsm.nameFor(-1320569657, 1), 0).pop()
                .setNative("Ready", 484543176)
                .setNative("A", 357096402, "arr").setNative("N", 357096402, "n")
                .setNative("B", 357096402, "b").setNative("S", 357096402, "s")
                .undef().ret().stage("r.cs");
        assertEquals("true", g("Ready"));
        assertEquals("[1,x]", g("A"));
        assertEquals("5", g("N"));
        assertEquals("true", g("B"));
        assertEquals("txt", g("S"));
        ScriptDataStore.delete();
        assertFalse(ScriptDataStore.select("save1"));
    }

    /** Application keeps its id in the store; a stored hash that no longer matches gives a new id. */
    @Test
    public void uniqueIdKeptInStore() {
        final com.zenravio.s80.Application app = org.robolectric.Robolectric.buildActivity(com.zenravio.s80.Application.class).get();
        final String id = app.getUniqueID();
        assertEquals(36, id.length());
        assertEquals(id, app.getUniqueID());
        ScriptDataStore.setValue("md5", new ScriptObj("stale"));
        ScriptDataStore.save();
        assertFalse(id.equals(app.getUniqueID()));
    }

    /** Data slots: save/install, check/checkRange, count, load (select) + sync (write) + query (read). */
    @Test
    public void appDataSlots() throws Exception {
        new ScriptAsm().fn("Main_0")
                .num(3).call(ScriptAsm.nameFor(-2055247305, 1), 0).pop()
                .num(4).num(7).call(ScriptAsm.nameFor(-2055247304, 2), 0).pop()
                .setNative("One", -1966667477, 4)
                .setNative("Range", -1966667476, 3, 4)
                .setNative("Count", -804281613)
                .num(5).call(ScriptAsm.nameFor(1534176955, 1), 0).pop()
                .num(9).call(ScriptAsm.nameFor(186000466, 1), 0).pop()
                .setNative("Query", 207089077)
                .undef().ret().stage("s.cs");
        assertEquals("7", g("One"));
        assertEquals("8", g("Range"));
        assertEquals("2", g("Count"));
        assertEquals("9", g("Query"));
    }

    /** A range up to the largest slot number sums the set slots in it (and returns). */
    @Test
    public void dataRangeToTheLargestSlot() throws Exception {
        ScriptAsm script = new ScriptAsm().fn("Main_0")
                .num(1999).num(4).call(ScriptAsm.nameFor(-2055247304, 2), 0).pop()
                .num(2001).num(5).call(ScriptAsm.nameFor(-2055247304, 2), 0).pop()
                .setNative("Range", -1966667476, 2000, Integer.MAX_VALUE)
                .undef().ret();
        Thread run = new Thread(() -> { try { script.stage("s.cs"); } catch (java.io.IOException e) { throw new RuntimeException(e); } });
        run.setDaemon(true);
        run.start();
        run.join(5000);
        assertFalse("the range walk never returns", run.isAlive());
        assertEquals("5", g("Range"));
    }

    /** A script's name remapping table; resolve gives the mapped name (or the path itself) in name. */
    @Test
    public void remappingTableResolvesIntoName() throws Exception {
        new ScriptAsm().fn("Main_0")
                .setNative("Map", 414138742, null, "a.mod", "b.mod", null, "tag", "label")
                .undef().ret().stage("s.cs");
        final ScriptEntry out = new ScriptEntry();
        final ObjVector map = (ObjVector) ScriptVm.getGlobal("Map").getObj();
        ScriptEntry.resolve("a.mod", 3, map, out);
        assertEquals("b.mod 3 tag", out.name + " " + out.index + " " + out.tag);
        ScriptEntry.resolve("c.mod", 1, map, out);
        assertEquals("c.mod", out.name);
    }

    @Test
    public void hashMapKeepsGrowing() {
        final HashMap map = new HashMap(16);
        for (int i = 0; i < 100; i++) map.put(i, i);
        assertTrue(map.table.length >= 128);
    }

    /** Budget from config globals; LRU eviction order; a table that a running VM uses stays. */
    @Test
    public void memoryBudgetAndCacheEviction() throws Exception {
        ScriptVm.putGlobal("TotalMemory", new ScriptObj(4096));
        ScriptVm.putGlobal("KeepMemory", new ScriptObj(1024));
        MemoryManager.initBudget();
        assertEquals(3 * 1024 * 1024, MemoryManager.getAvailable());
        for (String name : new String[] {"a.cs", "b.cs", "c.cs"}) {
            new ScriptAsm().fn("Main_0").undef().ret().save(name);
            ScriptVm.spawn(null, 0, 0, 0, true).loadScript(name);
        }
        new ScriptAsm().fn("Main_0").call(ScriptAsm.nameFor(1252859529, 0), 0).pop().undef().ret().stage("live.cs");
        ScriptVm.resCache.get("a.cs");
        assertEquals("a.cs,live.cs,c.cs,b.cs", cached());
        ScriptVm.resCache.evict(1);
        assertEquals("a.cs,live.cs,c.cs", cached());
        for (int i = 0; i < 3; i++) ScriptVm.resCache.evict(1);
        assertEquals("live.cs", cached());
    }

    static String cached() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ScriptVm.resCache.getEntries().size(); i++) {
            sb.append(i > 0 ? "," : "").append(((engine7.engine.detail.DataTable) ScriptVm.resCache.getEntries().get(i)).path);
        }
        return sb.toString();
    }
}
