/*
 * Static helper whose class initialization sets HookManager.available to false and whose reset
 * calls HookManager.collectIfNeeded.
 */
package com.apptimize;

class MlInitializer {
    private MlInitializer() {}

    private static void resetMl(String reportedClass) {
        HookManager.collectIfNeeded();
    }

    static void invokeReset(String reportedClass) {
        resetMl(reportedClass);
    }
    static {
        HookManager.available = false;
    }
}
