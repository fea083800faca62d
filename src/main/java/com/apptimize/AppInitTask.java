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

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // XOR-decodes an encoded string literal
    private static String decode(String encoded) {
        if (encoded.length() == 0) return "";
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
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
        boolean testMode = Apptimize.testMode;
        EventSyncManager eventSyncManager = null;
        try {
            synchronized (Apptimize.lock) {
                Logger.logInfoForced(Apptimize.logTag, STRINGS[5] + inputAppKey + STRINGS[2]);
                Timer2 appStartTimer = TimerFactory.create();
                String deviceIdString = DeviceUtils.getStoredString(context, Apptimize.configProvider);
                String serverUrlString = STRINGS[1];
                if (Settings.serverUrl != null) {
                    serverUrlString = Settings.serverUrl;
                }
                String projectId = ApptimizeCore.getServerUrl(configurableProperties);
                if (projectId != null) {
                    serverUrlString = projectId;
                }
                Boolean webViewCapture = ApptimizeCore.getDebugFlag(configurableProperties);
                if (webViewCapture == null) {
                    webViewCapture = Settings.webViewCaptureDefault;
                }
                HttpClient httpClient;
                if (webViewCapture.booleanValue()) {
                    if (Settings.httpClientConfig == null) {
                        Settings.initHttpClientConfig();
                    }
                    httpClient = new HttpClient(Settings.httpClientConfig);
                    if (testMode) {
                        httpClient = new HttpClient();
                    }
                } else {
                    httpClient = new HttpClient();
                }
                String loggingKey = ApptimizeCore.getLogLevel(configurableProperties);
                if (loggingKey == null) {
                    loggingKey = inputAppKey;
                }
                Storage apptimizeCache = StorageFactory.create(this.context, StorageKeys.APPTIMIZE, ThreadPools.threadPool);
                Storage runtimeCache = StorageFactory.create(this.context, StorageKeys.RUNTIME, ThreadPools.threadPool);
                Apptimize.viewRegistry = new ViewRegistry(context, Apptimize.pendingOffline, Apptimize.configProvider);

                String deviceName = DeviceUtils.getDeviceModelName();
                String apptimizeVersion = DeviceUtils.getSdkVersion();
                DeviceInfo deviceInfo = new DeviceInfo(deviceName, apptimizeVersion);
                ConfigFetcher configFetcher = new ConfigFetcher(httpClient, new SecureRandom(),
                        deviceInfo, loggingKey, Apptimize.configProvider, Apptimize.viewRegistry);

                boolean isDebugMode = !Settings.developerModeDisabled && !options.isDeveloperModeDisabled() &&
                        (ApptimizeCore.isOfflineMode(configurableProperties) ||
                                DeviceUtils.isDebugBuild(context, Apptimize.configProvider) ||
                                DeviceUtils.validateToken(context, loggingKey, pairingInfo, configFetcher, Apptimize.configProvider));

                // Validate proper vs. improper use of multiprocess APIs
                validateMultiprocess:
                {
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

                MetricsStore storageStore = new MetricsStore(apptimizeCache, Apptimize.configProvider);
                AttributeStore batchData = new AttributeStore(apptimizeCache, Apptimize.configProvider);
                CustomDataStore pendingEventStore = new CustomDataStore(apptimizeCache, Apptimize.configProvider);
                eventSyncManager = new EventSyncManager(apptimizeCache, batchData, pendingEventStore, Apptimize.stringCache, Apptimize.configProvider,
                        EventBatcher.create(apptimizeCache, Apptimize.configProvider, ThreadPools.scheduler), new SerialExecutor(ThreadPools.executor));
                eventSyncManager.start();

                AssignmentTracker exposedQaExperimentStore = new AssignmentTracker(apptimizeCache, Apptimize.configProvider);
                SnapshotStore experimentStore = new SnapshotStore(apptimizeCache, Apptimize.configProvider, false);
                FeatureFlagStore goalsStore = new FeatureFlagStore(apptimizeCache, Apptimize.configProvider);
                Counters counters = new Counters();
                PageHost qaStore = new PageHost(context, counters, ThreadPools.threadPool, Apptimize.viewRegistry, Apptimize.configProvider);
                TagStore forcedOutcomeExperimentStore = new TagStore(apptimizeCache, Apptimize.configProvider, configFetcher, counters, ThreadPools.threadPool, serverUrlString);
                MethodReplacer viewSnapshotManager = (Apptimize.isViewsEnabled() ? new BasicMethodReplacer() : qaStore);
                if (testMode) viewSnapshotManager = qaStore;
                TokenHolder tokenHolder = new TokenHolder(Apptimize.configProvider, ApptimizeCore.getAppToken(configurableProperties));
                TimingOwner timingOwner = new TimingOwner(loggingKey, deviceIdString, configFetcher, tokenHolder, configurableProperties, Apptimize.configProvider, serverUrlString);
                ExperimentManager experimentStoreCache = new ExperimentManager(experimentStore, eventSyncManager,
                                                                           pendingEventStore, storageStore, batchData,
                                                                           goalsStore, forcedOutcomeExperimentStore, exposedQaExperimentStore,
                                                                           Apptimize.timerFactory,
                                                                           Apptimize.defaultValues, AttributeFactory.create(context, Apptimize.configProvider), loggingKey, deviceIdString,
                                                                           Apptimize.pendingState, Apptimize.sessionStore, apptimizeCache, runtimeCache,
                                                                           viewSnapshotManager, timingOwner, context.getApplicationContext(),
                                                                           Apptimize.configProvider, deviceInfo, options.isExplicitEnablingRequired(),
                                                                           options.isThirdPartyEventExportingEnabled());
                Apptimize.pendingState = null;

                Apptimize.configProvider.getErrorReporter().setExperimentStore(experimentStoreCache);
                Apptimize.cache.flushPending(Apptimize.configProvider);
                Apptimize.environment = EnvironmentOwner.create(configFetcher, experimentStoreCache,
                        configurableProperties, Apptimize.fallbackStore, Apptimize.cache,
                        Apptimize.eventSink, tokenHolder, Apptimize.configProvider, isDebugMode, serverUrlString);

                SettingsStore settingsStore = null;
                if (isDebugMode) {
                    String deviceNameStr = DeviceUtils.resolveDeviceName(options, deviceIdString);
                    Logger.logInfoForced(Apptimize.logTag, String.format(STRINGS[6], deviceNameStr));
                    Logger.logDebug(Apptimize.logTag, STRINGS[3] + serverUrlString);

                    StartupHelper.prepare(Apptimize.configProvider, context);
                    AppInitCallback callback = new AppInitCallback(this);
                    SocketConnection connection = new SocketConnection(serverUrlString, callback, Apptimize.configProvider);
                    settingsStore = new SettingsStore(
                            loggingKey, deviceIdString, deviceNameStr, connection, experimentStoreCache,
                            Apptimize.environment, Apptimize.configProvider, Apptimize.viewRegistry.getViews()
                    );
                    if (DeviceUtils.hasCrossProcessActivity(context) && !options.isMultiprocessModeEnabled()) {
                        settingsStore.sendNotice(STRINGS[9]);
                    }
                    if (testMode) {
                            Logger.logInfoForced(Apptimize.logTag, STRINGS[4]);
                            settingsStore = null;
                    }
                } else {
                    Logger.logInfoForced(Apptimize.logTag, STRINGS[4]);
                }
                Apptimize.core = new ApptimizeCore(
                        experimentStoreCache, settingsStore, Apptimize.configProvider, context,
                        loggingKey, apptimizeCache, runtimeCache, options, configurableProperties
                );
                if (Apptimize.pendingListener != null) {
                    if (settingsStore != null) {
                        settingsStore.addListener(Apptimize.pendingListener);
                    }
                    experimentStoreCache.addExperimentListener(Apptimize.pendingListener);
                }
                Apptimize.viewTracker = new ViewTracker(
                    context.getClassLoader(), Apptimize.viewBindings, settingsStore,
                    Apptimize.configProvider, experimentStoreCache, counters, qaStore,
                    options.isExplicitEnablingRequired()
                );
                if (settingsStore != null) settingsStore.connect();

                appStartTimer.finish();

                if (Apptimize.cache.isEnabled()) {
                    Apptimize.resetSession();
                }

                Apptimize.eventTracker = EventTracker.create(context, Apptimize.core);
                if (options.isThirdPartyEventImportingEnabled()) {
                    Apptimize.eventTracker.attach(Apptimize.cache);
                }
                eventSyncManager.signalReady();
                experimentStoreCache.setTypedAttribute(PropertyKey.INTERNAL, STRINGS[0], loggingKey);
            }
        } catch (LookupException e) {
            Log.e(Apptimize.logTag, STRINGS[10], e);
        } finally {
            // A start that failed before signalReady stops the event log it started, which frees the executor.
            if (eventSyncManager != null && eventSyncManager.readyLatch.getCount() > 0) eventSyncManager.stop();
        }
    }

}
