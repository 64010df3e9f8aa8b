/*
 * Checks init. Before init, the agent reports as enabled, an event fails, and an origin and a
 * valid GPP setting are kept. An empty API key and a module without a canonical name are refused
 * with an exception. Only the first init applies: its key, platform, GPP and opt-out settings are
 * used, and its modules run once, while a second init changes nothing.
 */
package analytics.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Init, what it refuses, and what may be set before it.
 */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    /** A module that counts its inits. */
    public static class CountingModule implements Module {
        /**
         * The counter is static, so it counts across both builders, and it stays at 1 only if the
         * second init runs no modules.
         */
        static int inits;

        @Override
        public void init(Context context) {
            inits++;
        }
    }

    @Test
    public void initRunsModulesOnceAndKeepsTheFirstConfiguration() throws Exception {
        Reports.startServer();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AnalyticsAgent.isEnabled());
        // An event logged before init fails, and "early" is not expected among the frames.
        assertEquals(EventStatus.kFlurryEventFailed, AnalyticsAgent.logEvent("early"));
        AnalyticsAgent.addOrigin("plugin", "2.0");
        // setGpp refuses an empty string or an empty set of sections, and only the third call is
        // accepted.
        assertEquals(false, AnalyticsAgent.setGpp("", Collections.singleton(2)));
        assertEquals(false, AnalyticsAgent.setGpp("DBABMA", Collections.emptySet()));
        assertEquals(true, AnalyticsAgent.setGpp("DBABMA", Collections.singleton(2)));
        assertThrows(IllegalArgumentException.class, () -> new AnalyticsAgent.Builder().init(app, ""));
        // An anonymous class has no canonical name, so addModule refuses it.
        assertThrows(IllegalArgumentException.class, () -> new AnalyticsAgent.Builder().addModule(new Module() {
            @Override
            public void init(Context context) {
            }
        }));

        new AnalyticsAgent.Builder().addModule(new CountingModule()).withPlatform(7)
                .withGpp("DBACNYA", Collections.singleton(8)).withDataSaleOptOut(true).init(app, "first");
        // This second init is ignored, so the report keeps the key "first" and the module counter
        // stays at 1.
        new AnalyticsAgent.Builder().addModule(new CountingModule()).init(app, "second");
        assertEquals("1.0.0", AnalyticsAgent.getAgentVersion());

        List<JSONObject> reports = Reports.send();
        assertEquals("first", reports.get(0).getString("apiKey"));
        assertEquals(1, CountingModule.inits);
        List<JSONObject> frames = Reports.frames(reports);
        // The module is listed by its canonical name, which uses a dot before the nested class
        // name.
        assertEquals(Collections.singletonList("[\"analytics.agent.InitTest.CountingModule\"]"),
                Reports.values(frames, "module", "modules"));
        assertEquals(Collections.singletonList("plugin"), Reports.values(frames, "origin", "name"));
        assertEquals(Collections.singletonList("7"), Reports.values(frames, "app", "platform"));
        // Three privacy frames are expected. The first carries the GPP set before init, and only
        // the last carries the opt-out as true.
        assertEquals(Arrays.asList("DBABMA", "DBACNYA", "DBACNYA"), Reports.values(frames, "privacy", "gpp"));
        assertEquals(Arrays.asList("false", "false", "true"), Reports.values(frames, "privacy", "dataSaleOptOut"));
    }
}
