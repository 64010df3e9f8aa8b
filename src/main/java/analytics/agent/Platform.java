package analytics.agent;

/**
 * Identification constants of the platform the agent is used with.
 */
public final class Platform {
    /**
     * A plain Android app.
     */
    public static final int DEFAULT = 0;

    /**
     * The constructor is private so the class only holds constants and is never instantiated.
     */
    private Platform() {
    }
}
