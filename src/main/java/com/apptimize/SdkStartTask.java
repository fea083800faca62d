/*
 * Starts the SDK at most once per process under Apptimize.lock. It returns early when the SDK has
 * already started, when the cache's logging check says to stop, or when this process may not run
 * the SDK. Otherwise it marks the SDK started, writes a guard file, loads and applies properties
 * and options, and clears the cache in a finally block.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

final class SdkStartTask implements Runnable {
    final ApptimizeOptions options;
    final Context context;
    final String appKey;

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // XOR-decodes an encoded string literal
    private static String decode(String encoded) {
        // The do-while body runs before its test, so an empty input must return here to avoid
        // indexing chars[0].
        if (encoded.length() == 0) return "";
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    SdkStartTask(ApptimizeOptions options, Context context, String appKey) {
        this.options = options;
        this.context = context;
        this.appKey = appKey;
    }

    @Override
    public void run() {
        synchronized (Apptimize.lock) {
            // A second run returns here, so the rest of the start runs at most once while started
            // stays true.
            if (Apptimize.started) {
                Logger.logDebug(Apptimize.logTag, STRINGS[0]);
                return;
            }

            if (options.isMultiprocessModeEnabled()) {
                PreferenceStore.getInstance().register(context);
            }
            boolean isMainProcess = DeviceUtils.isMainProcess(context);

            // create cache
            if (Apptimize.cache == null) {
                Apptimize.cache = new ApptimizeCache(context, Apptimize.configProvider, options.isMultiprocessModeEnabled(), isMainProcess);
                ApptimizeCache.cleanStaleFiles(context, Apptimize.configProvider);
            }
            // When logMessage returns true the start stops here, before the log level or started
            // is set, so a later run can try again.
            if (Apptimize.cache.logMessage(ApptimizeOptions.LogLevel.INFO, Apptimize.logTag, STRINGS[2])) {
                return;
            }
            Logger.setMinLevel(options.getLogLevel());

            // Without multiprocess mode only the main process continues; with it every process
            // initializes the worker, and in test mode the rest is still limited to the main
            // process.
            if (!options.isMultiprocessModeEnabled()) {
                if (!isMainProcess) {
                    Logger.logWarningForced(Apptimize.logTag, STRINGS[1]);
                    return;
                }
            } else {
                Apptimize.configProvider.getWorker().init(context);
                if (Apptimize.testMode) {
                    if (!isMainProcess) {
                        Logger.logWarningForced(Apptimize.logTag, STRINGS[1]);
                        return;
                    }
                }
            }
            Log.i(Apptimize.logTag, STRINGS[4] + DeviceIds.getDeviceId());
            // Set before initialization, so a start that throws below is not retried by later
            // runs.
            Apptimize.started = true;
            Apptimize.configProvider.beginInitialization();
            // The crash guard: a start that kills the app leaves the file, and the next start disables the device.
            Apptimize.cache.writeCacheFile(DeviceUtils.getSdkVersion());

            try {
                HookManager.setActive(options.isVisualChangesEnabled());
                HookManager.setRunning(options.isThirdPartyEventImportingEnabled());
                if (Apptimize.cache != null) {
                    Properties props = Apptimize.loadProperties(context);
                    ApptimizeCore.validateProperties(props);
                    Apptimize.prepareProperties(context, props);
                    Apptimize.initialize(context, appKey, DeviceUtils.createState(context), options, props);
                    Apptimize.applyOptions(options, OptionsSource.STARTUP);
                }
            } catch (LookupException e) {
                // Only LookupException is logged here; any other exception propagates after the
                // finally block.
                Log.e(Apptimize.logTag, STRINGS[3], e);
            } finally {
                // Initialization ends and the cache is cleared whether setup succeeded or threw.
                Apptimize.configProvider.endInitialization();
                Apptimize.cache.clearCache();
            }
        }
    }
}
