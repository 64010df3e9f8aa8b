package o3;

import android.content.Context;

/**
 * Holds the application context that init was given.
 */
public final class f0_2 {
    /** The application context, null before init. */
    public static Context a;

    private f0_2() {
    }

    /** Keeps the application context of {@code context}. */
    public static void b(Context context) {
        a = context.getApplicationContext();
    }
}
