/*
 * Runs an app whose onCreate initializes the agent with verbose debug logging. One activity is set
 * up, and a spread of user, event, revenue, error, breadcrumb and session-property calls are made
 * against it. Then the activity is stopped and the main looper is advanced 5 seconds so the
 * session ends. The captured log and the server's printed reports both go to standard output.
 */
package analytics.agent.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import analytics.agent.AnalyticsAgent;
import analytics.agent.Event;
import o3.Worker;
import stubs.ReportServer;

/**
 * Example, not a test: an app that uses the agent, hosted by Robolectric. It prints the agent's log,
 * the session, and the report that the stand-in server receives when the session ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Example.App.class)
public class Example {

    /** The app: it initializes the agent as it starts. */
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // Init in onCreate runs during Robolectric's application startup, before the test
            // body. Its 5000 ms continue time matches the 5-second idle at the end.
            new AnalyticsAgent.Builder().withDebugLog(true).withLogLevel(Log.VERBOSE)
                    .withContinueSessionMillis(5000).init(this, "example-api-key");
        }
    }

    /**
     * Queues a countdown on the worker and waits for it with no timeout, so a stalled worker hangs
     * the run.
     */
    private static void awaitWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Worker.queue(done::countDown);
        done.await();
    }

    @Test
    public void run() throws Exception {
        // Routes Robolectric's captured log to standard output as it is written.
        ShadowLog.stream = System.out;
        // Started before the activity so reports sent during the run are printed; it is not
        // stopped when the test ends.
        ReportServer.start(8089, System.out);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        AnalyticsAgent.setUserId("player-7");
        AnalyticsAgent.UserProperties.add("favorite_genre", "puzzle");
        AnalyticsAgent.logEvent("app_opened");
        AnalyticsAgent.logEventWithParams("level_started", Collections.singletonMap("level", "3"));
        AnalyticsAgent.logTimedEventWithParams("tutorial", Collections.singletonMap("step", "1"), true);
        AnalyticsAgent.endEvent("tutorial");
        AnalyticsAgent.logStandardEvent(Event.LEVEL_COMPLETED,
                new Event.EventParams().putString(Event.EventParam.LEVEL_NUMBER, "3"));
        AnalyticsAgent.logRevenueEvent("Gems", "gems-10", 1, 0.99, "USD", "tx-1", null);
        AnalyticsAgent.onError("load_failed", "Level file missing", "IOException", null);
        AnalyticsAgent.logBreadcrumb("opened settings");
        AnalyticsAgent.addSessionProperty("difficulty", "hard");
        // Drains the worker before reading the session id and count so the calls above have taken
        // effect.
        awaitWorker();
        System.out.println("Session " + AnalyticsAgent.getSessionId() + ", count " + AnalyticsAgent.getSessionCount());

        // The session ends 5 seconds after its last activity stops, and its report is sent.
        activity.pause().stop();
        // Drains after the stop so its work is queued before the clock moves, then again after
        // idling so work queued when the session ends finishes before the test returns.
        awaitWorker();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitWorker();
    }
}
