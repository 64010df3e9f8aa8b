package o3;

import android.util.Log;

/**
 * The agent's log, over {@link Log}. Errors print whenever their priority reaches the level;
 * other messages only while the debug log is on.
 */
public final class e2_2 {
    private static volatile boolean debugLog = false;
    private static volatile int level = Log.WARN;

    private e2_2() {
    }

    /** Turns the debug log on. */
    public static void f() {
        debugLog = true;
    }

    /** Turns the debug log off. */
    public static void a() {
        debugLog = false;
    }

    /** Sets the lowest priority printed, as a {@link Log} constant. */
    public static void b(int logLevel) {
        level = logLevel;
    }

    /** Logs an error. */
    public static void i(String tag, String message) {
        print(Log.ERROR, tag, message);
    }

    /** Logs a warning. */
    public static void l(String tag, String message) {
        print(Log.WARN, tag, message);
    }

    /** Logs information. */
    public static void n(String tag, String message) {
        print(Log.INFO, tag, message);
    }

    /** Logs a debug message. */
    public static void o(String tag, String message) {
        print(Log.DEBUG, tag, message);
    }

    private static void print(int priority, String tag, String message) {
        if (priority >= level && (debugLog || priority == Log.ERROR)) {
            Log.println(priority, tag, message);
        }
    }
}
