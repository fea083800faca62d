/*
 * Lazily creates one started HandlerThread on the first getInstance call and hands out its Looper.
 * Nothing here quits the thread, so it lasts for the process.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

// The background thread whose looper runs the multiprocess hub's work.
final class LooperProvider {
    private static LooperProvider instance;
    private final HandlerThread thread;

    private LooperProvider() {
        thread = new HandlerThread(LooperProvider.class.getSimpleName());
        thread.start();
    }

    /**
     * Synchronized so that concurrent first calls create only one thread.
     */
    static synchronized LooperProvider getInstance() {
        if (instance == null) {
            instance = new LooperProvider();
        }
        return instance;
    }

    Looper looper() {
        // getLooper blocks until the started thread has prepared its looper.
        return thread.getLooper();
    }
}
