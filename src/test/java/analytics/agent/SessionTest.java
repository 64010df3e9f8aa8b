/*
 * Follows two sessions through init, the looper clock and an activity lifecycle to what the local
 * server records. The forced background session must expire at 10000 ms with no report, since
 * background sessions are excluded from metrics before it ends. The activity session must expire
 * 5000 ms after the activity stops. It must then yield one report with start and end frames.
 */
package analytics.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Sessions from init and the activity lifecycle to the report at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Moves the main looper's clock so delayed work fires, then drains the worker so tasks that
     * work queued have run before the asserts.
     */
    private static void idle(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Reports.awaitWorker();
    }

    @Test
    public void sessionsStartWithActivitiesAndEndInAReport() throws Exception {
        Reports.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Below 5000, so the Builder keeps 10000.
        new AnalyticsAgent.Builder().withContinueSessionMillis(1000).withForceStartSession(true)
                .withIncludeBackgroundSessions(true).init(app, "key-1");
        // Excluding background sessions before the forced one ends is what makes it leave no
        // report below.
        AnalyticsAgent.setIncludeBackgroundSessionsInMetrics(false);
        Reports.awaitWorker();
        String forced = AnalyticsAgent.getSessionId();
        assertNotNull(forced);
        assertEquals(1, AnalyticsAgent.getSessionCount());

        // A forced session never in the foreground is dropped when it ends, as the setter says.
        idle(9900);
        // 9900 + 100 = 10000: the session must still exist just before the kept 10000 ms and be
        // gone at it.
        assertEquals(forced, AnalyticsAgent.getSessionId());
        idle(100);
        assertNull(AnalyticsAgent.getSessionId());
        // Nothing was printed by the server, so the ended forced session produced no report.
        assertTrue(Reports.received().isEmpty());

        // The static setter raises 1000 to 5000.
        AnalyticsAgent.setContinueSessionMillis(1000);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Reports.awaitWorker();
        String sessionId = AnalyticsAgent.getSessionId();
        // A new id with count 2 shows the count carries across sessions, and the stored
        // sessionCount must match it.
        assertNotEquals(forced, sessionId);
        assertEquals(2, AnalyticsAgent.getSessionCount());
        assertEquals(2, app.getSharedPreferences("analytics_agent", 0).getInt("sessionCount", 0));

        activity.pause().stop();
        // Draining after the stop means its queued work has run before the clock starts moving.
        Reports.awaitWorker();
        // 4900 + 100 = 5000, the raised continue time, counted from the stop.
        idle(4900);
        assertEquals(sessionId, AnalyticsAgent.getSessionId());
        idle(100);
        assertNull(AnalyticsAgent.getSessionId());

        // Reading resumes after the earlier empty read, so this single report is the activity
        // session's.
        List<JSONObject> reports = Reports.received();
        assertEquals(1, reports.size());
        JSONObject report = reports.get(0);
        assertEquals("key-1", report.getString("apiKey"));
        assertEquals(AnalyticsAgent.getAgentVersion(), report.getString("agentVersion"));
        assertEquals(app.getSharedPreferences("analytics_agent", 0).getString("installId", null),
                report.getString("installId"));
        List<JSONObject> frames = Reports.frames(reports);
        assertEquals(Arrays.asList("start", "end"), Reports.values(frames, "session", "state"));
        assertEquals(Arrays.asList(sessionId, sessionId), Reports.values(frames, "session", "sessionId"));
        // The start frame carries count 2; the end frame's duration must cover at least the 5000
        // ms idled after the stop.
        assertEquals("2", Reports.values(frames, "session", "count").get(0));
        assertTrue(Long.parseLong(Reports.values(frames, "session", "duration").get(1)) >= 5000);
    }
}
