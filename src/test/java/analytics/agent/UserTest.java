/*
 * Checks the frames the local server records for user, session-context, location and privacy
 * calls. Each call's frames are read back by type after the worker drains and pending frames are
 * sent. Setup flushes first, so each test reads only the frames from its own calls. Report
 * location is off from init.
 */
package analytics.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The user, the session's context, location and privacy, as the frames that reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Before
    public void init() throws Exception {
        Reports.startServer();
        // Only the first init of the JVM takes.
        new AnalyticsAgent.Builder().withReportLocation(false).init(RuntimeEnvironment.getApplication(), "key");
        // Each test reads only the frames it makes.
        Reports.flush();
    }

    @Test
    public void userPropertiesChangeTheirMap() throws Exception {
        AnalyticsAgent.UserProperties.set("a", "1");
        AnalyticsAgent.UserProperties.add("a", "2");
        AnalyticsAgent.UserProperties.addList("a", Arrays.asList("3", "4"));
        AnalyticsAgent.UserProperties.removeValue("a", "2");
        AnalyticsAgent.UserProperties.removeList("a", Collections.singletonList("3"));
        AnalyticsAgent.UserProperties.setList("b", Arrays.asList("x", "y"));
        AnalyticsAgent.UserProperties.flag("f");
        AnalyticsAgent.UserProperties.remove("b");

        // Each UserProperties call must yield one frame holding the whole map after it.
        // removeValue and removeList drop only the named values, flag stores an empty list, and
        // remove drops the key.
        assertEquals(Arrays.asList("{\"a\":[\"1\"]}", "{\"a\":[\"1\",\"2\"]}", "{\"a\":[\"1\",\"2\",\"3\",\"4\"]}",
                "{\"a\":[\"1\",\"3\",\"4\"]}", "{\"a\":[\"1\",\"4\"]}", "{\"a\":[\"1\",\"4\"],\"b\":[\"x\",\"y\"]}",
                "{\"a\":[\"1\",\"4\"],\"b\":[\"x\",\"y\"],\"f\":[]}", "{\"a\":[\"1\",\"4\"],\"f\":[]}"),
                Reports.values(Reports.flush(), "userProperties", "properties"));
    }

    @Test
    public void userIdAgeAndValidGendersAreReported() throws Exception {
        AnalyticsAgent.setUserId("user-1");
        AnalyticsAgent.setAge(30);
        AnalyticsAgent.setGender((byte) 1);
        AnalyticsAgent.setGender((byte) 5);

        List<JSONObject> frames = Reports.flush();
        // Four calls but three frames: setGender(5) must make none. Gender is set only on the
        // third frame, from setGender(1). Every frame repeats userId, and age 30 shows on the
        // third.
        assertEquals(Arrays.asList(null, null, "1"), Reports.values(frames, "user", "gender"));
        assertEquals(Arrays.asList("user-1", "user-1", "user-1"), Reports.values(frames, "user", "userId"));
        assertEquals("30", Reports.values(frames, "user", "age").get(2));
    }

    @Test
    public void sessionContextIsReported() throws Exception {
        // An empty source here, and an empty name in addSessionProperty, must make no frame, so
        // only one sessionOrigin and one sessionProperties frame are expected.
        AnalyticsAgent.setSessionOrigin("", "app://none");
        AnalyticsAgent.setSessionOrigin("campaign", "app://offer");
        AnalyticsAgent.addOrigin("plugin", "2.0", Collections.singletonMap("engine", "x"));
        AnalyticsAgent.addSessionProperty("", "none");
        AnalyticsAgent.addSessionProperty("level", "hard");
        AnalyticsAgent.setVersionName("2.5");

        List<JSONObject> frames = Reports.flush();
        assertEquals(Collections.singletonList("app://offer"), Reports.values(frames, "sessionOrigin", "deepLink"));
        // The origin's params map arrives as a JSON object string.
        assertEquals(Collections.singletonList("{\"engine\":\"x\"}"), Reports.values(frames, "origin", "params"));
        assertEquals(Collections.singletonList("{\"level\":\"hard\"}"),
                Reports.values(frames, "sessionProperties", "properties"));
        assertEquals(Collections.singletonList("2.5"), Reports.values(frames, "app", "versionName"));
    }

    @Test
    public void locationIsReportedOnlyWhileReportingIsOn() throws Exception {
        // With reporting off, setLocation makes no frame. Turning reporting on then reports the
        // location already set, so its longitude 2.25 appears.
        AnalyticsAgent.setLocation(new Location(48.5, 2.25));
        assertTrue(Reports.values(Reports.flush(), "location", "latitude").isEmpty());
        AnalyticsAgent.setReportLocation(true);
        assertEquals(Collections.singletonList("2.25"), Reports.values(Reports.flush(), "location", "longitude"));
    }

    @Test
    public void privacyCallsAreReportedAndDeleteDataDropsFrames() throws Exception {
        // setGpp must return true. It and the opt-out call each send a privacy frame carrying
        // sections [7], with dataSaleOptOut false and then true.
        assertEquals(true, AnalyticsAgent.setGpp("DBABMA", Collections.singleton(7)));
        AnalyticsAgent.setDataSaleOptOut(true);
        List<JSONObject> frames = Reports.flush();
        assertEquals(Arrays.asList("[7]", "[7]"), Reports.values(frames, "privacy", "sections"));
        assertEquals(Arrays.asList("false", "true"), Reports.values(frames, "privacy", "dataSaleOptOut"));

        // An event logged while analytics is disabled must never reach the server; only "on"
        // arrives.
        AnalyticsAgent.setAnalyticsEnabled(false);
        AnalyticsAgent.logEvent("off");
        AnalyticsAgent.setAnalyticsEnabled(true);
        AnalyticsAgent.logEvent("on");
        assertEquals(Collections.singletonList("on"), Reports.values(Reports.flush(), "event", "name"));

        AnalyticsAgent.logEvent("gone");
        // deleteData must drop the unsent "gone" event and send a privacy frame with deleteData
        // true.
        AnalyticsAgent.deleteData();
        frames = Reports.flush();
        assertTrue(Reports.values(frames, "event", "name").isEmpty());
        assertEquals(Collections.singletonList("true"), Reports.values(frames, "privacy", "deleteData"));
    }
}
