/*
 * Agent turns the public analytics calls into frames and publishes them through Components. Plain
 * and timed events are handled at once on the caller's thread: logEvent checks init and the name,
 * copies the parameters as strings and counts them, then publishes the event or holds a timed one
 * until its end call. The other calls are Task subclasses queued to Worker. The setter tasks store
 * one value on the agent or on a component and then republish the whole app, user or user-property
 * frame, so the newest frame always carries the full current state. The agent's own fields are
 * written by these tasks, so the worker's queue order decides which write wins.
 */
package o3;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import analytics.agent.Event;
import analytics.agent.EventStatus;
import analytics.agent.GppSettings;
import analytics.agent.Location;
import analytics.agent.Module;

import static o3.Components.frame;

/**
 * The agent: the public calls' checks and events, and the tasks that the worker runs. The state
 * that the tasks keep lives here and changes only on the worker.
 */
public final class Agent {
    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "AnalyticsAgentImpl";
    private static final String AGENT_VERSION = "1.0.0";
    /** The most parameters an event takes before its status is count-exceeded. */
    public static final int MAX_EVENT_PARAMS = 10;
    /**
     * Built eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final Agent INSTANCE = new Agent();

    /** Whether init has run. */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /** Whether frames are recorded. */
    static volatile boolean analyticsEnabled = true;

    /** The modules registered with the Builder. */
    public List<Module> modules = new ArrayList<>();
    /** Whether reports go only to the pinned server. */
    volatile boolean sslPinningEnabled;

    /**
     * Keyed by name + ":" + key, so a null key gives an id like "level:null". logEvent reaches
     * this map from callers' threads, which is why each access is wrapped in
     * synchronized(timedEvents). Starting the same id twice replaces the earlier start, along with
     * its time and parameters.
     */
    private final Map<String, TimedEvent> timedEvents = new HashMap<>();
    private int platform;
    private String packageName;
    private String versionName;
    private String userId;
    /**
     * Age and gender are boxed so they stay null, and are published as null, until a task sets
     * them.
     */
    private Integer age;
    private Byte gender;
    /**
     * Insertion order is kept, so the published frame lists keys in the order they were first set.
     * Each value is a list, and an empty list is a flag.
     */
    private final Map<String, List<Object>> userProperties = new LinkedHashMap<>();
    /**
     * Putting an existing name again replaces its value but keeps its place in the order.
     */
    private final Map<String, String> sessionProperties = new LinkedHashMap<>();

    private Agent() {
    }

    /** @return the one instance. */
    public static Agent get() {
        return INSTANCE;
    }

    /** Queues a task on the worker. */
    public void queue(Runnable task) {
        Worker.queue(task);
    }

    /** Starts a session without an activity. */
    public void startSession(Context context) {
        // The lambda runs on the worker, so the session starts only after the tasks queued before
        // it.
        queue(() -> Components.get().session.start(context));
    }

    /** Turns analytics on or off; while off, no frame is recorded. */
    public static void setAnalyticsEnabled(boolean enabled) {
        analyticsEnabled = enabled;
    }

    /** Sets the lowest log priority printed. */
    public static void setLogLevel(int logLevel) {
        Logger.setLevel(logLevel);
    }

    /** Sets the GPP settings. */
    public static void setGpp(GppSettings gppSettings) {
        // Runs on the caller's thread rather than the worker; the privacy component's synchronized
        // setter publishes the frame straight away.
        Components.get().privacy.setGpp(gppSettings);
    }

    /** @return the agent's version. */
    public static String agentVersion() {
        return AGENT_VERSION;
    }

    /** @return the current session's id, null when there is none. */
    public static String sessionId() {
        // Reads the session's volatile id, so it can return null between sessions.
        return Components.get().session.sessionId;
    }

    /** @return how many sessions this install has started. */
    public static int sessionCount() {
        return Identity.get().sessionCount;
    }

    /**
     * Logs an event, or starts or ends a timed one, on the caller's thread.
     *
     * @param timed whether the event is timed
     * @param begin for a timed event, whether this starts it (else it ends it)
     * @param key   the key of a timed event, with its name
     */
    public EventStatus logEvent(String name, Map params, boolean timed, boolean begin, String key) {
        // If init has not run or the name is empty, this returns before copying anything, and
        // nothing is published or stored.
        if (!eventAllowed(name)) {
            return EventStatus.kFlurryEventFailed;
        }
        // String.valueOf turns null keys and values into "null" and an EventParam key into its
        // name through toString. The copy also means later changes to the caller's map cannot
        // reach the frame.
        Map<String, String> copy = new HashMap<>();
        if (params != null) {
            for (Object item : params.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                copy.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        EventStatus status = EventStatus.kFlurryEventRecorded;
        // Exceeding the limit only changes the status; the event is still published with all its
        // parameters. With 11 entries the status is count-exceeded and all 11 are sent. For an end
        // call only the end parameters are counted, not the merged set.
        if (copy.size() > MAX_EVENT_PARAMS) {
            Logger.warn(TAG, "Event " + name + " has more than " + MAX_EVENT_PARAMS + " parameters");
            status = EventStatus.kFlurryEventParamsCountExceeded;
        }
        String id = name + ":" + key;
        if (!timed) {
            Components.get().event.publish(frame("name", name, "params", copy));
        } else if (begin) {
            // A start publishes nothing and returns the status of its own parameters; the frame
            // comes at the end call.
            synchronized (timedEvents) {
                timedEvents.put(id, new TimedEvent(copy));
            }
        } else {
            TimedEvent started;
            synchronized (timedEvents) {
                // Removing the entry means a second end call with the same id finds nothing and
                // fails.
                started = timedEvents.remove(id);
            }
            if (started == null) {
                Logger.error(TAG, "Timed event " + name + " was never started");
                return EventStatus.kFlurryEventFailed;
            }
            // End parameters overwrite start parameters that share a key. Duration uses
            // elapsedRealtime, which keeps counting through deep sleep: a start at 5000 ms and an
            // end at 7500 ms give a duration of 2500.
            started.params.putAll(copy);
            Components.get().event.publish(frame("name", name, "params", started.params,
                    "duration", SystemClock.elapsedRealtime() - started.startedAt));
        }
        return status;
    }

    /** Starts a timed event under its name and key. */
    public EventStatus startTimedEvent(String name, Map params, String key) {
        return logEvent(name, params, true, true, key);
    }

    /** Ends a timed event started under its name and key. */
    public EventStatus endTimedEvent(String name, String key) {
        // The empty map adds no parameters, so the status is recorded unless the start was never
        // made.
        return logEvent(name, Collections.emptyMap(), true, false, key);
    }

    /** Ends a timed event started under its name and key, adding parameters. */
    public EventStatus endTimedEvent(String name, Map params, String key) {
        return logEvent(name, params, true, false, key);
    }

    /** Logs an event that carries a value. */
    public EventStatus logEventWithValue(String name, String value) {
        // The parameters are always an empty map here, so there is no count check.
        if (!eventAllowed(name)) {
            return EventStatus.kFlurryEventFailed;
        }
        Components.get().event.publish(frame("name", name, "params", new HashMap<>(), "value", value));
        return EventStatus.kFlurryEventRecorded;
    }

    private static boolean eventAllowed(String name) {
        if (!initialized.get()) {
            Logger.info(TAG, "Invalid call to logEvent. The agent is not initialized");
            return false;
        }
        // isEmpty is true for both null and "".
        if (TextUtils.isEmpty(name)) {
            Logger.error(TAG, "Event name was empty");
            return false;
        }
        return true;
    }

    /** Publishes an error with its stack. */
    public void logError(String id, String message, String errorClass, Map<String, String> params,
                         StackTraceElement[] stack) {
        // There is no init check, so errors can be published before init and wait in the component
        // until its endpoint joins. A null params map becomes an empty one, and a given map is
        // copied.
        Components.get().error.publish(frame("id", id, "message", message, "errorClass", errorClass,
                "params", params == null ? new HashMap<>() : new HashMap<>(params), "stack", Components.stack(stack)));
    }

    /** Publishes an origin, before init too. */
    public void addOrigin(String name, String version, Map params) {
        // Published directly rather than queued; before init the frame waits in the component's
        // early list until join hands it over.
        Components.get().origin.publish(frame("name", name, "version", version,
                "params", params == null ? new HashMap<>() : new HashMap<Object, Object>(params)));
    }

    private void publishApp() {
        // Republishes all three app values together, so a frame never carries a partial update.
        Components.get().app.publish(frame("platform", platform, "package", packageName, "versionName", versionName));
    }

    private void publishUser() {
        // Unset fields go out as null, because every user frame carries all three values.
        Components.get().user.publish(frame("userId", userId, "age", age, "gender", gender));
    }

    /**
     * An absent key gets a new empty list, stored in the map, so adds start from nothing. If every
     * value is later removed, the key stays with an empty list, which reads like a flag.
     */
    private List<Object> userValues(String key) {
        List<Object> values = userProperties.get(key);
        if (values == null) {
            values = new ArrayList<>();
            userProperties.put(key, values);
        }
        return values;
    }

    private void publishUserProperties() {
        // Each list is copied so that later tasks changing the stored lists cannot alter a frame
        // already published.
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object>> entry : userProperties.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        Components.get().userProperties.publish(frame("properties", copy));
    }

    private static final class TimedEvent {
        final Map<String, String> params;
        /**
         * Set when the start call builds the entry, on the caller's thread.
         */
        final long startedAt = SystemClock.elapsedRealtime();

        TimedEvent(Map<String, String> params) {
            this.params = params;
        }
    }

    /** A task for the worker over the agent's state. */
    abstract static class Task implements Runnable {
        final Agent agent;

        Task(Agent agent) {
            this.agent = agent;
        }
    }

    /** Calls each module's init and publishes their class names. */
    public static class InitModules extends Task {
        private final Context context;
        private final List<Module> modules;

        public InitModules(Agent agent, Context context, List<Module> modules) {
            super(agent);
            this.context = context;
            this.modules = modules;
        }

        @Override
        public void run() {
            // Modules run init in list order. An exception from one leaves run, so the modules
            // after it are not started and no frame is published.
            List<String> names = new ArrayList<>();
            for (Module module : modules) {
                module.init(context);
                // getCanonicalName returns null for anonymous and local classes, so such a module
                // is listed as null.
                names.add(module.getClass().getCanonicalName());
            }
            // When no modules are registered, no frame is published.
            if (!names.isEmpty()) {
                Components.get().module.publish(frame("modules", names));
            }
        }
    }

    /** Sets how long a session lasts after its last activity, then runs {@code then} if given. */
    public static class SetContinueSession extends Task {
        private final long millis;
        private final Runnable then;

        public SetContinueSession(Agent agent, long millis, Runnable then) {
            super(agent);
            this.millis = millis;
            this.then = then;
        }

        /** Sets the time alone. */
        public SetContinueSession(Agent agent, long millis) {
            this(agent, millis, null);
        }

        @Override
        public void run() {
            // scheduleEnd reads this field only when it next posts the timer, so a timer already
            // posted keeps its old delay.
            Components.get().session.continueSessionMillis = millis;
            // Runs after the new time is stored, on the same worker turn.
            if (then != null) {
                then.run();
            }
        }
    }

    /** Sets session tracking and whether background sessions are included. */
    public static class SetSessionTracking extends Task {
        private final boolean tracking;
        private final boolean includeBackground;

        public SetSessionTracking(Agent agent, boolean tracking, boolean includeBackground) {
            super(agent);
            this.tracking = tracking;
            this.includeBackground = includeBackground;
        }

        @Override
        public void run() {
            // Tracking gates only the sessions that activity starts begin; startSession's
            // start(Context) begins a session whatever this flag is.
            Components.get().session.tracking = tracking;
            Components.get().session.includeBackground = includeBackground;
        }
    }

    /** Sets whether background sessions are included. */
    public static class SetIncludeBackground extends Task {
        private final boolean includeBackground;

        public SetIncludeBackground(Agent agent, boolean includeBackground) {
            super(agent);
            this.includeBackground = includeBackground;
        }

        @Override
        public void run() {
            Components.get().session.includeBackground = includeBackground;
        }
    }

    /** Sets the platform and reads the app's package and version name. */
    public static class SetPlatform extends Task {
        private final int platform;
        private final Context context;

        public SetPlatform(Agent agent, int platform, Context context) {
            super(agent);
            this.platform = platform;
            this.context = context;
        }

        @Override
        public void run() {
            agent.platform = platform;
            // Overwrites the stored package name with the context's package each time this task
            // runs.
            agent.packageName = context.getPackageName();
            try {
                // If the package is not found, versionName keeps its earlier value, which may be
                // null, and the app frame is still published.
                agent.versionName = context.getPackageManager().getPackageInfo(agent.packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.warn(TAG, "App version not found: " + e);
            }
            agent.publishApp();
        }
    }

    /** Sets the app's version name. */
    public static class SetVersionName extends Task {
        private final String versionName;

        public SetVersionName(Agent agent, String versionName) {
            super(agent);
            this.versionName = versionName;
        }

        @Override
        public void run() {
            // Both this task and SetPlatform write versionName, so the one queued last wins.
            agent.versionName = versionName;
            agent.publishApp();
        }
    }

    /** Sets the data sale opt-out. */
    public static class SetDataSaleOptOut extends Task {
        private final boolean optOut;

        public SetDataSaleOptOut(Agent agent, boolean optOut) {
            super(agent);
            this.optOut = optOut;
        }

        @Override
        public void run() {
            // The privacy component publishes a frame that carries both the GPP values and the
            // opt-out together.
            Components.get().privacy.setDataSaleOptOut(optOut);
        }
    }

    /** Turns SSL pinning on or off. */
    public static class SetSslPinning extends Task {
        private final boolean enabled;

        public SetSslPinning(Agent agent, boolean enabled) {
            super(agent);
            this.enabled = enabled;
        }

        @Override
        public void run() {
            // The field is volatile, so readers on other threads see the change.
            agent.sslPinningEnabled = enabled;
        }
    }

    /** Turns location reporting on or off. */
    public static class SetReportLocation extends Task {
        private final boolean reportLocation;

        public SetReportLocation(Agent agent, boolean reportLocation) {
            super(agent);
            this.reportLocation = reportLocation;
        }

        @Override
        public void run() {
            // A frame is published only while reporting is on and a location is set; turning
            // reporting on when a location is already set publishes it at once.
            Components.get().location.setReporting(reportLocation);
        }
    }

    /** Sets the location. */
    public static class SetLocation extends Task {
        private final Location location;

        public SetLocation(Agent agent, Location location) {
            super(agent);
            this.location = location;
        }

        @Override
        public void run() {
            Components.get().location.setLocation(location);
        }
    }

    /** Turns crash capture on or off. */
    public static class SetCrashCapture extends Task {
        private final boolean capture;

        public SetCrashCapture(Agent agent, boolean capture) {
            super(agent);
            this.capture = capture;
        }

        @Override
        public void run() {
            // Volatile because the crash handler reads it on whichever thread crashes.
            Components.get().crash.capture = capture;
        }
    }

    /** Sets the user id. */
    public static class SetUserId extends Task {
        private final String userId;

        public SetUserId(Agent agent, String userId) {
            super(agent);
            this.userId = userId;
        }

        @Override
        public void run() {
            // Storing the value and then republishing keeps the user frame complete.
            agent.userId = userId;
            agent.publishUser();
        }
    }

    /** Sets the user's age. */
    public static class SetAge extends Task {
        private final int age;

        public SetAge(Agent agent, int age) {
            super(agent);
            this.age = age;
        }

        @Override
        public void run() {
            // The int is boxed into the Integer field, so once set, age is never null again.
            agent.age = age;
            agent.publishUser();
        }
    }

    /** Sets the user's gender. */
    public static class SetGender extends Task {
        private final byte gender;

        public SetGender(Agent agent, byte gender) {
            super(agent);
            this.gender = gender;
        }

        @Override
        public void run() {
            agent.gender = gender;
            agent.publishUser();
        }
    }

    /** Sets a user property to one value. */
    public static class SetUserProperty extends Task {
        private final String key;
        private final String value;

        public SetUserProperty(Agent agent, String key, String value) {
            super(agent);
            this.key = key;
            this.value = value;
        }

        @Override
        public void run() {
            // singletonList cannot be changed, so it is wrapped in an ArrayList; otherwise a later
            // add or remove on this key would throw.
            agent.userProperties.put(key, new ArrayList<>(Collections.singletonList(value)));
            agent.publishUserProperties();
        }
    }

    /** Sets a user property to a list of values. */
    public static class SetUserPropertyList extends Task {
        private final String key;
        private final List values;

        public SetUserPropertyList(Agent agent, String key, List values) {
            super(agent);
            this.key = key;
            this.values = values;
        }

        @Override
        public void run() {
            // Copied so that later changes to the caller's list do not change the stored property.
            agent.userProperties.put(key, new ArrayList<Object>(values));
            agent.publishUserProperties();
        }
    }

    /** Adds a value to a user property. */
    public static class AddUserProperty extends Task {
        private final String key;
        private final String value;

        public AddUserProperty(Agent agent, String key, String value) {
            super(agent);
            this.key = key;
            this.value = value;
        }

        @Override
        public void run() {
            // Appends even when the value is already present, so duplicates are kept.
            agent.userValues(key).add(value);
            agent.publishUserProperties();
        }
    }

    /** Adds values to a user property. */
    public static class AddUserPropertyList extends Task {
        private final String key;
        private final List values;

        public AddUserPropertyList(Agent agent, String key, List values) {
            super(agent);
            this.key = key;
            this.values = values;
        }

        @Override
        public void run() {
            // Appends the values in the list's order, creating the key first if it is absent.
            agent.userValues(key).addAll(values);
            agent.publishUserProperties();
        }
    }

    /** Sets a flag: a user property with no values. */
    public static class FlagUserProperty extends Task {
        private final String flag;

        public FlagUserProperty(Agent agent, String flag) {
            super(agent);
            this.flag = flag;
        }

        @Override
        public void run() {
            // Any earlier values for this key are dropped, leaving an empty list.
            agent.userProperties.put(flag, new ArrayList<>());
            agent.publishUserProperties();
        }
    }

    /** Removes a user property. */
    public static class RemoveUserProperty extends Task {
        private final String key;

        public RemoveUserProperty(Agent agent, String key) {
            super(agent);
            this.key = key;
        }

        @Override
        public void run() {
            // The frame is republished even when the key was absent.
            agent.userProperties.remove(key);
            agent.publishUserProperties();
        }
    }

    /** Removes one value of a user property. */
    public static class RemoveUserPropertyValue extends Task {
        private final String key;
        private final String value;

        public RemoveUserPropertyValue(Agent agent, String key, String value) {
            super(agent);
            this.key = key;
            this.value = value;
        }

        @Override
        public void run() {
            List<Object> values = agent.userProperties.get(key);
            if (values != null) {
                // List.remove(Object) drops only the first equal element: ["a","b","a"] without
                // "a" becomes ["b","a"].
                values.remove(value);
            }
            agent.publishUserProperties();
        }
    }

    /** Removes values of a user property. */
    public static class RemoveUserPropertyList extends Task {
        private final String key;
        private final List values;

        public RemoveUserPropertyList(Agent agent, String key, List values) {
            super(agent);
            this.key = key;
            this.values = values;
        }

        @Override
        public void run() {
            List<Object> current = agent.userProperties.get(key);
            if (current != null) {
                // removeAll drops every occurrence of each listed value: ["a","b","a"] without
                // ["a"] becomes ["b"].
                current.removeAll(values);
            }
            agent.publishUserProperties();
        }
    }

    /** Sets the session's origin. */
    public static class SetSessionOrigin extends Task {
        private final String origin;
        private final String deepLink;

        public SetSessionOrigin(Agent agent, String origin, String deepLink) {
            super(agent);
            this.origin = origin;
            this.deepLink = deepLink;
        }

        @Override
        public void run() {
            // Published as is, with no stored state; a null deep link goes out as null.
            Components.get().sessionOrigin.publish(frame("origin", origin, "deepLink", deepLink));
        }
    }

    /** Adds a session property and publishes all of them. */
    public static class AddSessionProperty extends Task {
        private final String name;
        private final String value;

        public AddSessionProperty(Agent agent, String name, String value) {
            super(agent);
            this.name = name;
            this.value = value;
        }

        @Override
        public void run() {
            agent.sessionProperties.put(name, value);
            // The map is copied so later puts do not change a frame already handed to the
            // component.
            Components.get().sessionProperties.publish(frame("properties", new LinkedHashMap<>(agent.sessionProperties)));
        }
    }

    /** Drops the pending frames and asks for the collected data to be deleted. */
    public static class DeleteData extends Task {
        public DeleteData(Agent agent) {
            super(agent);
        }

        @Override
        public void run() {
            // The clear runs first, so the delete request is published after the pending frames
            // are dropped.
            Endpoints.get().clear();
            Components.get().privacy.publish(frame("deleteData", true));
        }
    }

    /** Publishes a standard event. */
    public static class LogStandardEvent extends Task {
        private final Event event;
        private final Map<String, String> params;
        private final long time;
        private final long elapsed;

        public LogStandardEvent(Agent agent, Event event, Map<String, String> params, long time, long elapsed) {
            super(agent);
            this.event = event;
            this.params = params;
            this.time = time;
            this.elapsed = elapsed;
        }

        @Override
        public void run() {
            // event.name() is the enum constant's name, such as "LEVEL_COMPLETED". The parameters
            // are not checked against the event's mandatory or recommended lists here.
            Components.get().event.publish(frame("name", event.name(), "params", params, "standard", true,
                    "time", time, "elapsed", elapsed));
        }
    }

    /** Publishes a revenue event. */
    public static class LogRevenue extends Task {
        private final Map<String, Object> revenue;

        public LogRevenue(Agent agent, String productName, String productId, int quantity, double price, String currency,
                 String transactionId, Map<String, String> params, long time, long elapsed) {
            super(agent);
            // The frame is built in the constructor, on the caller's thread, so it captures the
            // values at the time of the call; run only publishes it.
            revenue = frame("productName", productName, "productId", productId, "quantity", quantity,
                    "price", price, "currency", currency, "transactionId", transactionId, "params", params,
                    "time", time, "elapsed", elapsed);
        }

        @Override
        public void run() {
            Components.get().revenue.publish(revenue);
        }
    }

    /** Publishes an error from a throwable. */
    public static class LogThrowable extends Task {
        private final Map<String, Object> error;

        public LogThrowable(Agent agent, String id, long time, String message, Throwable error, Map<String, String> params) {
            super(agent);
            // The class name and stack are read when the task is built, not when the worker runs
            // it.
            this.error = frame("id", id, "message", message, "errorClass", error.getClass().getName(),
                    "params", params, "stack", Components.stack(error.getStackTrace()), "time", time);
        }

        @Override
        public void run() {
            Components.get().error.publish(error);
        }
    }

    /** Publishes a breadcrumb. */
    public static class LogBreadcrumb extends Task {
        private final String breadcrumb;

        public LogBreadcrumb(Agent agent, String breadcrumb) {
            super(agent);
            this.breadcrumb = breadcrumb;
        }

        @Override
        public void run() {
            // Each breadcrumb is published as its own single-entry frame.
            Components.get().breadcrumb.publish(frame("breadcrumb", breadcrumb));
        }
    }
}
