package engine7.game;

import engine7.testutil.ScriptAsm;

import java.io.File;
import java.io.IOException;

/**
 * Makes the scripts shipped in src/main/assets: edition.cs (the globals the engine reads at boot),
 * config.cs (run at every restart) and start.cs (the first stage). Run main() to write them.
 */
public class ShippedScripts {
    public static ScriptAsm edition() {
        return new ScriptAsm().fn("Main_0")
            .gkey("FramesPerSecond").num(30).gset()
            .gkey("MinScreenW").num(960).gset().gkey("MinScreenH").num(640).gset()
            .gkey("MaxScreenW").num(1280).gset().gkey("MaxScreenH").num(768).gset()
            // (ratio x100 threshold, inset) pairs: no inset at any ratio
            .num(0).op(23, 0).num(0).op(23, 0).gkey("MaxScreenRatio").lget(0).gset()
            .gkey("TotalMemory").num(65536).gset().gkey("KeepMemory").num(8192).gset()
            .gkey("VideoMemory").num(32768).gset()
            .undef().ret();
    }

    public static ScriptAsm config() {
        // names the shader table (0039.te) that loadShaders reads
        return new ScriptAsm().fn("Main_0").gkey("lastReceCode").num(0).gset()
            .str("0039.te").call(ScriptAsm.nameFor(881070873, 1), 0).pop().undef().ret();
    }

    public static ScriptAsm start() {
        return new ScriptAsm().fn("Main_0").undef().ret();
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/assets");
        edition().write(dir, "edition.cs");
        config().write(dir, "config.cs");
        start().write(dir, "start.cs");
    }
}
