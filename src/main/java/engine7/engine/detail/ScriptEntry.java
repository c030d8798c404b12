/*
 * Keeps a list of script remapping entries keyed by path and index, and resolves a requested path
 * and index through that list. upsert creates the list when it is null, updates an entry with the
 * same path and index in place, or appends a new one. The shorter overloads fill index and flags
 * with -1, making path-only entries. resolve reads those entries into a caller-supplied
 * ScriptEntry.
 */
package engine7.engine.detail;

import engine7.common.ObjVector;

public class ScriptEntry {
    public String path;
    public int index;
    public String name;
    public int flags;
    public ScriptObj script;
    public String tag;
    public String label;

    /**
     * The lookup is a linear scan that compares path and index together. On a match, every other
     * field is replaced and the same list is returned.
     */
    public static ObjVector upsert(ObjVector scripts, String path,
                                   int index, String name, int flags, ScriptObj script, String tag, String label) {
        if (scripts == null) {
            scripts = new ObjVector();
        }
        for (int i = 0; i < scripts.size(); i++) {
            ScriptEntry e = (ScriptEntry)scripts.get(i);
            if (e.path.equals(path) && e.index == index) {
                e.name = name;
                e.flags = flags;
                // Both the update path and the append path wrap the given script in a new
                // ScriptObj built from it, and the short overloads pass null.
                e.script = new ScriptObj(script);
                e.tag = tag;
                e.label = label;
                return scripts;
            }
        }
        scripts.append(new ScriptEntry(path, index, name, flags, new ScriptObj(script), tag, label));
        return scripts;
    }

    public static ObjVector upsert(ObjVector scripts, String path, String name,
                                   ScriptObj script, String tag, String label) {
        return ScriptEntry.upsert(scripts, path, -1, name, -1, script, tag, label);
    }

    public static ObjVector upsert(ObjVector scripts, String path, int index, String name, int flags) {
        return ScriptEntry.upsert(scripts, path, index, name, flags, null, null, null);
    }

    public static ObjVector upsert(ObjVector scripts, String path, String name) {
        return ScriptEntry.upsert(scripts, path, -1, name, -1, null, null, null);
    }

    // Maps path/index through the registered entries into out_script; an entry with a negative
    // index matches any index and keeps the caller's index.
    public static void resolve(String path, int index, ObjVector scripts, ScriptEntry out_script) {
        out_script.name = path;
        out_script.index = index;
        out_script.script = null;
        out_script.tag = null;
        out_script.label = null;
        if (scripts == null || scripts.size() < 1)
            return;
        // Each matching entry overwrites the earlier results, so the last match in the list wins.
        // With ("a", -1, "X") followed by ("a", 2, "Y", flags 5), resolve("a", 2) yields name Y
        // with index 5, while resolve("a", 3) yields name X with index 3.
        for (int i = 0; i < scripts.size(); i++) {
            ScriptEntry e = (ScriptEntry)scripts.get(i);
            if (path.equals(e.path)) {
                if (e.index >= 0) {
                    if (e.index == index) {
                        out_script.name = e.name;
                        // An exact index match replaces the index with the entry's flags.
                        out_script.index = e.flags;
                        out_script.script = e.script;
                        out_script.tag = e.tag;
                        out_script.label = e.label;
                    }
                } else {
                    out_script.name = e.name;
                    out_script.script = e.script;
                    out_script.tag = e.tag;
                    out_script.label = e.label;
                }
            }
        }
    }

    public ScriptEntry(String path, int index, String name, int flags, ScriptObj script, String tag, String label) {
        this.path = path;
        this.index = index;
        this.name = name;
        this.flags = flags;
        this.script = script;
        this.tag = tag;
        this.label = label;
    }

    public ScriptEntry() {
    }
}
