package analytics.agent;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import o3.Agent;
import o3.AppContext;
import o3.Components;
import o3.Device;
import o3.Endpoints;
import o3.Identity;
import o3.Logger;
import o3.ModuleCheck;
import o3.Worker;

/**
 * Static entry point of the analytics SDK.
 * <p>
 * The SDK is configured and started through {@link Builder}; most other calls are ignored
 * until it has been initialized.
 */
public abstract class AnalyticsAgent {

    /**
     * Builder used to configure and initialize the SDK.
     */
    public static class Builder {

        public GppSettings gppSettings;
        public boolean debugLogEnabled = false;
        public int logLevel = Log.WARN;
        public long continueSessionMillis = 10000;
        public boolean captureUncaughtExceptions = true;
        public boolean sessionTrackingEnabled = true;
        public boolean reportLocation = false;
        public boolean includeBackgroundSessions = false;
        public int platform = Platform.DEFAULT;
        public List<Module> modules = new ArrayList<>();
        public boolean dataSaleOptOut = false;
        public boolean forceStartSession = false;

        /**
         * Sets a boolean indicating to turn on/off internal debug log.  Defaults to false.
         */
        public Builder withDebugLog(boolean debugLogEnabled) {
            this.debugLogEnabled = debugLogEnabled;
            return this;
        }

        /**
         * Sets the level of logging data.
         */
        public Builder withLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        /**
         * Sets the length of time a session is active in the background.
         * Defaults to 10 seconds; values below 5 seconds are ignored.
         *
         * @param millis length of background session time in milliseconds.
         */
        public Builder withContinueSessionMillis(long millis) {
            // Values under 5000 are silently dropped, so the previous value (10000 by default)
            // stays in effect; the static setter instead raises them to 5000.
            if (millis >= 5000) {
                this.continueSessionMillis = millis;
            }
            return this;
        }

        /**
         * Enables or disables whether uncaught exceptions should be captured.  Defaults to true.
         *
         * @param captureUncaughtExceptions pass in false to disable automatic logging of uncaught exceptions.
         */
        public Builder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            this.captureUncaughtExceptions = captureUncaughtExceptions;
            return this;
        }

        /**
         * Enables or disables session tracking.  Defaults to true.
         *
         * @param enabled pass in false to disable session tracking
         */
        public Builder withSessionTracking(boolean enabled) {
            this.sessionTrackingEnabled = enabled;
            return this;
        }

        /**
         * Enables or disables location reporting.  Defaults to false.
         *
         * @param reportLocation pass in true to enable location
         */
        public Builder withReportLocation(boolean reportLocation) {
            this.reportLocation = reportLocation;
            return this;
        }

        /**
         * Whether a session is started right away by {@link Builder#init(Context, String)}.
         *
         * @param forceStartSession is force start session necessary
         */
        public Builder withForceStartSession(boolean forceStartSession) {
            this.forceStartSession = forceStartSession;
            return this;
        }

        /**
         * Determines whether or not background sessions should be included in reports.  Defaults to false.
         *
         * @param includeBackgroundSessionsInMetrics pass in true to include background sessions and metrics.
         */
        public Builder withIncludeBackgroundSessions(boolean includeBackgroundSessionsInMetrics) {
            this.includeBackgroundSessions = includeBackgroundSessionsInMetrics;
            return this;
        }

        /**
         * Sets the identification constant for the platform the SDK is being used with.
         * <p>
         * Defaults to {@link Platform#DEFAULT}.
         */
        public Builder withPlatform(int platform) {
            this.platform = platform;
            return this;
        }

        /**
         * Sets the compliance objects defined by Global Privacy Platform.
         *
         * @param gppString  GPP string
         * @param sectionIds active GPP section ids
         */
        public Builder withGpp(String gppString, Set sectionIds) {
            // An invalid GPP string or empty section set leaves any earlier GPP settings on this
            // Builder unchanged and only logs.
            if (TextUtils.isEmpty(gppString)) {
                Logger.error("FlurryAgent", "GPP string is invalid.");
                return this;
            }
            if (null == sectionIds || sectionIds.isEmpty()) {
                Logger.error("FlurryAgent", "GPP section Ids is empty.");
                return this;
            }
            gppSettings = new GppData(gppString, sectionIds);
            return this;
        }

        /**
         * Registers a module.
         *
         * @param module module instance to register.
         * @return this builder.
         * @throws IllegalArgumentException if the module is not a valid one.
         */
        public Builder addModule(Module module) {
            // Validity is decided by the module's canonical class name; an anonymous or local
            // class has a null canonical name, which is what gets checked then.
            if (ModuleCheck.isValid(module.getClass()
                    .getCanonicalName())) {
                modules.add(module);
            } else {
                throw new IllegalArgumentException(
                        "The Flurry module you have registered is invalid: " + module.getClass()
                                .getCanonicalName());
            }
            return this;
        }

        /**
         * Sets a boolean indicating to turn on/off data sale opt out.  Defaults to false.
         */
        public Builder withDataSaleOptOut(boolean dataSaleOptOut) {
            this.dataSaleOptOut = dataSaleOptOut;
            return this;
        }

        /**
         * Initializes the SDK with the configured values. Calls after the first successful
         * initialization are ignored.
         *
         * @param context context (eg, application context).
         * @param apiKey  required api key
         * @throws IllegalArgumentException if the api key is empty.
         */
        public void init(Context context, String apiKey) {
            // On unsupported devices init returns before the key check, so an empty key does not
            // throw there.
            if (!isEnabled()) {
                return;
            }
            // The API key is checked after the device check but before any SDK state is touched,
            // so a missing key leaves the SDK uninitialized.
            if (TextUtils.isEmpty(apiKey)) {
                throw new IllegalArgumentException("API key not specified");
            }

            Agent instance = Agent.get();

            boolean debugLogEnabled = this.debugLogEnabled;
            int logLevel = this.logLevel;
            long continueSessionMillis = this.continueSessionMillis;
            boolean captureUncaughtExceptions = this.captureUncaughtExceptions;
            boolean sessionTrackingEnabled = this.sessionTrackingEnabled;
            boolean reportLocation = this.reportLocation;
            boolean includeBackgroundSessions = this.includeBackgroundSessions;
            int platform = this.platform;
            List<Module> moduleList = this.modules;
            GppSettings gppSettings = this.gppSettings;
            boolean dataSaleOptOut = this.dataSaleOptOut;
            boolean forceStartSession = this.forceStartSession;

            // Re-initialization is rejected before any state is touched, so a second init leaves
            // the first configuration in force. The Builder fields were already copied above, so
            // later Builder changes never affect a running SDK.
            if (Agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to Init. Flurry is already initialized");
                return;
            }
            // The context is registered before the rest of the setup, since it may need it.
            AppContext.set(context);
            Identity.get().apiKey = apiKey;
            Logger.info("FlurryAgentImpl", "Initializing Flurry SDK");
            // The flag was just read as false, so this branch only logs if another thread sets it
            // between the two reads; init itself is not synchronized.
            if (Agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Overridden call to register. Flurry is already initialized");
            }

            // The module list is shared by reference, not copied; adding modules to the Builder
            // after init would change the list the instance holds.
            instance.modules = moduleList;

            Worker.start();

            instance.queue(new Agent.InitModules(instance, context, moduleList));

            final Endpoints configEndpoints = Endpoints.get();
            final Components components = Components.get();
            // Each component is fed its matching endpoint only when the components container
            // exists; when it is null, the endpoint wiring is skipped and the calls below go
            // straight to Components.get() again.
            if (components != null) {

                components.location.join(configEndpoints.location);
                components.user.join(configEndpoints.user);
                components.app.join(configEndpoints.app);
                components.sessionOrigin.join(configEndpoints.sessionOrigin);
                components.origin.join(configEndpoints.origin);
                components.crash.join(configEndpoints.crash);
                components.sessionProperties.join(configEndpoints.sessionProperties);
                components.userProperties.join(configEndpoints.userProperties);
                components.session.join(configEndpoints.session);
                components.event.join(configEndpoints.event);
                components.revenue.join(configEndpoints.revenue);
                components.privacy.join(configEndpoints.privacy);
                components.error.join(configEndpoints.error);
                components.breadcrumb.join(configEndpoints.breadcrumb);
                components.module.join(configEndpoints.module);

            }

            // These steps run directly on the calling thread, unlike the queued tasks around them,
            // so they take effect before any queued configuration task.
            Identity.get()
                    .load();
            Components.get().session.register();

            Components.get().location.setReporting(reportLocation);

            Components.get().crash.capture = captureUncaughtExceptions;

            if (gppSettings != null) {
                Components.get().privacy.setGpp(gppSettings);
            }

            // Debug logging is switched first and the level is applied after, so the level set by
            // Logger.setLevel is the last logging change init makes.
            if (debugLogEnabled) {
                Logger.enableDebugLog();
            } else {
                Logger.disableDebugLog();
            }
            Logger.setLevel(logLevel);

            // Session timing, tracking, platform and opt-out are queued in this order, after the
            // module task queued above; reordering changes the order in which they are applied.
            instance.queue(new Agent.SetContinueSession(instance, continueSessionMillis, null));
            instance.queue(new Agent.SetSessionTracking(instance, sessionTrackingEnabled, includeBackgroundSessions));
            instance.queue(new Agent.SetPlatform(instance, platform, context));
            instance.queue(new Agent.SetDataSaleOptOut(instance, dataSaleOptOut));
            // The initialized flag is only set after all setup is queued, so calls racing with
            // init may still be rejected as uninitialized.
            Agent.initialized.set(true);

            // The session is started with the application context, not the passed one, so an
            // Activity context is not retained by it.
            if (forceStartSession) {
                Logger.info("FlurryAgentImpl", "Force start session");
                instance.startSession(context.getApplicationContext());
            }
        }
    }

    /**
     * Sets, adds, flags and removes properties of the user. All calls are ignored until the
     * SDK has been initialized.
     */
    public abstract static class UserProperties {
        /**
         * Sets value for this property key.
         *
         * @param key      User Property key
         * @param newValue New value
         */
        public static void set(String key, String newValue) {
            if (!AnalyticsAgent.isEnabled()) {
                return;
            }
            Agent instance = Agent.get();
            if (!Agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.set. Flurry is not initialized");
                return;
            }
            instance.queue(new Agent.SetUserProperty(instance, key, newValue));
        }

        /**
         * Sets List values for this property key.
         *
         * @param key      User Property key
         * @param newValue New values
         */
        public static void setList(String key, List newValue) {
            if (!AnalyticsAgent.isEnabled()) {
                return;
            }
            Agent instance = Agent.get();
            if (!Agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.set. Flurry is not initialized");
                return;
            }
            instance.queue(new Agent.SetUserPropertyList(instance, key, newValue));
        }

        /**
         * Adds value for this property key.
         *
         * @param key   User Property key
         * @param value New value to be added
         */
        public static void add(String key, String value) {
            if (!AnalyticsAgent.isEnabled()) {
                return;
            }
            Agent instance = Agent.get();
            if (!Agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.add. Flurry is not initialized");
                return;
            }
            instance.queue(new Agent.AddUserProperty(instance, key, value));
        }

        /**
         * Adds List values for this property key.
         *
         * @param key      User Property key
         * @param newValue New values to be added
         */
        public static void addList(String key, List newValue) {
            if (!AnalyticsAgent.isEnabled()) {
                return;
            }
            Agent instance = Agent.get();
            if (!Agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.add. Flurry is not initialized");
                return;
            }
            instance.queue(new Agent.AddUserPropertyList(instance, key, newValue));
        }

        /**
         * Sets a flag property for the user.
         *
         * @param flag Flag property to be added
         */
        public static void flag(String flag) {
            if (!AnalyticsAgent.isEnabled()) {
                return;
            }
            Agent instance = Agent.get();
            if (!Agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.flag. Flurry is not initialized");
                return;
            }
            instance.queue(new Agent.FlagUserProperty(instance, flag));
        }

        /**
         * Removes all values for this property key.
         *
         * @param key User Property key
         */
        public static void remove(String key) {
            if (!AnalyticsAgent.isEnabled()) {
                return;
            }
            Agent instance = Agent.get();
            if (!Agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.remove. Flurry is not initialized");
                return;
            }
            instance.queue(new Agent.RemoveUserProperty(instance, key));
        }

        /**
         * Removes a single value for this property key.
         *
         * @param key   User Property key
         * @param value Value to be removed
         */
        public static void removeValue(String key, String value) {
            if (!AnalyticsAgent.isEnabled()) {
                return;
            }
            Agent instance = Agent.get();
            if (!Agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.remove. Flurry is not initialized");
                return;
            }
            instance.queue(new Agent.RemoveUserPropertyValue(instance, key, value));
        }

        /**
         * Removes a list of values for this property key.
         *
         * @param key   User Property key
         * @param value List of values to be removed
         */
        public static void removeList(String key, List value) {
            if (!AnalyticsAgent.isEnabled()) {
                return;
            }
            Agent instance = Agent.get();
            if (!Agent.initialized.get()) {
                Logger.info("FlurryAgentImpl", "Invalid call to UserProperties.remove. Flurry is not initialized");
                return;
            }
            instance.queue(new Agent.RemoveUserPropertyList(instance, key, value));
        }
    }


    /**
     * Sets a user identifier for the session.
     *
     * @param userId The user ID to associate with all sessions.
     */
    public static void setUserId(String userId) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setUserId. Flurry is not initialized");
            return;
        }
        instance.queue(new Agent.SetUserId(instance, userId));
    }


    /**
     * Sets the {@link Location} for the session.
     *
     * @param location The {@link Location} for the Session.
     */
    public static void setLocation(Location location) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent instance = Agent.get();
        // Unlike most setters, this one is queued even before initialization.
        instance.queue(new Agent.SetLocation(instance, location));
    }

    /**
     * Enables or disables analytics.
     *
     * @param enabled Set to true to enable.
     */
    public static void setAnalyticsEnabled(boolean enabled) {
        if (!isSdkVersionSupported()) {
            return;
        }
        // Unlike most setters, this one applies without an initialization check.
        Agent.setAnalyticsEnabled(enabled);
    }

    /**
     * Sets the level of logging data.
     */
    public static void setLogLevel(int logLevel) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent.setLogLevel(logLevel);
    }

    /**
     * Sets the application version.
     *
     * @param versionName The version to associate with your application.
     */
    public static void setVersionName(String versionName) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setVersionName. Flurry is not initialized");
            return;
        }
        instance.queue(new Agent.SetVersionName(instance, versionName));
    }

    /**
     * Enables or disables location reporting.
     *
     * @param reportLocation pass in true to set reporting the location
     */
    public static void setReportLocation(boolean reportLocation) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setReportLocation. Flurry is not initialized");
            return;
        }
        instance.queue(new Agent.SetReportLocation(instance, reportLocation));
    }

    /**
     * Determines whether or not background sessions should be included in metrics.
     *
     * @param enabled Set to true to include background sessions.
     */
    public static void setIncludeBackgroundSessionsInMetrics(boolean enabled) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setIncludeBackgroundSessionsInMetrics. Flurry is not initialized");
            return;
        }
        instance.queue(new Agent.SetIncludeBackground(instance, enabled));
    }

    /**
     * Sets the time to continue the session after leaving the application.
     * Values below 5 seconds are raised to 5 seconds.
     *
     * @param continueSessionMillis The session continuation time.
     */
    public static void setContinueSessionMillis(long continueSessionMillis) {
        if (!isSdkVersionSupported()) {
            return;
        }
        // Values below 5000 are clamped before the initialization check, the opposite of the
        // Builder, which ignores them.
        if (continueSessionMillis < 5000) {
            continueSessionMillis = 5000;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setContinueSessionMillis. Flurry is not initialized");
            return;
        }
        instance.queue(new Agent.SetContinueSession(instance, continueSessionMillis));
    }

    /**
     * Enables or disables whether uncaught exceptions should be captured.
     *
     * @param captureUncaughtExceptions pass in false to disable automatic logging of uncaught exceptions.
     */
    public static void setCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setCaptureUncaughtExceptions. Flurry is not initialized");
            return;
        }
        instance.queue(new Agent.SetCrashCapture(instance, captureUncaughtExceptions));
    }

    /**
     * Enable data sale opt out feature.
     *
     * @param dataSaleOptOut Set to true or false based on whether feature needs to be enabled or not.
     */
    public static void setDataSaleOptOut(boolean dataSaleOptOut) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setDataSaleOptOut. Flurry is not initialized");
            return;
        }
        instance.queue(new Agent.SetDataSaleOptOut(instance, dataSaleOptOut));
    }

    /**
     * Enable ssl pinning feature
     *
     * @param sslPinningEnabled Set to true or false based on whether feature needs to be enabled or not.
     */
    public static void setSslPinningEnabled(boolean sslPinningEnabled) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setSslPinningEnabled. Flurry is not initialized");
            return;
        }
        instance.queue(new Agent.SetSslPinning(instance, sslPinningEnabled));
    }

    /**
     * Sets the origin to be used for the session.
     *
     * @param originName Origin name, must not be empty.
     * @param deepLink   An optional deep-link.
     */
    public static void setSessionOrigin(String originName, String deepLink) {
        if (!isSdkVersionSupported()) {
            return;
        }
        if (TextUtils.isEmpty(originName)) {
            Logger.error("FlurryAgent", "String originName passed to setSessionOrigin was empty.");
            return;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setSessionOrigin. Flurry is not initialized");
            return;
        }
        instance.queue(new Agent.SetSessionOrigin(instance, originName, deepLink));
    }

    /**
     * Adds an origin without parameters. Unlike most calls this one skips the SDK version check.
     *
     * @param originName    origin name
     * @param originVersion origin version
     */
    public static void addOrigin(String originName, String originVersion) {
        // This overload skips the SDK version check; the parameterized overload performs it.
        Agent.get().addOrigin(originName, originVersion, null);
    }

    /**
     * Adds an origin with parameters.
     *
     * @param originName    origin name
     * @param originVersion origin version
     * @param parameters    origin parameters
     */
    public static void addOrigin(String originName, String originVersion, Map parameters) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent.get().addOrigin(originName, originVersion, parameters);
    }

    /**
     * Adds a session property.
     *
     * @param name  The session property name, must not be empty.
     * @param value The session property value.
     */
    public static void addSessionProperty(String name,
                                          String value) {
        if (!isSdkVersionSupported()) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            Logger.error("FlurryAgent", "Session property name was empty");
            return;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to addSessionProperty. Flurry is not initialized");
            return;
        }
        instance.queue(new Agent.AddSessionProperty(instance, name, value));
    }

    /**
     * Terminates an event without parameters.
     *
     * @param eventName The name of the event to end.
     */
    public static void endEvent(String eventName) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent.get()
                .logEvent(eventName, Collections.emptyMap(), true, false, null);
    }

    /**
     * Terminates an event identified by a key.
     *
     * @param eventName The name of the event to end.
     * @param key       The key of the event to end.
     */
    public static void endEvent(String eventName, String key) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent.get()
                .endTimedEvent(eventName, key);
    }

    /**
     * Deletes the collected data.
     */
    public static void deleteData() {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to deleteData. Flurry is not initialized");
            return;
        }
        instance.queue(new Agent.DeleteData(instance));
    }

    /**
     * Sets the user's age.
     *
     * @param age The user's age.
     */
    public static void setAge(int age) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setAge. Flurry is not initialized");
            return;
        }
        instance.queue(new Agent.SetAge(instance, age));
    }

    /**
     * Sets the user's gender. Only the values 0, 1 and -1 are accepted; others are ignored.
     *
     * @param gender The user's gender.
     */
    public static void setGender(byte gender) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to setGender. Flurry is not initialized");
            return;
        }
        // Any other byte value is dropped without a log message.
        if (gender == 0 || gender == 1 || gender == -1) {
            instance.queue(new Agent.SetGender(instance, gender));
        }
    }

    /**
     * Sets the compliance objects defined by Global Privacy Platform.
     *
     * @param gppString  GPP string
     * @param sectionIds active GPP section ids
     * @return true if valid values were supplied to call, otherwise false
     */
    public synchronized static boolean setGpp(String gppString, Set sectionIds) {
        if (!isSdkVersionSupported()) {
            return false;
        }

        if (TextUtils.isEmpty(gppString)) {
            Logger.error("FlurryAgent", "GPP string is invalid.");
            return false;
        }
        if (null == sectionIds || sectionIds.isEmpty()) {
            Logger.error("FlurryAgent", "GPP section Ids is empty.");
            return false;
        }

        // GPP can be set before initialization, since there is no initialization check; the method
        // is synchronized across all callers.
        Agent.setGpp(new GppData(gppString, sectionIds));
        return true;
    }

    /**
     * Gets the agent version.
     */
    public static String getAgentVersion() {
        if (!isSdkVersionSupported()) {
            return null;
        }
        return Agent.agentVersion();
    }

    /**
     * Gets the current session ID.
     *
     * @return The session ID.
     */
    public static String getSessionId() {
        // No version or initialization check is made here; the result is whatever the instance
        // currently reports.
        return Agent.sessionId();
    }

    /**
     * Gets the current session count.
     *
     * @return Integer count of the current session.
     */
    public static int getSessionCount() {
        return Agent.sessionCount();
    }

    /**
     * Use to determine if the SDK can run on this device.
     *
     * @return true if the device SDK version is supported
     */
    public static boolean isEnabled() {
        return isSdkVersionSupported();
    }

    /**
     * Checks that the device runs at least SDK version 16, logging an error otherwise.
     */
    public static boolean isSdkVersionSupported() {
        // Every public call uses this gate; each failed check logs again, so repeated calls on an
        // old device log repeatedly.
        if (!Device.sdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            Logger.error("FlurryAgent",
                    String.format(Locale.getDefault(), "Device SDK Version older than %d", Build.VERSION_CODES.JELLY_BEAN));
            return false;
        }
        return true;
    }

    /**
     * Ends an event with the given parameters.
     *
     * @param eventName  The name of the event.
     * @param parameters Map of details relating to this event.
     */
    public static void logTimedEvent(final String eventName,
                                     final Map<Object, Object> parameters) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent.get()
                .logEvent(eventName, parameters, true, false, null);
    }

    /**
     * Terminates a timed event with the given parameters.
     *
     * @param eventName  The name of the event.
     * @param parameters Map of details relating to this event.
     * @param key        The key of the event to end.
     */
    public static void logTimedEventEnd(final String eventName,
                                        final Map<Object, Object> parameters, String key) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent.get()
                .endTimedEvent(eventName, parameters, key);
    }

    /**
     * Logs an event that has a value associated with it.
     *
     * @param eventName The name of the event to log.
     * @param value     The value of the event to log.
     * @return {@link EventStatus#kFlurryEventFailed} if the SDK is not supported, otherwise the state of the event
     */
    public static EventStatus logEventWithValue(String eventName,
                                                String value) {
        if (!isSdkVersionSupported()) {
            return EventStatus.kFlurryEventFailed;
        }
        return Agent.get()
                .logEventWithValue(eventName, value);
    }

    /**
     * Logs an event without parameters.
     *
     * @param eventName The name of the event to log.
     * @return {@link EventStatus#kFlurryEventFailed} if the SDK is not supported, otherwise the state of the event
     */
    public static EventStatus logEvent(String eventName) {
        if (!isSdkVersionSupported()) {
            return EventStatus.kFlurryEventFailed;
        }
        return Agent.get()
                .logEvent(eventName, Collections.emptyMap(), false, false, null);
    }

    /**
     * Logs an event with the specified parameters.
     *
     * @param eventName  The name of the event to log (required).
     * @param parameters A Map of key-value pairs defining various parameters of the event.
     * @return {@link EventStatus#kFlurryEventFailed} if an invalid argument was supplied, otherwise the state of the event
     */
    public static EventStatus logEventWithParams(final String eventName,
                                                 final Map<String, String> parameters) {
        if (!isSdkVersionSupported()) {
            return EventStatus.kFlurryEventFailed;
        }
        // A null event name fails. Null parameters are only logged as a warning and still passed
        // on.
        if (eventName == null) {
            Logger.error("FlurryAgent", "String eventId passed to logEvent was null.");
            return EventStatus.kFlurryEventFailed;
        } else if (parameters == null) {
            Logger.warn("FlurryAgent", "String parameters passed to logEvent was null.");
        }
        return Agent.get()
                .logEvent(eventName, parameters, false, false, null);
    }

    /**
     * Logs an event with the specified parameters and key.
     *
     * @param eventName  The name of the event to log (required).
     * @param parameters A Map of key-value pairs defining various parameters of the event.
     * @param key        A key which identifies the event
     * @return {@link EventStatus#kFlurryEventFailed} if an invalid argument was supplied, otherwise the state of the event
     */
    public static EventStatus logEventWithParamsAndKey(final String eventName,
                                                       final Map<String, String> parameters, final String key) {
        if (!isSdkVersionSupported()) {
            return EventStatus.kFlurryEventFailed;
        }
        if (eventName == null) {
            Logger.error("FlurryAgent", "String eventId passed to logEvent was null.");
            return EventStatus.kFlurryEventFailed;
        } else if (parameters == null) {
            Logger.warn("FlurryAgent", "String parameters passed to logEvent was null.");
        }
        return Agent.get()
                .startTimedEvent(eventName, parameters, key);
    }

    /**
     * Logs an event with the specified parameters, optionally timed.
     *
     * @param eventName  The name of the event to log (required).
     * @param parameters A Map of key-value pairs defining various parameters of the event.
     * @param timed      Whether to measure the duration of this event or not.
     * @return {@link EventStatus#kFlurryEventFailed} if an invalid argument was supplied, otherwise the state of the event
     */
    public static EventStatus logTimedEventWithParams(final String eventName,
                                                      final Map<String, String> parameters, final boolean timed) {
        if (!isSdkVersionSupported()) {
            return EventStatus.kFlurryEventFailed;
        }
        if (eventName == null) {
            Logger.error("FlurryAgent", "String eventId passed to logEvent was null.");
            return EventStatus.kFlurryEventFailed;
        } else if (parameters == null) {
            Logger.warn("FlurryAgent", "String parameters passed to logEvent was null.");
        }
        return Agent.get()
                .logEvent(eventName, parameters, timed, true, null);
    }

    /**
     * Logs an event without parameters, optionally timed.
     *
     * @param eventName The name of the event.
     * @param timed     Whether to measure the duration of this event or not.
     * @return {@link EventStatus#kFlurryEventFailed} if the SDK is not supported, otherwise the state of the event
     */
    public static EventStatus endTimedEvent(String eventName,
                                            boolean timed) {
        if (!isSdkVersionSupported()) {
            return EventStatus.kFlurryEventFailed;
        }
        return Agent.get()
                .logEvent(eventName, Collections.emptyMap(), timed, true, null);
    }

    /**
     * Logs a pre-defined event with associated event parameters.
     * <p>
     * Parameters that are neither mandatory nor recommended for the event are still logged.
     *
     * @param event       event name
     * @param eventParams event relevant attributes
     * @return {@link EventStatus#kFlurryEventParamsMismatched} if a mandatory parameter is missing,
     * {@link EventStatus#kFlurryEventParamsCountExceeded} if there are more than 10 parameters,
     * otherwise {@link EventStatus#kFlurryEventRecorded}
     */
    public static EventStatus logStandardEvent(Event event, Event.EventParams eventParams) {
        if (!isSdkVersionSupported()) {
            return EventStatus.kFlurryEventFailed;
        }
        // A null event fails, but null parameters continue and are then treated as an empty set,
        // leaving every mandatory parameter missing.
        if (event == null) {
            Logger.error("FlurryAgent", "Event passed to logEvent was null.");
            return EventStatus.kFlurryEventFailed;
        } else if (eventParams == null) {
            Logger.warn("FlurryAgent", "Event parameters passed to logEvent was null.");
        }

        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to logEvent. Flurry is not initialized");
            return EventStatus.kFlurryEventFailed;
        }
        // Wall-clock and elapsed-since-boot times are captured here on the caller's thread, before
        // queuing, so the event keeps the time of the call rather than the time the queued task
        // runs.
        final long timestampMillis = System.currentTimeMillis();
        final long timestampSinceBoot = SystemClock.elapsedRealtime();

        Map<String, String> params = new HashMap<>();
        // Both sets are working copies of the event's declared lists: each supplied parameter
        // removes itself, so whatever remains afterwards is exactly what the caller left out.
        // Duplicate entries in the declared arrays collapse here.
        Set<Event.EventParam> mandatoryParams = new HashSet<>(Arrays.asList(event.mandatoryParams));
        Set<Event.EventParam> recommendedParams = new HashSet<>(Arrays.asList(event.recommendedParams));
        if (eventParams != null) {
            for (Map.Entry<Object, Object> entry : eventParams.getParams()
                    .entrySet()) {
                Object keyObject = entry.getKey();
                if (keyObject instanceof Event.EventParam) {
                    Event.EventParam key = (Event.EventParam) keyObject;
                    // A key is checked against mandatory first, so a parameter declared in both
                    // lists counts only as mandatory and is never removed from the recommended
                    // set.
                    if (mandatoryParams.contains(key)) {
                        mandatoryParams.remove(key);
                    } else if (recommendedParams.contains(key)) {
                        recommendedParams.remove(key);
                    } else {
                        Logger.debug("FlurryAgentImpl", "Log " + event.toString() + " event - not a mandatory nor recommended parameter: " + key);
                    }

                    // The value is cast unchecked; a non-String value in the params map throws
                    // ClassCastException here, on the caller's thread.
                    String value = (String) entry.getValue();
                    params.put(key.name, value);
                } else if (keyObject instanceof String) {
                    params.put((String) keyObject, (String) entry.getValue());
                }
            }
        }

        EventStatus eventStatus;
        // The limit counts all collected keys, including custom String keys. For example, 8
        // declared parameters plus 3 custom ones make 11 and exceed it.
        if (params.size() > Agent.MAX_EVENT_PARAMS) {
            // too many params (current limit is 10)
            eventStatus = EventStatus.kFlurryEventParamsCountExceeded;
        } else {
            eventStatus = EventStatus.kFlurryEventRecorded;
        }
        // A missing mandatory parameter takes precedence over the count result, so an event that
        // is both oversized and incomplete reports mismatched.
        if (!mandatoryParams.isEmpty()) {
            // any of the mandatory param is missing
            Logger.error("FlurryAgentImpl", "Log " + event.toString() + " event - Missing mandatory parameters: " + mandatoryParams);
            eventStatus = EventStatus.kFlurryEventParamsMismatched;
        }
        if (!recommendedParams.isEmpty()) {
            // any of the recommended params is missing
            Logger.debug("FlurryAgentImpl", "Log " + event.toString() + " event - Missing recommended parameters: " + recommendedParams);
        }

        // The event is queued regardless of the returned status; mismatched or over-limit events
        // are still handed to the worker, and the status is only advisory.
        instance.queue(new Agent.LogStandardEvent(instance, event, params, timestampMillis, timestampSinceBoot));

        return eventStatus;
    }

    /**
     * Logs in-app purchases or subscriptions events.
     *
     * @param productName   Name of the item purchased.
     * @param productID     Identifier for the item purchased.
     * @param quantity      Quantity of the item purchased
     * @param price         Price of the item
     * @param currency      Currency code
     * @param transactionId Transaction identifier
     * @param params        A Map of key-value pairs defining various parameters of the event.
     * @return {@link EventStatus#kFlurryEventRecorded} unless the SDK is not supported
     */
    public static EventStatus logRevenueEvent(final String productName,
                                              final String productID,
                                              final int quantity,
                                              final double price,
                                              final String currency,
                                              final String transactionId,
                                              final Map<String, String> params) {
        if (!isSdkVersionSupported()) {
            return EventStatus.kFlurryEventFailed;
        }
        Agent instance = Agent.get();
        final long timestampMillis = System.currentTimeMillis();
        final long timestampSinceBoot = SystemClock.elapsedRealtime();
        // The caller's map is copied before queuing, so later changes to it do not alter the
        // queued event; null becomes an empty map.
        Map<String, String> copiedParams = new HashMap<>();
        if (params != null) {
            copiedParams.putAll(params);
        }
        instance.queue(new Agent.LogRevenue(instance, productName, productID, quantity, price, currency,
                transactionId, copiedParams, timestampMillis, timestampSinceBoot));

        // Recorded is returned even when the SDK is not initialized, because nothing here checks
        // it.
        return EventStatus.kFlurryEventRecorded;
    }

    /**
     * Logs an error together with the caller's stack trace.
     *
     * @param errorIdentifier the name of the error to log.
     * @param message         message associated with the error.
     * @param throwableString description of the error.
     */
    public static void logError(final String errorIdentifier, final String message, final String throwableString) {
        if (!isSdkVersionSupported()) {
            return;
        }
        StackTraceElement[] currentStackTrace = Thread.currentThread()
                .getStackTrace();
        // The top frames belong to the stack capture and this method, skip them
        if (currentStackTrace != null && currentStackTrace.length > 4) {
            StackTraceElement[] callerStackTrace = new StackTraceElement[currentStackTrace.length - 4];
            // Example: a 10-frame stack yields a 6-element copy of frames 4 through 9.
            System.arraycopy(currentStackTrace, 4, callerStackTrace, 0, callerStackTrace.length);
            currentStackTrace = callerStackTrace;
        }

        Agent.get()
                .logError(errorIdentifier, message, throwableString, null, currentStackTrace);
    }

    /**
     * Logs an error that you handled, together with the caller's stack trace.
     *
     * @param errorIdentifier the name of the error to log, must not be empty.
     * @param message         message associated with the error, must not be empty.
     * @param errorClass      The class of the error, must not be empty.
     * @param errorParameters Map of details relating to this error.
     */
    public static void onError(String errorIdentifier,
                               String message,
                               String errorClass,
                               Map<String, String> errorParameters) {
        // These checks run in order and stop at the first empty argument, so only that one is
        // logged.
        if (!isSdkVersionSupported()) {
            return;
        } else if (TextUtils.isEmpty(errorIdentifier)) {
            Logger.error("FlurryAgent", "String errorId passed to onError was empty.");
            return;
        } else if (TextUtils.isEmpty(message)) {
            Logger.error("FlurryAgent", "String message passed to onError was empty.");
            return;
        } else if (TextUtils.isEmpty(errorClass)) {
            Logger.error("FlurryAgent", "String errorClass passed to onError was empty.");
            return;
        }
        StackTraceElement[] currentStackTrace = Thread.currentThread()
                .getStackTrace();
        // The top frames belong to the stack capture and this method, skip them
        if (currentStackTrace != null && currentStackTrace.length > 4) {
            StackTraceElement[] callerStackTrace = new StackTraceElement[currentStackTrace.length - 4];
            System.arraycopy(currentStackTrace, 4, callerStackTrace, 0, callerStackTrace.length);
            currentStackTrace = callerStackTrace;
        }
        Agent.get()
                .logError(errorIdentifier, message, errorClass, errorParameters, currentStackTrace);
    }

    /**
     * Logs an error that you handled, with the throwable that caused it.
     *
     * @param errorIdentifier the name of the error to log.
     * @param message         message associated with the error.
     * @param error           the throwable to log.
     * @param errorParameters Map of details relating to this error.
     */
    public static void onErrorWithThrowable(String errorIdentifier,
                                            String message,
                                            Throwable error,
                                            Map<String, String> errorParameters) {
        if (!isSdkVersionSupported()) {
            return;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to onError. Flurry is not initialized");
            return;
        }
        long epochMillis = System.currentTimeMillis();
        // The parameters are copied so that the queued task is not affected by later changes to
        // the caller's map.
        Map<String, String> params = new HashMap<>();
        if (errorParameters != null) {
            params.putAll(errorParameters);
        }
        instance.queue(new Agent.LogThrowable(instance, errorIdentifier, epochMillis, message, error, params));
    }

    /**
     * Logs a crash breadcrumb for the session.
     *
     * @param breadcrumb event data description, must not be empty.
     */
    public static void logBreadcrumb(String breadcrumb) {
        if (!isSdkVersionSupported()) {
            return;
        }
        if (TextUtils.isEmpty(breadcrumb)) {
            Logger.error("FlurryAgent", "Crash breadcrumb cannot be empty.");
            return;
        }
        Agent instance = Agent.get();
        if (!Agent.initialized.get()) {
            Logger.info("FlurryAgentImpl", "Invalid call to logBreadcrumb. Flurry is not initialized");
            return;
        }
        instance.queue(new Agent.LogBreadcrumb(instance, breadcrumb));
    }
}
