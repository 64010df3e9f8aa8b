package analytics.agent;

import android.content.Context;

/**
 * A module that an app registers with {@link AnalyticsAgent.Builder#addModule(Module)}.
 */
public interface Module {
    /**
     * Called once on the agent's worker after init.
     *
     * @param context the context given to init.
     */
    void init(Context context);
}
