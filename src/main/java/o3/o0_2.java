package o3;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's identity: API key, install id and session count, the last two kept in
 * SharedPreferences.
 */
public final class o0_2 {
    private static final o0_2 INSTANCE = new o0_2();

    /** The API key given to init. */
    public String b;
    /** A random id made on first use and kept for the install. */
    public volatile String installId;
    /** How many sessions this install has started. */
    public volatile int sessionCount;

    private o0_2() {
    }

    /** @return the one instance. */
    public static o0_2 a() {
        return INSTANCE;
    }

    /** Loads the install id, making and saving one on first use, and the session count. */
    public synchronized void c() {
        SharedPreferences preferences = preferences();
        installId = preferences.getString("installId", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            preferences.edit().putString("installId", installId).apply();
        }
        sessionCount = preferences.getInt("sessionCount", 0);
    }

    /** Counts a new session, saves the count and returns it. */
    public synchronized int countSession() {
        sessionCount++;
        preferences().edit().putInt("sessionCount", sessionCount).apply();
        return sessionCount;
    }

    private static SharedPreferences preferences() {
        return f0_2.a.getSharedPreferences("analytics_agent", 0);
    }
}
