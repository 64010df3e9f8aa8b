/*
 * Checks which agent messages reach Robolectric's captured log, through three steps. Before init,
 * a null eventId is logged and null params are not. A second init must log the invalid-call
 * message. After the level is set to ERROR, with the debug log on, null params must still print
 * nothing.
 */
package analytics.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * What the agent's log prints, by level and debug log.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /**
     * Scans every message captured since the last clear for a substring, ignoring tag and level,
     * so a match at any level counts.
     */
    private static boolean printed(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void levelAndDebugLogDecideWhatPrints() {
        // At start the debug log is off, so only errors print.
        AnalyticsAgent.logEventWithParams("event", null);
        AnalyticsAgent.logEventWithParams(null, null);
        assertFalse(printed("parameters passed to logEvent was null"));
        assertTrue(printed("eventId passed to logEvent was null"));

        new AnalyticsAgent.Builder().withDebugLog(true).withLogLevel(Log.INFO)
                .init(RuntimeEnvironment.getApplication(), "key");
        // The first init took, so this second init must log the invalid-call message.
        new AnalyticsAgent.Builder().init(RuntimeEnvironment.getApplication(), "key");
        assertTrue(printed("Invalid call to Init"));

        AnalyticsAgent.setLogLevel(Log.ERROR);
        // Clearing after setting the level means the asserts below see only the two calls that
        // follow.
        ShadowLog.clear();
        AnalyticsAgent.logEventWithParams("event", null);
        AnalyticsAgent.logEventWithParams(null, null);
        // Debug log is on now, so the ERROR level alone must keep the null-params message out.
        assertFalse(printed("parameters passed to logEvent was null"));
        assertTrue(printed("eventId passed to logEvent was null"));
    }
}
