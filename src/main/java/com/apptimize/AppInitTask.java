/*
 * Runs SDK startup for a known app key: under Apptimize.lock it settles the server URL, HTTP
 * client and app key from properties and settings, builds the storage, event, experiment and
 * settings components, and publishes them through Apptimize's static fields (viewRegistry,
 * environment, core, viewTracker, eventTracker). Event sync is started early and marked ready only
 * at the very end, and the finally block stops it when that end is not reached. A debug session
 * over a socket connection is set up only when developer mode is allowed and the device qualifies.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Properties;

final class AppInitTask implements Runnable {
    final String inputAppKey;
    final Context context;
    final Properties configurableProperties;
    final ApptimizeOptions options;
    final PairingInfo pairingInfo;

    /**
     * Messages used by run(), decoded once when the class loads; each index is read at one fixed
     * call site.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // XOR-decodes an encoded string literal
    private static String decode(String encoded) {
        // The do-while body runs before its test, so without this early return an empty input
        // would index chars[0] and throw.
        if (encoded.length() == 0) return "";
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            // The key repeats every five positions, e.g. index 7 gives 7 % 5 = 2 and key 29;
            // because XOR undoes itself, applying the same keys again restores the input.
            switch (index % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        // intern() returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    AppInitTask(String appKey, Context context, Properties configurableProperties, ApptimizeOptions options, PairingInfo pairing) {
        this.inputAppKey = appKey;
        this.context = context;
        this.configurableProperties = configurableProperties;
        this.options = options;
        this.pairingInfo = pairing;
    }

    @Override
    public void run() {
        // Copied once, so every test-mode branch below sees the same value for the whole run.
        boolean testMode = Apptimize.testMode;
        // Declared outside the try so the finally block can reach it once it has been started.
        EventSyncManager eventSyncManager = null;
        try {
            // Readers that also lock on Apptimize.lock, such as UserIdProvider, cannot observe the
            // static fields while this block is still assigning them.
            synchronized (Apptimize.lock) {
                Logger.logInfoForced(Apptimize.logTag, STRINGS[5] + inputAppKey + STRINGS[2]);
                StartupTimer appStartTimer = TimerFactory.create();
                String deviceIdString = DeviceUtils.getStoredString(context, Apptimize.configProvider);
                // Server URL precedence, lowest to highest: the built-in default,
                // Settings.serverUrl, then the URL from configurableProperties; each later
                // non-null value overrides the earlier one.
                String serverUrlString = STRINGS[1];
                if (Settings.serverUrl != null) {
                    serverUrlString = Settings.serverUrl;
                }
                String serverUrlProperty = ApptimizeCore.getServerUrl(configurableProperties);
                if (serverUrlProperty != null) {
                    serverUrlString = serverUrlProperty;
                }
                // A flag in properties wins; when it is absent (null), the Settings default
                // decides whether the shared SSL socket factory is used.
                Boolean useSocketFactory = ApptimizeCore.getDebugFlag(configurableProperties);
                if (useSocketFactory == null) {
                    useSocketFactory = Settings.useSocketFactoryDefault;
                }
                HttpClient httpClient;
                if (useSocketFactory.booleanValue()) {
                    // The factory is built lazily, the first time a start needs it.
                    if (Settings.sslSocketFactory == null) {
                        Settings.initHttpClientConfig();
                    }
                    httpClient = new HttpClient(Settings.sslSocketFactory);
                    // Test mode replaces the factory-backed client with a plain one, though the
                    // factory has still been initialized.
                    if (testMode) {
                        httpClient = new HttpClient();
                    }
                } else {
                    httpClient = new HttpClient();
                }
                // An app key found in properties overrides the one passed to the constructor.
                String appKey = ApptimizeCore.getAppKeyProperty(configurableProperties);
                if (appKey == null) {
                    appKey = inputAppKey;
                }
                Storage apptimizeStorage = StorageFactory.create(this.context, StorageKeys.APPTIMIZE, ThreadPools.threadPool);
                Storage runtimeStorage = StorageFactory.create(this.context, StorageKeys.RUNTIME, ThreadPools.threadPool);
                Apptimize.viewRegistry = new ViewRegistry(context, Apptimize.pendingOffline, Apptimize.configProvider);

                String deviceName = DeviceUtils.getDeviceModelName();
                String apptimizeVersion = DeviceUtils.getSdkVersion();
                DeviceInfo deviceInfo = new DeviceInfo(deviceName, apptimizeVersion);
                ConfigFetcher configFetcher = new ConfigFetcher(httpClient, new SecureRandom(),
                        deviceInfo, appKey, Apptimize.configProvider, Apptimize.viewRegistry);

                // Requires both disable switches to be off plus one qualifying condition; ||
                // short-circuits, so validateToken runs only when the properties do not select
                // offline mode and the build is not a debug build.
                boolean isDebugMode = !Settings.developerModeDisabled && !options.isDeveloperModeDisabled() &&
                        (ApptimizeCore.isOfflineMode(configurableProperties) ||
                                DeviceUtils.isDebugBuild(context, Apptimize.configProvider) ||
                                DeviceUtils.validateToken(context, appKey, pairingInfo, configFetcher, Apptimize.configProvider));

                // Validate proper vs. improper use of multiprocess APIs
                validateMultiprocess:
                {
                    // Outside test mode at most one outcome applies: cross-process activity with
                    // multiprocess mode logs info, cross-process activity without it logs an error
                    // and reports MULTIPROCESS_NOT_ENABLED, and multiprocess mode with no
                    // cross-process activity logs a warning. In test mode the breaks are skipped,
                    // so the later checks run too.
                    if (DeviceUtils.hasCrossProcessActivity(context)) {
                        if (options.isMultiprocessModeEnabled()) {
                            Logger.logInfoForced(Apptimize.logTag, STRINGS[8]);
                            if (!testMode) {
                                break validateMultiprocess;
                            }
                        }
                        Logger.logErrorForced(Apptimize.logTag, STRINGS[11]);
                        Apptimize.configProvider.getErrorReporter().report(ErrorCode.MULTIPROCESS_NOT_ENABLED);
                        if (!testMode) {
                            break validateMultiprocess;
                        }
                    }
                    if (options.isMultiprocessModeEnabled()) {
                        Logger.logWarningForced(Apptimize.logTag, STRINGS[7]);
                    }
                }

                MetricsStore metricsStore = new MetricsStore(apptimizeStorage, Apptimize.configProvider);
                AttributeStore attributeStore = new AttributeStore(apptimizeStorage, Apptimize.configProvider);
                CustomDataStore customDataStore = new CustomDataStore(apptimizeStorage, Apptimize.configProvider);
                // The manager shares the attribute and custom-data stores built just above and
                // gets its own EventBatcher, scheduled on ThreadPools.scheduler.
                eventSyncManager = new EventSyncManager(apptimizeStorage, attributeStore, customDataStore, Apptimize.deferredDispatcher, Apptimize.configProvider,
                        EventBatcher.create(apptimizeStorage, Apptimize.configProvider, ThreadPools.scheduler), new SerialExecutor(ThreadPools.executor));
                // Started before the experiment components exist; until signalReady runs at the
                // end, the finally block treats this start as failed.
                eventSyncManager.start();

                AssignmentTracker assignmentTracker = new AssignmentTracker(apptimizeStorage, Apptimize.configProvider);
                SnapshotStore snapshotStore = new SnapshotStore(apptimizeStorage, Apptimize.configProvider, false);
                FeatureFlagStore featureFlagStore = new FeatureFlagStore(apptimizeStorage, Apptimize.configProvider);
                Counters counters = new Counters();
                PageHost pageHost = new PageHost(context, counters, ThreadPools.threadPool, Apptimize.viewRegistry, Apptimize.configProvider);
                TagStore tagStore = new TagStore(apptimizeStorage, Apptimize.configProvider, configFetcher, counters, ThreadPools.threadPool, serverUrlString);
                // Uses BasicMethodReplacer when views are enabled and the PageHost otherwise; test
                // mode always uses the PageHost.
                MethodReplacer methodReplacer = (Apptimize.isViewsEnabled() ? new BasicMethodReplacer() : pageHost);
                if (testMode) methodReplacer = pageHost;
                TokenHolder tokenHolder = new TokenHolder(Apptimize.configProvider, ApptimizeCore.getAppToken(configurableProperties));
                TimingOwner timingOwner = new TimingOwner(appKey, deviceIdString, configFetcher, tokenHolder, configurableProperties, Apptimize.configProvider, serverUrlString);
                ExperimentManager experimentManager = new ExperimentManager(snapshotStore, eventSyncManager,
                                                                           customDataStore, metricsStore, attributeStore,
                                                                           featureFlagStore, tagStore, assignmentTracker,
                                                                           Apptimize.runListener,
                                                                           Apptimize.processedListeners, AttributeFactory.create(context, Apptimize.configProvider), appKey, deviceIdString,
                                                                           Apptimize.pendingAttributes, Apptimize.sessionStore, apptimizeStorage, runtimeStorage,
                                                                           methodReplacer, timingOwner, context.getApplicationContext(),
                                                                           Apptimize.configProvider, deviceInfo, options.isExplicitEnablingRequired(),
                                                                           options.isThirdPartyEventExportingEnabled());
                // The pending attributes have been handed to the ExperimentManager, so the static
                // is cleared once they are passed on.
                Apptimize.pendingAttributes = null;

                // From here on, errors reported through the config provider can reach the
                // experiment store.
                Apptimize.configProvider.getErrorReporter().setExperimentStore(experimentManager);
                Apptimize.cache.flushPending(Apptimize.configProvider);
                Apptimize.environment = EnvironmentOwner.create(configFetcher, experimentManager,
                        configurableProperties, Apptimize.fallbackConfig, Apptimize.cache,
                        Apptimize.completionListener, tokenHolder, Apptimize.configProvider, isDebugMode, serverUrlString);

                // Stays null unless a debug session is set up; the null is passed on to
                // ApptimizeCore and ViewTracker, and the listener and connect steps below check
                // for it.
                SettingsStore settingsStore = null;
                if (isDebugMode) {
                    String deviceNameStr = DeviceUtils.resolveDeviceName(options, deviceIdString);
                    Logger.logInfoForced(Apptimize.logTag, String.format(STRINGS[6], deviceNameStr));
                    Logger.logDebug(Apptimize.logTag, STRINGS[3] + serverUrlString);

                    StartupHelper.prepare(Apptimize.configProvider, context);
                    AppInitCallback callback = new AppInitCallback(this);
                    SocketConnection connection = new SocketConnection(serverUrlString, callback, Apptimize.configProvider);
                    settingsStore = new SettingsStore(
                            appKey, deviceIdString, deviceNameStr, connection, experimentManager,
                            Apptimize.environment, Apptimize.configProvider, Apptimize.viewRegistry.getDisabled()
                    );
                    // Repeats the multiprocess problem as a notice sent over the debug connection.
                    if (DeviceUtils.hasCrossProcessActivity(context) && !options.isMultiprocessModeEnabled()) {
                        settingsStore.sendNotice(STRINGS[9]);
                    }
                    // In test mode the store is still built, then dropped, so connect() below is
                    // never called.
                    if (testMode) {
                            Logger.logInfoForced(Apptimize.logTag, STRINGS[4]);
                            settingsStore = null;
                    }
                } else {
                    Logger.logInfoForced(Apptimize.logTag, STRINGS[4]);
                }
                Apptimize.core = new ApptimizeCore(
                        experimentManager, settingsStore, Apptimize.configProvider, context,
                        appKey, apptimizeStorage, runtimeStorage, options, configurableProperties
                );
                // A listener registered before start is attached to the settings store, when one
                // exists, and always to the experiment manager.
                if (Apptimize.pendingListener != null) {
                    if (settingsStore != null) {
                        settingsStore.addListener(Apptimize.pendingListener);
                    }
                    experimentManager.addExperimentListener(Apptimize.pendingListener);
                }
                Apptimize.viewTracker = new ViewTracker(
                    context.getClassLoader(), Apptimize.activityRegistry, settingsStore,
                    Apptimize.configProvider, experimentManager, counters, pageHost,
                    options.isExplicitEnablingRequired()
                );
                // The connection opens only after core and viewTracker have been assigned.
                if (settingsStore != null) settingsStore.connect();

                appStartTimer.finish();

                if (Apptimize.cache.isEnabled()) {
                    Apptimize.resetSession();
                }

                Apptimize.eventTracker = EventTracker.create(context, Apptimize.core);
                if (options.isThirdPartyEventImportingEnabled()) {
                    Apptimize.eventTracker.attach(Apptimize.cache);
                }
                // Marks event sync ready; the finally block's readyLatch check then leaves the
                // manager running.
                eventSyncManager.signalReady();
                // Records the resolved app key under the INTERNAL attribute key.
                experimentManager.setTypedAttribute(PropertyKey.INTERNAL, STRINGS[0], appKey);
            }
        } catch (LookupException e) {
            // Only LookupException is caught and logged; any other exception leaves run() after
            // the finally block and the lock are released.
            Log.e(Apptimize.logTag, STRINGS[10], e);
        } finally {
            // A start that failed before signalReady stops the event log it started, which frees the executor.
            if (eventSyncManager != null && eventSyncManager.readyLatch.getCount() > 0) eventSyncManager.stop();
        }
    }

}
