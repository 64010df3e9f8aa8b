package analytics.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Report delivery: frames stay until a server takes them, and SSL pinning sends nothing over http.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    @Test
    public void framesAreKeptUntilAServerTakesThem() throws Exception {
        new AnalyticsAgent.Builder().init(RuntimeEnvironment.getApplication(), "key");
        AnalyticsAgent.logEvent("kept");
        // No server is listening yet.
        Reports.send();

        Reports.startServer();
        AnalyticsAgent.setSslPinningEnabled(true);
        // Pinning refuses the plain http test server before posting, so nothing arrives and the
        // frame stays pending.
        assertTrue(Reports.send().isEmpty());

        AnalyticsAgent.setSslPinningEnabled(false);
        // The frame logged before the server started is still pending and now arrives.
        assertEquals(Collections.singletonList("kept"), Reports.values(Reports.flush(), "event", "name"));
        // After the 2xx the frame is gone, so another send posts nothing.
        assertTrue(Reports.send().isEmpty());
    }
}
