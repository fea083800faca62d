package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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
    static final DeferredDispatcher stringCache = new DeferredDispatcher();
    static ViewRegistry viewRegistry;
    static boolean pendingOffline;
    static OnExperimentRunListener timerFactory;
    static List<OnExperimentsProcessedListener> defaultValues;
    static Map<String, Object> pendingState = new HashMap<String, Object>();
    static Map<String, Object> sessionStore = new HashMap<String, Object>();
    static JSONObject fallbackStore;
    static Runnable eventSink;
    static EnvironmentOwner environment;
    static ApptimizeCore core;
    static ExperimentListener pendingListener;
    static ViewTracker viewTracker;
    static ActivityRegistry viewBindings;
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
            viewBindings = new LifecycleHooks(context.getClassLoader());
        } else {
            viewBindings = new ActivityLifecycleRegistry((Application) context.getApplicationContext());
        }
        new AppInitTask(appKey, context, properties, options, pairing).run();
        if (core != null) {
            core.getExperimentManager().registerCallback(new ActivityTracker(viewBindings, configProvider, ThreadPools.executor));
        }
    }

    static void applyOptions(ApptimizeOptions options, OptionsSource source) {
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
