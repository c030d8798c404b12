package engine7.testutil;

import engine7.adapter.AdaResource;
import engine7.common.AppInfo;
import engine7.engine.ScriptVm;
import engine7.engine.detail.ScriptObj;
import engine7.game.GameStage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Assembles a compiled script (.cs) for tests, encrypted with AppInfo's cipher.
 * Each emit goes to the function last opened with fn(label).
 */
public final class ScriptAsm {

    static final class Fn {
        final String label;
        final List<String> strs = new ArrayList<>();
        final List<Integer> nums = new ArrayList<>();
        final List<Short> code = new ArrayList<>();
        Fn(String label) { this.label = label; }
    }

    private final List<Fn> fns = new ArrayList<>();
    private Fn cur;

    /** Opens a new function (label with arity digit last, e.g. "Main_0"). */
    public ScriptAsm fn(String label) { fns.add(cur = new Fn(label)); return this; }

    /** Emits op with the biased operand arg (-1024..1023). */
    public ScriptAsm op(int op, int arg) { return word(op | ((arg + 1024) << 5)); }

    /** Emits a jump-type op (15, 16, 17, 24, 25) to absolute pc target (-1: patch later). */
    public ScriptAsm jmp(int op, int target) { return word(op | ((target < 0 ? 0 : target) << 5)); }

    /** Sets the target of the jump word at pc at. */
    public ScriptAsm patch(int at, int target) {
        cur.code.set(at, (short) ((cur.code.get(at) & 0x1F) | (target << 5)));
        return this;
    }

    /** @return pc of the next word of the current function */
    public int pc() { return cur.code.size(); }

    public ScriptAsm num(int v) {
        if (v >= -1024 && v <= 1023) return op(2, v);
        cur.nums.add(v);
        return op(3, cur.nums.size() - 1);
    }

    public ScriptAsm str(String s) { return op(4, strIndex(s)); }
    public ScriptAsm bool(boolean b) { return op(1, b ? 1 : 0); }
    public ScriptAsm undef() { return op(10, 0); }
    public ScriptAsm pop() { return op(9, 0); }
    /** Binary operator (ScriptObj.oper_two codes: 11 +, 12 -, 4 ==, 3 <, ...). */
    public ScriptAsm bin(int oper) { return op(19, oper); }
    public ScriptAsm ret() { return op(14, 0); }
    /** Pushes local slot i / pops into local slot i (parameter binding). */
    public ScriptAsm lget(int i) { return op(5, i); }
    public ScriptAsm lset(int i) { return op(22, i); }

    /** Pushes global name's value (a whole variable, no element keys). */
    public ScriptAsm gget(String name) { return str(name).num(1).op(6, -2); }
    /** Pushes the key of global name; follow with the value, then gset(). */
    public ScriptAsm gkey(String name) { return str(name).num(1); }
    public ScriptAsm gset() { return op(8, -2); }

    /** Pushes an Integer, String, Boolean or null (undefined). */
    public ScriptAsm push(Object v) {
        if (v instanceof Integer) return num((Integer) v);
        if (v instanceof String) return str((String) v);
        if (v instanceof Boolean) return bool((Boolean) v);
        return undef();
    }

    /** global = native(args...), the native reached through nameFor(label, args.length). */
    public ScriptAsm setNative(String global, int label, Object... args) {
        gkey(global);
        for (Object a : args) push(a);
        return call(nameFor(label, args.length), 0).gset();
    }

    /**
     * Saves this script as name and runs it the way the game runs a stage: global sceneScript
     * names it, a GameStage (no manager) starts it, then one ScriptVm.tickAll().
     */
    public GameStage stage(String name) throws IOException {
        ScriptVm.putGlobal("sceneScript", new ScriptObj(save(name)));
        final GameStage stage = new GameStage(null);
        ScriptVm.tickAll();
        return stage;
    }

    /** Calls name (script function or native) on the arguments already pushed; vofs = caller locals in use. */
    public ScriptAsm call(String name, int vofs) { num(vofs); return op(13, strIndex(name)); }

    private int strIndex(String s) {
        int idx = cur.strs.indexOf(s);
        if (idx < 0) { cur.strs.add(s); idx = cur.strs.size() - 1; }
        return idx;
    }

    private ScriptAsm word(int w) { cur.code.add((short) w); return this; }

    /** @return the .cs file: int32 length, then the payload encrypted with the key ASCII(length) */
    public byte[] build() throws IOException {
        final List<String> pool = new ArrayList<>();
        final HashMap<String, Integer> poolIdx = new HashMap<>();
        for (Fn f : fns) for (String s : f.strs) if (!poolIdx.containsKey(s)) { poolIdx.put(s, pool.size()); pool.add(s); }
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bo);
        out.writeShort(fns.size());
        for (Fn f : fns) out.writeUTF(f.label);
        out.writeShort(pool.size());
        for (String s : pool) out.writeUTF(s);
        out.writeShort(fns.size());
        for (Fn f : fns) { out.writeShort(f.strs.size()); for (String s : f.strs) out.writeShort(poolIdx.get(s)); }
        out.writeShort(fns.size());
        for (Fn f : fns) { out.writeShort(f.nums.size()); for (int n : f.nums) out.writeInt(n); }
        out.writeShort(fns.size());
        for (Fn f : fns) { out.writeShort(f.code.size()); for (short w : f.code) out.writeShort(w); }
        final byte[] payload = bo.toByteArray();
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        new DataOutputStream(file).writeInt(payload.length);
        file.write(AppInfo.crypt(payload, String.valueOf(payload.length).getBytes()));
        return file.toByteArray();
    }

    /** Writes build() to dir/name, creating dir. */
    public File write(File dir, String name) throws IOException {
        dir.mkdirs();
        final File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(build()); }
        return f;
    }

    /** Points AdaResource at a new temp dir (patch mode: files are read from resource/ in it). */
    public static File useTempDir() throws IOException {
        final File dir = Files.createTempDirectory("engine7").toFile();
        new File(dir, "resource").mkdirs();
        AdaResource.baseDirectory = dir.getAbsolutePath() + "/";
        AdaResource.patchEnabled = true;
        return dir;
    }

    /** Writes build() as resource/name under AdaResource's base dir; returns name. */
    public String save(String name) throws IOException {
        write(new File(AdaResource.baseDirectory, "resource"), name);
        return name;
    }

    /**
     * A made-up function name whose String.hashCode() is hash and whose last char is the arity
     * digit: "t" + 4 + 3 search letters + "_" + arity (meet-in-the-middle over the letters).
     */
    public static String nameFor(int hash, int arity) {
        return NAMES.computeIfAbsent(((long) hash << 4) | arity, k -> search(hash, arity));
    }

    private static final HashMap<Long, String> NAMES = new HashMap<>();

    private static String search(int hash, int arity) {
        final String abc = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // h(P + "_" + d) = h(P) * 961 + '_' * 31 + d, so P must hash to need.
        final int need = (hash - '_' * 31 - ('0' + arity)) * inverse(961);
        final HashMap<Integer, String> tails = new HashMap<>();
        for (char a : abc.toCharArray()) for (char b : abc.toCharArray()) for (char c : abc.toCharArray()) {
            final String t = "" + a + b + c;
            tails.put(t.hashCode(), t);
        }
        for (char a : abc.toCharArray()) for (char b : abc.toCharArray()) for (char c : abc.toCharArray()) for (char d : abc.toCharArray()) {
            final String head = "t" + a + b + c + d;
            final String tail = tails.get(need - head.hashCode() * 29791);
            if (tail != null) return head + tail + "_" + arity;
        }
        throw new IllegalStateException("no name for " + hash);
    }

    private static int inverse(int odd) {
        int x = odd;
        for (int i = 0; i < 5; i++) x *= 2 - odd * x;
        return x;
    }
}
