/*
 * Checks crash capture. A crash on a thread while capture is on yields a crash frame with the
 * error's message, the thread's name and the error's class. Once capture is off, a crash yields no
 * report. In both cases the handler that was set before init still receives the error.
 */
package analytics.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Crash capture: a crash is reported at once while capture is on, and passed on always.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /**
     * The caller joins the thread, and the uncaught handlers run on the dying thread before it
     * ends, so every handler has finished before the caller reads any reports.
     */
    private static void crashThread(RuntimeException error) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw error;
        }, "crasher");
        thread.start();
        thread.join();
    }

    @Test
    public void crashesAreReportedWhileCaptureIsOn() throws Exception {
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        // This handler plays the part of the app's own handler, and the last assertion expects it
        // to receive every crash in order.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.add(error));
        Reports.startServer();
        new AnalyticsAgent.Builder().init(RuntimeEnvironment.getApplication(), "key");
        Reports.awaitWorker();

        IllegalStateException reported = new IllegalStateException("boom");
        crashThread(reported);
        // No send is called here, so the crash frames must already have been posted by the time
        // crashThread returns.
        List<JSONObject> frames = Reports.frames(Reports.received());
        assertEquals(Arrays.asList("boom"), Reports.values(frames, "crash", "message"));
        assertEquals(Arrays.asList("crasher"), Reports.values(frames, "crash", "thread"));
        assertEquals(Arrays.asList(IllegalStateException.class.getName()),
                Reports.values(frames, "crash", "errorClass"));

        AnalyticsAgent.setCaptureUncaughtExceptions(false);
        Reports.awaitWorker();
        IllegalStateException quiet = new IllegalStateException("quiet");
        crashThread(quiet);
        // No report at all is expected for a crash after capture is turned off.
        assertTrue(Reports.received().isEmpty());
        // Both errors, as the same instances, must reach the earlier handler, the reported crash
        // first.
        assertEquals(Arrays.asList(reported, quiet), passedOn);
    }
}
