package npc.sdk.crasher.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {
    /**
     * The stack trace as printStackTrace writes it, causes included.
     */
    public static String descStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
