package o3;

import android.content.Context;

/**
 * Holds the application context that init was given.
 */
public final class AppContext {
    /** The application context, null before init. */
    public static Context context;

    private AppContext() {
    }

    /** Keeps the application context of {@code context}. */
    public static void set(Context context) {
        // Only the application context is kept, not the context passed in.
        // SessionComponent.register casts it to Application.
        AppContext.context = context.getApplicationContext();
    }
}
