/*
 * Runs one init with a forced session, session tracking off and background sessions included. It
 * checks that the local server records two frames for that session. It then checks that a later
 * activity opens no session.
 */
package analytics.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * A forced background session that is included, and an activity that starts no session with
 * tracking off.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionOptionsTest {

    @Test
    public void includedBackgroundSessionIsSentAndTrackingOffStartsNone() throws Exception {
        Reports.startServer();
        new AnalyticsAgent.Builder().withForceStartSession(true).withSessionTracking(false)
                .withIncludeBackgroundSessions(true).withContinueSessionMillis(6000)
                .init(RuntimeEnvironment.getApplication(), "key");
        // The session id is read only after the worker has run what init queued.
        Reports.awaitWorker();
        String sessionId = AnalyticsAgent.getSessionId();
        assertNotNull(sessionId);

        // Advancing the main looper by the 6000 ms continue time lets the forced session end and
        // its report go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        Reports.awaitWorker();
        // Nothing was read from the server before, so this is every report since the server
        // started: two session frames, both with the forced id.
        List<JSONObject> frames = Reports.frames(Reports.received());
        assertEquals(Arrays.asList(sessionId, sessionId), Reports.values(frames, "session", "sessionId"));

        // With tracking off, a full activity setup must leave no session once the worker drains.
        Robolectric.buildActivity(Activity.class).setup();
        Reports.awaitWorker();
        assertNull(AnalyticsAgent.getSessionId());
    }
}
