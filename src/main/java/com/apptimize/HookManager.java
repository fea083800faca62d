package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Registers hooks on methods and dispatches hooked calls to the registered
 * callbacks and replacers.
 */
public class HookManager {
    private static final Lock hookLock;
    static boolean available, enabled;
    private static boolean running, stopped, active;
    /**
     * True once loading the payload has been attempted.
     */
    private static boolean checked;
    /**
     * True once the payload has been loaded.
     */
    private static boolean loadSucceeded;
    private static boolean initialized;
    private static volatile boolean bypassViews;
    /**
     * Hooked methods and the callbacks registered for each of them.
     */
    private static Map<Method, CopyOnWriteArrayList<ReflectiveCallback>> callbacksByMethod;
    private static Map<Method, MethodReplacer> replacersByMethod;
    /**
     * The class loaded from the payload jar.
     */
    private static Class<?> hiddenApiClass;
    /**
     * The dispatcher built around the loaded class.
     */
    private static Observer dispatcher;
    private static boolean started;
    private static final String[] strings;

    static {
        strings = new String[101];
        Arrays.fill(strings, "");
        hookLock = new Lock();
        callbacksByMethod = new HashMap<>();
        replacersByMethod = new HashMap<>();
    }

    /**
     * Only switches which flag canRun consults; neither running nor active changes, so restart() brings
     * back the earlier answer.
     */
    public static synchronized void stop() {
        stopped = true;
    }

    public static synchronized void restart() {
        stopped = false;
    }

    /**
     * Logs only when clearing the flag, not when setting it.
     */
    public static void setActive(boolean isActive) {
        try {
            active = isActive;
            if (!active) {
                Logger.logInfoForced(strings[41], strings[40]);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    public static void setRunning(boolean isRunning) {
        try {
            running = isRunning;
            if (!running) {
                Logger.logInfoForced(strings[27], strings[28]);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Always false until initialized is set, whatever stop() or restart() did.
     */
    public static synchronized boolean canRun() {
        try {
            if (!initialized) {
                return false;
            }
            // While stopped, the running flag decides; otherwise the active flag does.
            if (stopped) {
                return running;
            }
            return active;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Unlike canRun, ignores stop(), so this can be true while canRun follows the running flag.
     */
    public static synchronized  boolean isEnabled() {
        try {

            if (!initialized) {
                return false;
            }
            if (!active) {
                return false;
            }
            return active;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Does not check initialized, so this can be true while canRun and isEnabled return false.
     */
    public static synchronized boolean isAnyActive() {
        try {
            if (!active && !running) {
                return false;
            }
            return true;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    public static boolean hasLoadSucceeded() {
        return loadSucceeded;
    }

    /**
     * The flag is volatile and written without the class lock, so other threads see the change.
     */
    public static void beginProgress() {
        bypassViews = true;
    }

    public static void endProgress() {
        bypassViews = false;
    }

    public static boolean hasPending() {
        try {
            return hookLock.size() > 0;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Tries to load the payload
     * @param context for getting the file path
     * @return true if it was loaded or was already loaded
     */
    private static boolean loadDexPayload(Context context, ConfigProvider configProvider) {
        final boolean fastPath = ReflectiveCallback.fastPath;
        if (fastPath) {
            checked = isLollipopOrLater();
            return DeviceUtils.isRealDevice(configProvider);
        }
        // This early return happens before the attempt flag is set, so a later call can still try
        // to load once the skip condition no longer holds.
        if (isLollipopOrLater() && supportsPatching(configProvider)) {
            return false;
        }

        // if loading was already attempted, just return its result
        if (checked) return loadSucceeded;
        // The flag is set before any attempt, so a failure anywhere below is never retried. Later
        // calls return loadSucceeded, which becomes true only after an entry-point
        // call succeeds.
        checked = true;

        final List<String> payloads = new ArrayList<>();
        final File cacheFile;

        if (isLollipopOrLater()) {
            hiddenApiClass = loadClassFromJar(
                    context,
                    strings[54],
                    strings[58]
            );
            if (hiddenApiClass == null) {
                return false;
            }

            final ValueBoxer boxer = new ValueBoxer(hiddenApiClass, configProvider);
            // The dispatcher stays assigned even if no payload loads later.
            dispatcher = boxer;

            // pick the payload variant for each kind of device
            final String realDevicePayload = boxer.prefersPrimaryPayload() ? strings[71]
                    : isAndroidNougat() ? strings[63] : strings[75];
            final String emulatorPayload = boxer.prefersPrimaryPayload() ? strings[53]
                    : isAndroidNougat() ? strings[70] : strings[59];
            final String testBuildPayload = boxer.prefersPrimaryPayload() ? strings[61]
                    : isAndroidNougat() ? strings[69] : strings[74];
            final String specialBuildPayload = boxer.prefersPrimaryPayload() ? strings[77]
                    : isAndroidNougat() ? strings[82] : strings[76];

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
                configProvider.getErrorReporter().error(strings[62],
                        strings[64], DeviceUtils.getSystemProperty());
                return false;
            }
        } else {
            hiddenApiClass = loadClassFromJar(
                    context,
                    strings[60],
                    strings[56]
            );
            if (hiddenApiClass == null) {
                return false;
            }
            // Before Lollipop, only real devices and test builds have a payload.
            dispatcher = new LegacyDispatcher(hiddenApiClass, configProvider);

            if (DeviceUtils.isRealDevice(configProvider)) {
                payloads.add(strings[57]);
            } else if (DeviceUtils.isTestBuild(configProvider)) {
                payloads.add(strings[78]);
            } else { // unknown device types
                configProvider.getErrorReporter().error(strings[51],
                        strings[73], DeviceUtils.getSystemProperty());
                return false;
            }
        }

        // temporary file the payload is written to
        cacheFile = new File(
                context.getFilesDir().getPath(), strings[79]
        );
        try {
            // Candidates are tried in list order, and each one overwrites the same cache file. The
            // first entry point that returns normally ends the loop with true.
            for (int i = 0; i < payloads.size(); i++) {
                // write out the jar payload
                final OutputStream os = new BufferedOutputStream(new FileOutputStream(cacheFile));
                try {
                    os.write(PayloadDecoder.decode(payloads.get(i)));
                } finally {
                    os.close();
                }
                LoaderSetup.prepare(configProvider);
                try {
                    final Method entryPoint = hiddenApiClass.getMethod(
                            strings[67],
                            String.class
                    );
                    // The entry point is static, so the receiver is null. Its only argument is the
                    // cache file's absolute path.
                    entryPoint.invoke(null, cacheFile.getAbsolutePath());
                    return loadSucceeded = true;
                } catch (InvocationTargetException e) {
                    // use next payload
                    if (i == payloads.size() - 1) {
                        throw e;
                    }
                }
            }

        } catch (IOException e) {
            configProvider.getErrorReporter().error(
                    strings[66],
                    strings[68] + e.getClass().getName() + strings[50],
                    DeviceIds.describe(e));
        } catch (NoSuchMethodException e) {
            configProvider.getErrorReporter().error(
                    strings[81],
                    strings[55],
                    DeviceIds.describe(e)
            );
        } catch (IllegalAccessException e) {
            configProvider.getErrorReporter().error(
                    strings[80],
                    strings[52],
                    DeviceIds.describe(e)
            );
        } catch (InvocationTargetException e) {
            configProvider.getErrorReporter().error(
                    strings[65],
                    strings[72],
                    DeviceIds.describe(e)
            );
        } finally {
            //noinspection ResultOfMethodCallIgnored
            cacheFile.delete();
        }
        return false;
    }

    /**
     * Initializes the hooking engine using the given config provider.
     *
     * @param context
     * @param configProvider config provider
     * @param disableMediaPipe passed to the dispatcher on start
     * @return true if applied successfully, false otherwise
     */
    public static synchronized boolean init(Context context, ConfigProvider configProvider, boolean disableMediaPipe) {
        // On API 21 and later with Settings.enableHooks set, init returns false before doing any
        // work.
        if (isLollipopOrLater() && Settings.enableHooks) {
            return false;
        }
        // One try wraps every load, so the first failure skips the rest; the order decides which
        // classes still load.
        preloadClasses();
        if (!loadDexPayload(context, configProvider)) {
            Logger.logDebugLocal(strings[87], strings[86]);
            return false;
        }
        if (!dispatcher.start(disableMediaPipe)) {
            Logger.logDebugLocal(strings[85], strings[89]);
            return false;
        }
        if (!verifyHookSupport()) {
            Logger.logDebugLocal(strings[90], strings[84]);
            return false;
        }
        if (!dispatcher.verify()) {
            Logger.logDebugLocal(strings[88], strings[83]);
            return false;
        }
        // Queued events are flushed only after every check passes. initialized is set last, so any
        // earlier failure leaves it false.
        EventQueue.flush();
        initialized = true;
        return true;
    }

    /**
     * Loads the listed classes ahead of time; failures are ignored.
     */
    private static void preloadClasses() {
        try {
            Class.forName(strings[23]);
            Class.forName(strings[9]);
            Class.forName(strings[17]);
            Class.forName(strings[26]);
            Class.forName(strings[22]);
            Class.forName(strings[8]);
            Class.forName(strings[13]);
            Class.forName(strings[1]);
            Class.forName(strings[20]);
            Class.forName(strings[16]);
            Class.forName(strings[11]);
            Class.forName(strings[7]);
            Class.forName(strings[15]);
            Class.forName(strings[6]);
            Class.forName(strings[25]);
            Class.forName(strings[21]);
            Class.forName(strings[5]);
            Class.forName(strings[14]);
            Class.forName(strings[10]);
            Class.forName(strings[4]);
            Class.forName(strings[18]);
            Class.forName(strings[2]);
            Class.forName(strings[3]);
            Class.forName(strings[12]);
            Class.forName(strings[24]);
            Class.forName(strings[19]);
        } catch (Exception e) {
            // ignore and return
        }
    }

    /**
     * Run garbage collection if needed.
     */
    static void collectIfNeeded() {
        // canRun returning false is turned into an exception so it shares the handler with
        // exceptions thrown by canRun itself.
        try {
            if (!canRun()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // gc runs only on API 21 and later; available is cleared either way.
            if (isLollipopOrLater()) {
                Runtime.getRuntime().gc();
            }

            available = false;
        }
    }

    /**
     * Test if the device correctly supports the hooking mechanism by
     * registering test hooks and calling the hooked methods.
     */
    private static boolean verifyHookSupport() {
        try {
            // register a test hook and call the hooked method
            registerHook(MlInitializer.class.getDeclaredMethod("resetMl", String.class), new ResetMlHook(), 1, false);
            // The call goes through the just-registered hook, exercising the dispatch path end to
            // end.
            MlInitializer.invokeReset(strings[95]);

            boolean checkCalendar = true;
            if (!isNougatOrLater()) {
                registerHook(GregorianCalendar.class.getDeclaredMethod(strings[93]), new GregorianChangeHook(), 0, false);
                new GregorianCalendar().setGregorianChange(new Date());
                // Below Nougat, the second calendar check runs only if the first hooked call left
                // suppressed set.
                checkCalendar = ReflectiveCallback.suppressed;
            }

            if (checkCalendar) {
                Method hookedMethod = GregorianCalendar.class.getDeclaredMethod(strings[94], int.class, int.class);
                Method triggerMethod = GregorianCalendar.class.getDeclaredMethod(strings[92]);

                if (hookedMethod != null && triggerMethod != null) {
                    registerHook(hookedMethod, new GregorianChangeHook(), 0, false);

                    try {
                        // Exceptions from the call are ignored; the result comes from the
                        // available and enabled flags, not from this invocation.
                        triggerMethod.invoke(new GregorianCalendar());
                    } catch (Exception e) {
                        // Carry on.
                    }
                }
            }

            return available && enabled;
        } catch (NoSuchMethodException nsme) {
            return false;
        }
    }

    public static synchronized void setup(ConfigProvider configProvider, Context context, String flag) {
        // started is set before the checks, so setup runs at most once even if the SDK check or
        // payload load fails.
        if (started) {
            return;
        }
        started = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }
        if (!loadDexPayload(context, configProvider)) {
            return;
        }
        queryFlag(configProvider, flag);
    }

    private static boolean queryFlag(ConfigProvider configProvider, String flag) {
        try {
            Method method = hiddenApiClass.getMethod(strings[36], String.class);
            // Unboxing needs a non-null Boolean. Only the three reflective exceptions are caught;
            // anything else propagates.
            boolean flagResult = (Boolean) method.invoke(null, flag);
            Logger.logDebugLocal(strings[33], strings[32] + flagResult + strings[34] + flag);
            return flagResult;
        } catch (NoSuchMethodException nsme) {
            configProvider.getErrorReporter().log(strings[31], strings[37], DeviceIds.describe(nsme));
            return false;
        } catch (IllegalAccessException iae) {
            configProvider.getErrorReporter().log(strings[35], strings[38], DeviceIds.describe(iae));
            return false;
        } catch (InvocationTargetException ite) {
            configProvider.getErrorReporter().log(strings[29], strings[30], DeviceIds.describe(ite));
            return false;
        }
    }

    public static void resetTraceLevel() {
        setTraceLevel(-1);
    }

    public static void setTraceLevel(int traceLevel) {
        // Failures are logged, never thrown.
        if (Settings.traceEnabled) {
            Logger.logErrorForced(strings[99], strings[96]);
            try {
                Method method = hiddenApiClass.getMethod(strings[97], int.class);
                method.invoke(null, traceLevel);
            } catch (Exception e) {
                Logger.logErrorForced(strings[100], strings[98] + e);
            }
        }
    }

    /**
     * Registers the given hook for the given method.
     * The method is passed to the dispatcher only the first time it is hooked,
     * and only if no replacer is registered for it.
     *
     * @param method
     * @param callback
     * @param argCount
     * @param func
     */
    static synchronized void registerHook(Method method, ReflectiveCallback callback, int argCount, boolean func) {
        // fastPath is read once, so both checks below see the same value.
        boolean fastPath = ReflectiveCallback.fastPath;

        if (!fastPath) {
            // The dispatcher learns of a method only once, with the first hook's argCount; it is
            // skipped if a replacer already registered the method. The list is created before the
            // add so get never returns null here.
            if (!callbacksByMethod.containsKey(method)) {
                if (!replacersByMethod.containsKey(method)) {
                    dispatcher.register(method, argCount, func);
                }
                callbacksByMethod.put(method, new CopyOnWriteArrayList<ReflectiveCallback>());
            }

            callbacksByMethod.get(method).add(callback);
        }

        if (!fastPath) {
            return;
        }
        // With fastPath set, nothing is registered; the only effect is flipping Logger.forceLog.
        Logger.forceLog = !Logger.forceLog;
    }

    /**
     * Registers a hook for the given method with an argument count of zero.
     *
     * @param method
     * @param callback
     */
    public static synchronized void registerHookSimple(Method method, ReflectiveCallback callback) {
        if (!canRun()) {
            return;
        }
        registerHook(method, callback, 0, false);
    }

    /**
     * Registers an arg-aware hook. Methods with more than 5 parameters are rejected.
     *
     * @param method
     * @param callback
     */
    public static synchronized void registerHookWithArgs(Method method, ReflectiveCallback callback) {
        if (!canRun()) {
            return;
        }

        Class<?>[] paramTypes = method.getParameterTypes();
        // argCount is the parameter count, e.g. a (String, int) method registers with 2.
        if (paramTypes.length > 5) {
            throw new IllegalArgumentException(strings[0]);
        }
        registerHook(method, callback, paramTypes.length, false);
    }

    /**
     * Registers the given hook only if this method has no hooks yet.
     *
     * @param method
     * @param callback
     */
    public static synchronized void registerHookIfNew(Method method, ReflectiveCallback callback) {
        // Check and register both run under the class lock, which is reentrant, so two threads
        // cannot both add a first hook. If canRun is false, nothing is added and the method stays
        // unhooked.
        if (!callbacksByMethod.containsKey(method)) {
            registerHookSimple(method, callback);
        }
    }

    /**
     * Registers the given hook only if this method has no hooks yet.
     *
     * See {@link HookManager#registerHookWithArgs} for details.
     *
     * @param method
     * @param callback
     */
    public static synchronized void registerHookIfNewWithArgs(Method method, ReflectiveCallback callback) {
        if (!callbacksByMethod.containsKey(method)) {
            registerHookWithArgs(method, callback);
        }
    }

    /**
     * Hook a method by its name. Wrapper for {@link com.apptimize.HookManager#registerHookWithArgs}.
     *
     * @param callback
     * @param clazz
     * @param name
     * @param args
     * @return false if no such method was found
     */
    public static boolean hookMethodByName(ReflectiveCallback callback,
                                           Class<?> clazz,
                                           String name,
                                           Class<?>... args) {
        try {
            Method method = ReflectionUtil.findMethod(clazz, name, args);
            // An IllegalArgumentException for more than five parameters is not caught and
            // propagates. When canRun is false this still returns true without hooking.
            HookManager.registerHookWithArgs(method, callback);
        } catch (NoSuchMethodException nsme) {
            return false;
        }
        return true;
    }

    /**
     * Hooks the methods with the given name in the given class and all of its superclasses.
     * Uses {@link HookManager#registerHookIfNew}.
     *
     * @param clazz
     * @param name
     * @param callback
     */
    public static void hookMethodHierarchy(Class<?> clazz, String name, ReflectiveCallback callback) {
        if (null == clazz) {
            return;
        }
        // Every overload with this name is hooked separately; inherited methods are reached
        // through the recursion below.
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                registerHookIfNew(method, callback);
            }

            // Stops scanning this class only; the superclass is still visited.
            if (ReflectiveCallback.suppressed) {
                break;
            }
        }
        // Recursion ends when getSuperclass returns null, so depth equals the class hierarchy
        // depth.
        hookMethodHierarchy(clazz.getSuperclass(), name, callback);
    }

    /**
     * Registers a method replacer for the given method.
     * Only one replacer can be assigned to the given method.
     *
     * @param method
     * @param replacer
     */
    static synchronized void registerReplacer(Method method, MethodReplacer replacer) {
        boolean fastPath = ReflectiveCallback.fastPath;

        if (!fastPath) {
            if (!replacersByMethod.containsKey(method)) {
                if (!callbacksByMethod.containsKey(method)) {
                    // the method is not known to the dispatcher yet
                    dispatcher.register(method, 0, false);
                }
            }
        }
        // Stored whatever fastPath is, overwriting any earlier replacer for this method.
        replacersByMethod.put(method, replacer);

        if (!Logger.forceLog) {
            return;
        }

        // fastPath flips only while Logger.forceLog is set.
        ReflectiveCallback.fastPath = !fastPath;
    }

    /**
     * The hook method that must be triggered in every hooked method.
     * It takes the instance on which the hooked method is executed,
     * the hooked method object and all of the provided arguments,
     * and runs the dispatch while holding the hook lock.
     * View instances are passed through untouched while views are bypassed.
     *
     * @param instance
     * @param method
     * @param result
     * @param args
     * @return
     */
    public static Object invokeHooked(Object instance, Method method, Object result, Object... args) {

        // bypassViews is volatile, so a change is seen without the lock; View instances skip both
        // the lock and every callback.
        if (bypassViews) {
            if (instance instanceof View) {
                return result;
            }
        }

        try {
            hookLock.acquire();
            // The dispatch runs while holding hookLock, and release sits in finally so the lock is
            // freed even when SdkState.run throws.
            return SdkState.run(strings[39], result, new HookInvocation(method, instance, result, args));
        } finally {
            hookLock.release();
        }
    }

    /**
     * Notifies the replacer or the callbacks registered for the given method.
     * A registered replacer takes precedence and its result is returned;
     * otherwise every callback is notified and the hooked method's result is returned unchanged.
     */
    static Object dispatchHook(Object instance, Method method, Object result, Object[] args) {
        // Read once per call, so a change during the loop does not affect this dispatch; when set,
        // only the first callback runs.
        boolean breakEarly = ReflectiveCallback.suppressed;

        MethodReplacer replacer;
        CopyOnWriteArrayList<ReflectiveCallback> callbacks;

        // Both maps are read under the same class lock the synchronized register methods hold. The
        // callback list is a CopyOnWriteArrayList, so iterating it after the lock is dropped sees
        // a stable snapshot even if a hook is added meanwhile.
        synchronized (HookManager.class) {
            replacer = replacersByMethod.get(method);
            callbacks = callbacksByMethod.get(method);
        }

        // A replacer wins outright: callbacks for the same method are not run, and it receives no
        // args.
        if (replacer != null) {
            return replacer.replace(method, instance, result);
        }

        if (null == callbacks) {
            return result;
        }

        for (ReflectiveCallback callback : callbacks) {
            callback.invokeWithExtra(method, instance, args, result);
            if (breakEarly) {
                break;
            }
        }

        return result;
    }

    static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Above API 25 patching is supported; on API 23 to 25 it depends on the
     * Build.VERSION field looked up by name.
     * @return
     */
    static boolean supportsPatching(ConfigProvider configProvider) {

        // Above 25, always true. From 23 to 25, the named field decides, and a missing or
        // unreadable field counts as supported. Below 23, always false. Example: SDK 24 with the
        // field at 0 gives false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean supported;

            try {
                supported = 0 != Build.VERSION.class.getField(strings[91]).getInt(null);
            } catch (Exception e) {
                supported = true;
            }

            if (!supported) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    static boolean isAndroidNougat() {
        // Only API 24 and 25; later versions return false.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }

    static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Writes the decoded payload into a jar in the cache directory (once per name),
     * loads it with a class loader and returns the requested class.
     * @return the loaded class, or null on failure
     */
    private static Class<?> loadClassFromJar(Context context, String data, String name) {
        try {
            byte[] payload = PayloadDecoder.decode(data);

            // one payload per cacheDir+name pair
            File jarFile = new File(context.getCacheDir(), strings[47] + name + strings[42]);

            Object loader = jarFile;
            if (!ReflectiveCallback.fastPath) {
                if (!jarFile.exists()) {
                    // The jar is written to a temp file and then renamed, so the final name
                    // appears only after the jar is complete.
                    File prepFile = File.createTempFile(strings[44], strings[43], context.getCacheDir());
                    JarOutputStream jarStream = new JarOutputStream(new FileOutputStream(prepFile));
                    try {
                        jarStream.putNextEntry(new JarEntry(strings[46]));
                        jarStream.write(payload);
                        jarStream.closeEntry();
                    } finally {
                        jarStream.close();
                    }
                    prepFile.renameTo(jarFile);
                }
                Class<?> loaderClass = Class.forName(strings[49]);
                Class<?>[] argClasses = new Class<?>[]{String.class, String.class, String.class, ClassLoader.class};
                Constructor<?> ctor = loaderClass.getConstructor(argClasses);
                // The parent is HookManager's own class loader so the loaded class can resolve SDK
                // classes. The cache dir serves as the output dir, and no library path is given.
                loader = ctor.newInstance(jarFile.getPath(),
                        context.getCacheDir().getAbsolutePath(),
                        null,
                        HookManager.class.getClassLoader());
            }
            Method loadMethod = loader.getClass().getMethod(strings[48], String.class);
            return (Class<?>) loadMethod.invoke(loader, strings[45]);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
