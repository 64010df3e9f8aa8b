/*
 * Drives the event, standard-event, revenue, error and breadcrumb calls and reads back the frames
 * posted to the test server. Each test checks both the status a call returns and which frames
 * reach the server. Timed events are checked against the main looper's simulated clock, and the
 * frames are matched by their position in the order of the calls.
 */
package analytics.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Events, standard events, revenue and errors, as the frames that reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Before
    public void init() throws Exception {
        // The server is started before init on every run, so each test posts to a listening
        // server.
        Reports.startServer();
        // Only the first init of the JVM takes.
        new AnalyticsAgent.Builder().init(RuntimeEnvironment.getApplication(), "key");
        // Each test reads only the frames it makes.
        Reports.flush();
    }

    /**
     * Builds a map of count entries named p0 to v0, p1 to v1 and so on, so params(2) is {p0=v0,
     * p1=v1} and params(0) is empty.
     */
    private static Map<String, String> params(int count) {
        Map<String, String> params = new HashMap<>();
        for (int index = 0; index < count; index++) {
            params.put("p" + index, "v" + index);
        }
        return params;
    }

    @Test
    public void eventsAreLoggedAndTimed() throws Exception {
        assertEquals(EventStatus.kFlurryEventRecorded, AnalyticsAgent.logEvent("plain"));
        assertEquals(EventStatus.kFlurryEventRecorded, AnalyticsAgent.logEventWithValue("valued", "42"));
        // A null name fails and leaves no frame, since "null" is missing from the expected names
        // below.
        assertEquals(EventStatus.kFlurryEventFailed, AnalyticsAgent.logEventWithParams(null, params(1)));
        // Eleven params return the count-exceeded status, yet a frame with all 11 params is still
        // sent, as checked at index 2.
        assertEquals(EventStatus.kFlurryEventParamsCountExceeded, AnalyticsAgent.logEventWithParams("many", params(11)));
        AnalyticsAgent.logTimedEventWithParams("timed", params(1), true);
        AnalyticsAgent.endTimedEvent("started", true);
        AnalyticsAgent.logEventWithParamsAndKey("keyed", params(1), "k1");
        AnalyticsAgent.logEventWithParamsAndKey("keyed", params(0), "k2");
        // This advances the main looper's clock by 1500 ms between the starts above and the ends
        // below, and every timed frame is expected to carry that span as its duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AnalyticsAgent.logTimedEvent("timed", Collections.<Object, Object>singletonMap("end", "yes"));
        AnalyticsAgent.endEvent("started");
        AnalyticsAgent.endEvent("keyed", "k1");
        AnalyticsAgent.logTimedEventEnd("keyed", new HashMap<Object, Object>(params(2)), "k2");
        // Ending an event that was never started adds no frame.
        AnalyticsAgent.endEvent("never");
        // Ending k1 a second time adds nothing, because only two keyed frames are expected.
        AnalyticsAgent.endEvent("keyed", "k1");

        List<JSONObject> frames = Reports.flush();
        assertEquals(Arrays.asList("plain", "valued", "many", "timed", "started", "keyed", "keyed"),
                Reports.values(frames, "event", "name"));
        assertEquals("42", Reports.values(frames, "event", "value").get(1));
        assertEquals(11, new JSONObject(Reports.values(frames, "event", "params").get(2)).length());
        // Index 3 is the timed event. Its start params come first and the params given at its end
        // follow: {p0:v0} plus {end:yes}.
        assertEquals("{\"p0\":\"v0\",\"end\":\"yes\"}", Reports.values(frames, "event", "params").get(3));
        // Index 6 is the k2 event. It was started with params(0) and ended with params(2), so it
        // carries the two params from its end.
        assertEquals(2, new JSONObject(Reports.values(frames, "event", "params").get(6)).length());
        // Indices 3 to 6 are the four timed events, and each one measured the 1500 ms idled above.
        for (String duration : Reports.values(frames, "event", "duration").subList(3, 7)) {
            assertEquals("1500", duration);
        }
    }

    @Test
    public void standardEventsCheckTheirParameters() throws Exception {
        Event.EventParams complete = new Event.EventParams().putString(Event.EventParam.LEVEL_NUMBER, "3");
        // One level_number entry and ten custom ones make 11 params, which goes past the limit
        // that the first test also hits at 11.
        Event.EventParams oversized = new Event.EventParams().putString(Event.EventParam.LEVEL_NUMBER, "4");
        for (int index = 0; index < 10; index++) {
            oversized.putString("custom" + index, "x");
        }
        assertEquals(EventStatus.kFlurryEventRecorded, AnalyticsAgent.logStandardEvent(Event.LEVEL_COMPLETED, complete));
        assertEquals(EventStatus.kFlurryEventParamsCountExceeded,
                AnalyticsAgent.logStandardEvent(Event.LEVEL_COMPLETED, oversized));
        // A purchase with no params returns the mismatched status, but its frame is still expected
        // among the names below.
        assertEquals(EventStatus.kFlurryEventParamsMismatched,
                AnalyticsAgent.logStandardEvent(Event.PURCHASED, new Event.EventParams()));

        List<JSONObject> frames = Reports.flush();
        assertEquals(Arrays.asList("LEVEL_COMPLETED", "LEVEL_COMPLETED", "PURCHASED"),
                Reports.values(frames, "event", "name"));
        // All three frames are flagged as standard, including the two that returned an error
        // status.
        assertEquals(Arrays.asList("true", "true", "true"), Reports.values(frames, "event", "standard"));
        // The level-number param is sent under the key level_number.
        assertEquals("{\"level_number\":\"3\"}", Reports.values(frames, "event", "params").get(0));
    }

    @Test
    public void revenueKeepsTheParametersOfTheCall() throws Exception {
        Map<String, String> params = new HashMap<>(params(1));
        assertEquals(EventStatus.kFlurryEventRecorded,
                AnalyticsAgent.logRevenueEvent("Gems", "gems-10", 2, 1.5, "EUR", "tx-1", params));
        // The map is changed after the call, and the frame must not show the change, so the params
        // are taken as they were at the call.
        params.put("later", "x");

        List<JSONObject> frames = Reports.flush();
        assertEquals(Collections.singletonList("gems-10"), Reports.values(frames, "revenue", "productId"));
        assertEquals(Collections.singletonList("{\"p0\":\"v0\"}"), Reports.values(frames, "revenue", "params"));
    }

    @Test
    public void errorsAndBreadcrumbsAreReported() throws Exception {
        AnalyticsAgent.logError("logged", "message", "LoggedError");
        AnalyticsAgent.onError("handled", "message", "HandledError", params(1));
        // An empty id, an empty message or an empty error class drops the error, so only logged,
        // handled and thrown remain.
        AnalyticsAgent.onError("", "message", "HandledError", null);
        AnalyticsAgent.onError("noMessage", "", "HandledError", null);
        AnalyticsAgent.onError("noClass", "message", "", null);
        AnalyticsAgent.onErrorWithThrowable("thrown", "message", new IOException("disk"), null);
        AnalyticsAgent.logBreadcrumb("crumb");
        AnalyticsAgent.logBreadcrumb("");

        List<JSONObject> frames = Reports.flush();
        assertEquals(Arrays.asList("logged", "handled", "thrown"), Reports.values(frames, "error", "id"));
        // For a throwable, the error class is the throwable's class name.
        assertEquals(Arrays.asList("LoggedError", "HandledError", "java.io.IOException"),
                Reports.values(frames, "error", "errorClass"));
        String stack = Reports.values(frames, "error", "stack").get(0);
        // The capture's own frames are skipped.
        assertTrue(stack.startsWith("[\""));
        assertFalse(stack.contains("getStackTrace"));
        assertFalse(stack.contains("AnalyticsAgent.logError"));
        // The empty breadcrumb is dropped.
        assertEquals(Collections.singletonList("crumb"), Reports.values(frames, "breadcrumb", "breadcrumb"));
    }
}
