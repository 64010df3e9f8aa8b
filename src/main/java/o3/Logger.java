package o3;

import android.util.Log;

/**
 * The agent's log, over {@link Log}. Errors print whenever their priority reaches the level;
 * other messages only while the debug log is on.
 */
public final class Logger {
    private static volatile boolean debugLog = false;
    /**
     * With these defaults only errors print: WARN level and the debug log off.
     */
    private static volatile int level = Log.WARN;

    private Logger() {
    }

    /** Turns the debug log on. */
    public static void enableDebugLog() {
        debugLog = true;
    }

    /** Turns the debug log off. */
    public static void disableDebugLog() {
        debugLog = false;
    }

    /** Sets the lowest priority printed, as a {@link Log} constant. */
    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    /** Logs an error. */
    public static void error(String tag, String message) {
        print(Log.ERROR, tag, message);
    }

    /** Logs a warning. */
    public static void warn(String tag, String message) {
        print(Log.WARN, tag, message);
    }

    /** Logs information. */
    public static void info(String tag, String message) {
        print(Log.INFO, tag, message);
    }

    /** Logs a debug message. */
    public static void debug(String tag, String message) {
        print(Log.DEBUG, tag, message);
    }

    private static void print(int priority, String tag, String message) {
        // Both gates must pass. The level drops lower priorities even for errors, so a level of
        // Log.ASSERT silences them too. E.g. level WARN with the debug log on prints WARN and
        // ERROR, not INFO.
        if (priority >= level && (debugLog || priority == Log.ERROR)) {
            Log.println(priority, tag, message);
        }
    }
}
