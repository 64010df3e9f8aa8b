package o3;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's identity: API key, install id and session count, the last two kept in
 * SharedPreferences.
 */
public final class Identity {
    private static final Identity INSTANCE = new Identity();

    /** The API key given to init. */
    public String apiKey;
    /** A random id made on first use and kept for the install. */
    public volatile String installId;
    /** How many sessions this install has started. */
    public volatile int sessionCount;

    private Identity() {
    }

    /** @return the one instance. */
    public static Identity get() {
        return INSTANCE;
    }

    /** Loads the install id, making and saving one on first use, and the session count. */
    public synchronized void load() {
        SharedPreferences preferences = preferences();
        // A missing key reads as null, which marks the first use on this install.
        installId = preferences.getString("installId", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            // apply() writes in the background; the new id is used from memory at once.
            preferences.edit().putString("installId", installId).apply();
        }
        sessionCount = preferences.getInt("sessionCount", 0);
    }

    /** Counts a new session, saves the count and returns it. */
    public synchronized int countSession() {
        // Synchronized so two sessions started together get distinct counts; from 0 the first call
        // returns 1.
        sessionCount++;
        preferences().edit().putInt("sessionCount", sessionCount).apply();
        return sessionCount;
    }

    private static SharedPreferences preferences() {
        // One private file holds both keys; AppContext.context is read on each call.
        return AppContext.context.getSharedPreferences("analytics_agent", Context.MODE_PRIVATE);
    }
}
