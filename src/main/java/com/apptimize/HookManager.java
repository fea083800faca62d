package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HookManager {
    private static final TaskQueue lock;
    static boolean available, enabled;
    private static boolean active, checkResult, active2, checked;
    private static boolean ready, loadSucceeded, checked2, checkResult2;
    private static volatile boolean inProgress;
    private static Map<Method, CopyOnWriteArrayList<ReflectiveCallback>> callbacksByMethod;
    private static Observer dispatcher;
    private static Class<?> hiddenApiClass;
    private static final String[] strings;

    /**
     * Only switches which flag canRun consults; neither active flag changes, so restart() brings
     * back the earlier answer.
     */
    public static synchronized void stop() {
        checkResult = true;
    }

    public static synchronized void restart() {
        checkResult = false;
    }

    /**
     * Logs only when clearing the flag, not when setting it.
     */
    public static void setActive(boolean isActive) {
        try {
            active2 = isActive;
            if (!active2) {
                Logger.logInfoForced(strings[41], strings[40]);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    public static void setRunning(boolean isActive) {
        try {
            active = isActive;
            if (!active) {
                Logger.logInfoForced(strings[27], strings[28]);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Always false until ready is set, whatever stop() or restart() did.
     */
    public static synchronized boolean canRun() {
        try {
            if (!ready) {
                return false;
            }
            // While stopped, the running flag decides; otherwise the active flag does.
            if (checkResult) {
                return active;
            }
            return active2;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Unlike canRun, ignores stop(), so this can be true while canRun follows the running flag.
     */
    public static synchronized  boolean isEnabled() {
        try {

            if (!ready) {
                return false;
            }
            if (!active2) {
                return false;
            }
            return active2;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Does not check ready, so this can be true while canRun and isEnabled return false.
     */
    public static synchronized boolean isAnyActive() {
        try {
            if (!active2 && !active) {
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
        inProgress = true;
    }

    public static void endProgress() {
        inProgress = false;
    }

    public static boolean hasPending() {
        try {
            return lock.size() > 0;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

}
