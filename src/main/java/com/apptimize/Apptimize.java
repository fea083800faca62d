package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The static facade an app calls: {@link #setup} starts the SDK, the other methods run its jobs.
 */
public final class Apptimize {
    static final Object lock = new Object();
    static final String logTag = Apptimize.class.getSimpleName();
    static boolean started;
    static boolean testMode, flowFlag, exitLoops, debugFlag;

    static ApptimizeCache cache;
    static final ConfigProvider configProvider = new ConfigProvider();
    static final DeferredDispatcher deferredDispatcher = new DeferredDispatcher();
    static ViewRegistry viewRegistry;
    static boolean pendingOffline;
    static OnExperimentRunListener runListener;
    static List<OnExperimentsProcessedListener> processedListeners = new ArrayList<OnExperimentsProcessedListener>();
    static Map<String, Object> pendingAttributes = new HashMap<String, Object>();
    static Map<String, Object> sessionStore = new HashMap<String, Object>();
    static JSONObject fallbackConfig;
    static Runnable completionListener;
    static EnvironmentOwner environment;
    static ApptimizeCore core;
    static ExperimentListener pendingListener;
    static ViewTracker viewTracker;
    static ActivityRegistry activityRegistry;
    static EventTracker eventTracker;

    private Apptimize() {
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /**
     * Starts the SDK for the app key. Call once, from Application.onCreate.
     */
    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        SdkState.runGuarded(logTag, new SdkStartTask(options == null ? new ApptimizeOptions() : options,
                context.getApplicationContext(), appKey));
    }

    /** Adds a value to the named metric. */
    public static void track(String metricName, double value) {
        SdkState.runGuarded(logTag, new MetricRunnable(metricName, value));
    }

    /** Adds one to the named event's count. */
    public static void trackCount(String eventName) {
        trackNamed("trackCount", eventName, core -> core.trackCount(eventName));
    }

    /** Records the latest value of the named event. */
    public static void recordValue(String eventName, double value) {
        trackNamed("recordValue", eventName, core -> core.recordValue(eventName, value));
    }

    /**
     * Runs the variant of the code-block test that the user is in, else its baseline; an exception the app's own
     * code throws reaches the caller.
     */
    public static void runTest(String testName, ApptimizeTest test) {
        ApptimizeCore running = callCore("runTest", null, core -> core, () -> null);
        RuntimeException failure = running != null ? running.runTest(testName, test)
                : ApptimizeCore.invokeTest(test, null, testName, null);
        if (failure != null) {
            throw failure;
        }
    }

    /** Sets a user attribute that targeting reads; a null value removes it. */
    public static void setUserAttribute(String name, Object value) {
        runCore("setUserAttribute", core -> core.setAttribute(name, value), () -> pendingAttributes.put(name, value));
    }

    /** Removes all user attributes. */
    public static void removeAllUserAttributes() {
        runCore("removeAllUserAttributes", core -> core.removeAttributes(PropertyKey.USER), () -> pendingAttributes.clear());
    }

    /** The user attributes set so far (before start, those set since the app started). */
    public static Map<String, Object> getUserAttributes() {
        return callCore("getUserAttributes", null, core -> core.getAttributesOf(PropertyKey.USER), () -> {
            Map<String, Object> attributes = new HashMap<String, Object>(pendingAttributes);
            attributes.values().removeIf(Objects::isNull);
            return attributes;
        });
    }

    /** The tests of the current config and the user's part in them, by test name. */
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        return callCore("getTestInfo", null, ApptimizeCore::getTestInfo, null);
    }

    /** Tells the listener each time the app runs an experiment; null stops it. */
    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        runCore("setOnExperimentRunListener", core -> core.setRunListener(listener), () -> runListener = listener);
    }

    /** Tells the listener each time the SDK has processed a config. */
    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        runCore("addOnExperimentsProcessedListener", core -> core.addProcessedListener(listener),
                () -> processedListeners.add(listener));
    }

    /** Stops telling the listener. */
    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        runCore("removeOnExperimentsProcessedListener", core -> core.removeProcessedListener(listener),
                () -> processedListeners.remove(listener));
    }

    /** Turns off (true) or back on (false) all network traffic of the SDK. */
    public static void setOffline(boolean offline) {
        SdkState.runGuarded(logTag, new OfflineStateRunnable(offline));
    }

    /** The experiments of the current config, by experiment id. */
    public static Map<Long, Map<String, Object>> getExperimentDetails(ApptimizeOptions options) {
        return new OptionsSnapshotProvider(options).getSnapshot();
    }

    /** The user id the SDK reports for this device. */
    public static String getUserId() {
        return new UserIdProvider().getSnapshot();
    }

    /**
     * Runs one of the app's jobs as the SDK's tasks do: under the lock, skipped (logged) while the SDK is switched off
     * for this device, on the started core, else the job's own work before start (none: logged); a failure in the
     * SDK is logged, never thrown, and gives the fallback.
     */
    static <T> T callCore(String job, T fallback, Function<ApptimizeCore, T> started, Supplier<T> beforeStart) {
        AtomicReference<T> result = new AtomicReference<T>(fallback);
        SdkState.runGuarded(logTag, () -> {
            synchronized (lock) {
                if (cache != null && cache.logMessage(ApptimizeOptions.LogLevel.VERBOSE, logTag, job)) {
                    return;
                }
                if (core != null) {
                    result.set(started.apply(core));
                } else if (beforeStart != null) {
                    result.set(beforeStart.get());
                } else {
                    Logger.logWarningForced(logTag, job + " needs setup first");
                }
            }
        });
        return result.get();
    }

    static void runCore(String job, Consumer<ApptimizeCore> started, Runnable beforeStart) {
        callCore(job, null, core -> {
            started.accept(core);
            return null;
        }, beforeStart == null ? null : () -> {
            beforeStart.run();
            return null;
        });
    }

    // An event of no name is refused, as track refuses a metric of none.
    private static void trackNamed(String job, String eventName, Consumer<ApptimizeCore> tracked) {
        runCore(job, core -> {
            if (eventName == null) {
                Logger.logWarningForced(logTag, MetricRunnable.strings[2]);
            } else {
                tracked.accept(core);
            }
        }, null);
    }

    static Properties loadProperties(Context context) {
        Properties properties = new Properties();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    if (ApptimizeCore.allowedKeys.contains(key) && metaData.get(key) != null) {
                        properties.setProperty(key, String.valueOf(metaData.get(key)));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logWarning(logTag, e.getMessage(), e);
        }
        return properties;
    }

    static void prepareProperties(Context context, Properties properties) {
        new PropertiesInitializer(properties, context).run();
    }

    static void initialize(Context context, String appKey, PairingInfo pairing, ApptimizeOptions options,
                           Properties properties) {
        if (HookManager.isAnyActive() && HookManager.init(context, configProvider, false)) {
            activityRegistry = new LifecycleHooks(context.getClassLoader());
        } else {
            activityRegistry = new ActivityLifecycleRegistry((Application) context.getApplicationContext());
        }
        new AppInitTask(appKey, context, properties, options, pairing).run();
        if (core != null) {
            core.getExperimentManager().registerCallback(new ActivityTracker(activityRegistry, configProvider, ThreadPools.executor));
        }
    }

    static void applyOptions(ApptimizeOptions options, OptionsSource source) {
        if (source != OptionsSource.STARTUP) {
            return;
        }
        Logger.setMinLevel(options.getLogLevel());
        HookManager.setActive(options.isVisualChangesEnabled());
        HookManager.setRunning(options.isThirdPartyEventImportingEnabled());
    }

    static boolean isViewsEnabled() {
        return HookManager.isEnabled();
    }

    // The device was switched off for the SDK: stop the running session.
    static void resetSession() {
        if (core != null) {
            core.flushCaches();
            core.getExperimentManager().shutdown();
        }
    }

    static void onLoggingEnabled() {
        resetSession();
    }
}
