package o3;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import analytics.agent.GppSettings;
import analytics.agent.Location;

/**
 * The components: each publishes the frames of one kind to the endpoint that init joins it to.
 */
public final class Components {
    private static final Components INSTANCE = new Components();

    /** Location. */
    public final LocationComponent location = new LocationComponent();
    /** User. */
    public final Component user = new Component();
    /** App. */
    public final Component app = new Component();
    /** Session origin. */
    public final Component sessionOrigin = new Component();
    /** Origin. */
    public final Component origin = new Component();
    /** Crash capture. */
    public final CrashComponent crash = new CrashComponent();
    /** Session properties. */
    public final Component sessionProperties = new Component();
    /** User properties. */
    public final Component userProperties = new Component();
    /** Sessions. */
    public final SessionComponent session = new SessionComponent();
    /** Events. */
    public final Component event = new Component();
    /** Revenue. */
    public final Component revenue = new Component();
    /** Privacy. */
    public final PrivacyComponent privacy = new PrivacyComponent();
    /** Errors. */
    public final Component error = new Component();
    /** Breadcrumbs. */
    public final Component breadcrumb = new Component();
    /** Modules. */
    public final Component module = new Component();

    private Components() {
    }

    /** @return the one instance. */
    public static Components get() {
        return INSTANCE;
    }

    /** Makes a frame of alternating keys and values. */
    static Map<String, Object> frame(Object... keysAndValues) {
        // Keys keep argument order. A repeated key replaces its value but keeps its first
        // position.
        Map<String, Object> frame = new LinkedHashMap<>();
        // Arguments come in pairs. frame("a", 1, "b") throws ArrayIndexOutOfBoundsException, and a
        // non-String key throws ClassCastException.
        for (int index = 0; index < keysAndValues.length; index += 2) {
            frame.put((String) keysAndValues[index], keysAndValues[index + 1]);
        }
        return frame;
    }

    /** Turns a stack trace into its lines. */
    static List<String> stack(StackTraceElement[] elements) {
        List<String> lines = new ArrayList<>();
        // A null array throws NullPointerException.
        for (StackTraceElement element : elements) {
            lines.add(element.toString());
        }
        return lines;
    }

    /**
     * Publishes frames to its endpoint; frames published before the endpoint is joined wait for it.
     */
    public static class Component {
        private Endpoints.Endpoint endpoint;
        /**
         * Frames published before join are kept here, in order, until join.
         */
        private final List<Map<String, Object>> early = new ArrayList<>();

        /** Joins the endpoint and hands it, in order, the frames published before. */
        public synchronized void join(Endpoints.Endpoint endpoint) {
            // This holds the same lock as publish, so a concurrent publish cannot slip ahead of
            // the early frames.
            this.endpoint = endpoint;
            for (Map<String, Object> frame : early) {
                endpoint.add(frame);
            }
            early.clear();
        }

        /** Publishes a frame. */
        public synchronized void publish(Map<String, Object> frame) {
            if (endpoint == null) {
                early.add(frame);
            } else {
                endpoint.add(frame);
            }
        }
    }

    /**
     * Publishes the location while location reporting is on.
     */
    public static class LocationComponent extends Component {
        private boolean reporting;
        private Location location;

        /** Turns location reporting on or off. */
        public synchronized void setReporting(boolean reporting) {
            this.reporting = reporting;
            // Every call publishes while both conditions hold, so setting the same location twice
            // sends two frames.
            report();
        }

        /** Sets the location. */
        public synchronized void setLocation(Location location) {
            this.location = location;
            report();
        }

        /**
         * Always called with the lock held by the caller.
         */
        private void report() {
            if (reporting && location != null) {
                publish(frame("latitude", location.latitude, "longitude", location.longitude));
            }
        }
    }

    /**
     * Reports uncaught exceptions at once while capture is on, then passes them on.
     */
    public static class CrashComponent extends Component implements Thread.UncaughtExceptionHandler {
        /** Whether crashes are captured; false until init sets it. */
        public volatile boolean capture;
        private final Thread.UncaughtExceptionHandler previous;

        CrashComponent() {
            // The previous handler is read before this one is installed, so it is never this
            // object.
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            try {
                if (capture) {
                    publish(frame("thread", thread.getName(), "errorClass", error.getClass().getName(),
                            "message", error.getMessage(), "stack", stack(error.getStackTrace())));
                    // The process may die right after, so the report goes now, on this thread.
                    Endpoints.get().send();
                }
            } finally {
                // In finally, so the previous handler runs even if publishing or sending throws.
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        }
    }

    /**
     * Starts and ends sessions as the app's activities start and stop. Its state changes only on
     * the worker.
     */
    public static class SessionComponent extends Component implements Application.ActivityLifecycleCallbacks {
        /** How long a session lasts after its last activity stops. */
        public volatile long continueSessionMillis = 10000;
        /** Whether an activity start starts a session. */
        public volatile boolean tracking = true;
        /** Whether sessions that never had an activity in the foreground are sent. */
        public volatile boolean includeBackground = false;
        /** The current session's id, null when there is none. */
        public volatile String sessionId;
        /**
         * Changed only on the worker, so no lock is needed.
         */
        private int startedActivities;
        private boolean foreground;
        private long startedAt;
        /**
         * Timers run on the main looper, but endTimer only queues end, so end itself runs on the
         * worker.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The same Runnable instance lets removeCallbacks cancel a pending timer.
         */
        private final Runnable endTimer = () -> Worker.queue(this::end);

        /** Registers for the activity lifecycle of the app. */
        public void register() {
            ((Application) AppContext.context).registerActivityLifecycleCallbacks(this);
        }

        /** Starts a session if there is none, without an activity. Runs on the worker. */
        public void start(Context context) {
            if (sessionId == null) {
                begin();
            }
            // With no activity started, the end is scheduled at once. Otherwise the session counts
            // as foreground.
            if (startedActivities == 0) {
                scheduleEnd();
            } else {
                foreground = true;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Worker.queue(() -> {
                startedActivities++;
                // An activity that starts before the timer fires keeps the current session.
                handler.removeCallbacks(endTimer);
                if (sessionId == null && tracking) {
                    begin();
                }
                foreground = true;
            });
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Worker.queue(() -> {
                // A stop while the count is already 0 is ignored, so the count never goes
                // negative.
                if (startedActivities > 0 && --startedActivities == 0 && sessionId != null) {
                    scheduleEnd();
                }
            });
        }

        private void scheduleEnd() {
            // Removed first, so at most one end timer is pending.
            handler.removeCallbacks(endTimer);
            // With the default 10000, the session ends 10 s after the last activity stops unless
            // another starts.
            handler.postDelayed(endTimer, continueSessionMillis);
        }

        private void begin() {
            sessionId = UUID.randomUUID().toString();
            startedAt = SystemClock.elapsedRealtime();
            // Set to false here; when an activity start begins the session, the caller sets it
            // true right after.
            foreground = false;
            publish(frame("state", "start", "sessionId", sessionId, "count", Identity.get().countSession()));
        }

        private void end() {
            // An end already queued on the worker is not cancelled by removeCallbacks, so this
            // check keeps an activity started in between from being cut off.
            if (sessionId == null || startedActivities > 0) {
                return;
            }
            // Published before send or clear, so the end frame goes out with the rest or is
            // dropped with it.
            publish(frame("state", "end", "sessionId", sessionId,
                    "duration", SystemClock.elapsedRealtime() - startedAt));
            sessionId = null;
            // A session that never had an activity in the foreground has all its pending frames
            // dropped unless includeBackground is set.
            if (foreground || includeBackground) {
                Endpoints.get().send();
            } else {
                Endpoints.get().clear();
            }
        }

        /**
         * The interface requires these callbacks; only start and stop are used.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Publishes the privacy settings: GPP and data sale opt-out.
     */
    public static class PrivacyComponent extends Component {
        private GppSettings gpp;
        private boolean dataSaleOptOut;

        /** Sets the GPP settings. */
        public synchronized void setGpp(GppSettings gpp) {
            this.gpp = gpp;
            report();
        }

        /** Sets the data sale opt-out. */
        public synchronized void setDataSaleOptOut(boolean dataSaleOptOut) {
            this.dataSaleOptOut = dataSaleOptOut;
            report();
        }

        private void report() {
            // Each call publishes every privacy setting, with null GPP fields while gpp is unset.
            // A null section set throws NullPointerException.
            publish(frame("gpp", gpp == null ? null : gpp.getGppString(),
                    "sections", gpp == null ? null : new ArrayList<Object>(gpp.getSectionIds()),
                    "dataSaleOptOut", dataSaleOptOut));
        }
    }
}
