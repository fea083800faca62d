package com.apptimize;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HookManager {
    private static boolean sInitialized;
    private static boolean sInitializationFailed;
    private static boolean sPrewarmingInitialized;
    private static volatile boolean sHooksBeingApplied;

    /**
     * Hooked methods and the callbacks registered for each of them.
     */
    private static Map<Method, CopyOnWriteArrayList<HookCallback>> sMethodCallbacks;

    /**
     * The class loaded from the payload jar.
     */
    private static Class<?> sHooksClass;

    /**
     * The dispatcher built around the loaded class.
     */
    private static Dispatcher sDispatcher;

    private static boolean sHookingStarted;

    /**
     * True once loading the payload has been attempted.
     */
    private static boolean sPreviouslyCheckedForPayload;

    /**
     * True once the payload has been loaded.
     */
    private static boolean sPayloadLoadedSuccessfully;

    static boolean cachedHooksBeingApplied;

    private static final String[] ENCODED_STRINGS;

    /**
     * Tries to load the payload
     * @param context for getting the file path
     * @return true if it was loaded or was already loaded
     */
    private static boolean loadDexPayload(Context context, ConfigProvider configProvider) {
        final boolean fastPath = HookCallback.fastPath;
        if (fastPath) {
            sPreviouslyCheckedForPayload = isLollipopOrLater();
            return DeviceUtils.isRealDevice(configProvider);
        }
        // This early return happens before the attempt flag is set, so a later call can still try
        // to load once the skip condition no longer holds.
        if (isLollipopOrLater() && shouldSkipPayload(configProvider)) {
            return false;
        }

        // if loading was already attempted, just return its result
        if (sPreviouslyCheckedForPayload) return sPayloadLoadedSuccessfully;
        // The flag is set before any attempt, so a failure anywhere below is never retried. Later
        // calls return sPayloadLoadedSuccessfully, which becomes true only after an entry-point
        // call succeeds.
        sPreviouslyCheckedForPayload = true;

        final List<String> payloads = new ArrayList<>();
        final File cacheFile;

        if (isLollipopOrLater()) {
            sHooksClass = loadClassFromJar(
                    context,
                    ENCODED_STRINGS[54],
                    ENCODED_STRINGS[58]
            );
            if (sHooksClass == null) {
                return false;
            }

            final ValueBoxer boxer = new ValueBoxer(sHooksClass, configProvider);
            // The dispatcher stays assigned even if no payload loads later.
            sDispatcher = boxer;

            // pick the payload variant for each kind of device
            final String realDevicePayload = boxer.prefersPrimaryPayload() ? ENCODED_STRINGS[71]
                    : prefersSecondaryPayload() ? ENCODED_STRINGS[63] : ENCODED_STRINGS[75];
            final String emulatorPayload = boxer.prefersPrimaryPayload() ? ENCODED_STRINGS[53]
                    : prefersSecondaryPayload() ? ENCODED_STRINGS[70] : ENCODED_STRINGS[59];
            final String testBuildPayload = boxer.prefersPrimaryPayload() ? ENCODED_STRINGS[61]
                    : prefersSecondaryPayload() ? ENCODED_STRINGS[69] : ENCODED_STRINGS[74];
            final String specialBuildPayload = boxer.prefersPrimaryPayload() ? ENCODED_STRINGS[77]
                    : prefersSecondaryPayload() ? ENCODED_STRINGS[82] : ENCODED_STRINGS[76];

            if (DeviceUtils.isRealDevice(configProvider)) {
                payloads.add(realDevicePayload);
            } else if (DeviceUtils.isEmulator(configProvider)) {
                payloads.add(emulatorPayload);
                // The real-device payload is added as a fallback only when it is non-empty.
                // Emulators try their own payload first.
                if (realDevicePayload.length() > 0) {
                    payloads.add(realDevicePayload);
                }
            } else if (DeviceUtils.isTestBuild(configProvider)) {
                payloads.add(testBuildPayload);
            } else if (DeviceUtils.isSpecialBuild(configProvider)) {
                payloads.add(specialBuildPayload);
                // The test-build payload follows as a fallback only when it is non-empty.
                if (testBuildPayload.length() > 0) {
                    payloads.add(testBuildPayload);
                }
            } else { // unknown device types
                // Unknown device types give up without loading anything. Since the attempt flag is
                // already set, this result is final.
                configProvider.getLogger().error(ENCODED_STRINGS[62],
                        ENCODED_STRINGS[64], DeviceUtils.getSystemProperty());
                return false;
            }
        } else {
            sHooksClass = loadClassFromJar(
                    context,
                    ENCODED_STRINGS[60],
                    ENCODED_STRINGS[56]
            );
            if (sHooksClass == null) {
                return false;
            }
            // Before Lollipop, only real devices and test builds have a payload.
            sDispatcher = new LegacyDispatcher(sHooksClass, configProvider);

            if (DeviceUtils.isRealDevice(configProvider)) {
                payloads.add(ENCODED_STRINGS[57]);
            } else if (DeviceUtils.isTestBuild(configProvider)) {
                payloads.add(ENCODED_STRINGS[78]);
            } else { // unknown device types
                configProvider.getLogger().error(ENCODED_STRINGS[51],
                        ENCODED_STRINGS[73], DeviceUtils.getSystemProperty());
                return false;
            }
        }

        // temporary file the payload is written to
        cacheFile = new File(
                context.getFilesDir().getPath(), ENCODED_STRINGS[79]
        );
        try {
            // Candidates are tried in list order, and each one overwrites the same cache file. The
            // first entry point that returns normally ends the loop with true.
            for (int i = 0; i < payloads.size(); i++) {
                // write out the jar payload
                final OutputStream os = new BufferedOutputStream(new FileOutputStream(cacheFile));
                os.write(PayloadDecoder.decode(payloads.get(i)));
                os.close();
                LoaderSetup.prepare(configProvider);
                try {
                    final Method entryPoint = sHooksClass.getMethod(
                            ENCODED_STRINGS[67],
                            String.class
                    );
                    // The entry point is static, so the receiver is null. Its only argument is the
                    // cache file's absolute path.
                    entryPoint.invoke(null, cacheFile.getAbsolutePath());
                    return sPayloadLoadedSuccessfully = true;
                } catch (InvocationTargetException e) {
                    // use next payload
                    if (i == payloads.size() - 1) {
                        throw e;
                    }
                }
            }

        } catch (IOException e) {
            configProvider.getLogger().error(
                    ENCODED_STRINGS[66],
                    ENCODED_STRINGS[68] + e.getClass().getName() + ENCODED_STRINGS[50],
                    DeviceIds.describe(e));
        } catch (NoSuchMethodException e) {
            configProvider.getLogger().error(
                    ENCODED_STRINGS[81],
                    ENCODED_STRINGS[55],
                    DeviceIds.describe(e)
            );
        } catch (IllegalAccessException e) {
            configProvider.getLogger().error(
                    ENCODED_STRINGS[80],
                    ENCODED_STRINGS[52],
                    DeviceIds.describe(e)
            );
        } catch (InvocationTargetException e) {
            configProvider.getLogger().error(
                    ENCODED_STRINGS[65],
                    ENCODED_STRINGS[72],
                    DeviceIds.describe(e)
            );
        } finally {
            //noinspection ResultOfMethodCallIgnored
            cacheFile.delete();
        }
        return false;
    }
}
