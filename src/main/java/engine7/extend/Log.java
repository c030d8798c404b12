/*
 * Prints a message to standard output prefixed by the app log tag in brackets, reusing one shared
 * buffer, so calls must not overlap.
 */
package engine7.extend;

import engine7.common.AppInfo;

/**
 * Light-weight logging helper.
 */
public class Log {
    public static StringBuffer logBuffer = new StringBuffer();

    public static void log(String msg) {
        logBuffer.setLength(0);
        logBuffer.append("[").append(AppInfo.getLogTag()).append("] ");
        logBuffer.append(msg);
        System.out.println(logBuffer.toString());
    }
}
