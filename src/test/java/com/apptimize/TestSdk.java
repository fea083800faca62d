package com.apptimize;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Starts the SDK on the Robolectric device and waits for its background work.
 * The hidden service name is blank in this tree, so the test device answers the blank name with its
 * activity manager, as a device answers the real name.
 */
final class TestSdk {
    private TestSdk() {
    }

    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setSystemService("", app.getSystemService(ActivityManager.class));
        return app;
    }

    /**
     * The app with one manifest meta-data value: the property names are hidden (blank here), so that one value
     * stands for every property (server URL, app token, intervals).
     */
    static Application appWithProperty(String value) {
        Application app = app();
        Bundle metaData = new Bundle();
        metaData.putString("", value);
        app.getApplicationInfo().metaData = metaData;
        return app;
    }

    /** Forgets the SDK of an earlier test: the facade's state lives as long as the JVM. */
    static void reset() {
        drain();
        if (Apptimize.core != null) {
            Apptimize.core.getExperimentManager().shutdown();
        }
        Apptimize.started = false;
        Apptimize.cache = null;
        Apptimize.core = null;
        Apptimize.viewRegistry = null;
        Apptimize.pendingOffline = false;
        Apptimize.pendingAttributes = new HashMap<String, Object>();
        Apptimize.sessionStore = new HashMap<String, Object>();
        Apptimize.environment = null;
        Apptimize.viewTracker = null;
        Apptimize.activityRegistry = null;
        Apptimize.eventTracker = null;
        Settings.serverUrl = null;
        try {
            // DeviceUtils keeps its debug-build answer for the JVM: the next start asks again.
            Field signatureValid = DeviceUtils.class.getDeclaredField("signatureValid");
            signatureValid.setAccessible(true);
            signatureValid.set(null, null);
            // A multiprocess start leaves its hub in the process context: the next start gets a fresh one.
            Field worker = ConfigProvider.class.getDeclaredField("worker");
            worker.setAccessible(true);
            worker.set(Apptimize.configProvider, new ContextInfo(Apptimize.configProvider));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Application start(ApptimizeOptions options) {
        reset();
        Application app = app();
        Apptimize.setup(app, "test-app-key", options);
        drain();
        return app;
    }

    static Application start() {
        return start(new ApptimizeOptions());
    }

    /** Starts the SDK of a debuggable app, which pairs with the dashboard. */
    static Application startPaired(TestDashboard dashboard) {
        reset();
        Application app = app();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Settings.serverUrl = dashboard.url();
        Apptimize.setup(app, "test-app-key", new ApptimizeOptions());
        drain();
        return app;
    }

    /** Waits until the SDK's executors ran everything queued so far, including what that queued. */
    static void drain() {
        for (int round = 0; round < 3; round++) {
            for (ExecutorService executor : new ExecutorService[]{ThreadPools.executor, ThreadPools.BACKGROUND,
                    ThreadPools.scheduler}) {
                try {
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }).get(10, TimeUnit.SECONDS);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            // A task handed to a worker that is still starting is neither queued nor active yet:
            // the pool counts as idle only when it is seen idle twice, a moment apart.
            long deadline = System.currentTimeMillis() + 10000;
            for (int idle = 0; idle < 2; ) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("thread pool still busy");
                }
                idle = ThreadPools.threadPool.getActiveCount() > 0 || !ThreadPools.threadPool.getQueue().isEmpty()
                        ? 0 : idle + 1;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
