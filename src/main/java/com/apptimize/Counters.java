package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// The view engine's queue on the main thread: tasks that need the current activity wait until one is attached.
class Counters {
    static final String TAG = Counters.class.getSimpleName();
    static int mode;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ActivityReadyListener> waiting = new ArrayList<>();
    private final List<Runnable> scheduled = new ArrayList<>();
    private final List<Runnable> queue = new ArrayList<>();
    private WeakReference<Activity> current = new WeakReference<>(null);

    // Runs the task on the main thread: now when already there. A failing task is logged.
    void execute(Runnable task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new CountersTask(this, task));
            return;
        }
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.logError(TAG, "Task failed", e);
        }
    }

    // Gives the listener the current activity on the main thread, after the work already queued there and once an
    // activity is attached.
    void post(final ActivityReadyListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(listener);
            }
        });
    }

    // Like post, but cancelAll drops it while it waits.
    void schedule(final ActivityReadyListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (scheduled) {
                    scheduled.remove(this);
                }
                deliver(listener);
            }
        };
        synchronized (scheduled) {
            scheduled.add(task);
        }
        handler.post(task);
    }

    private void deliver(final ActivityReadyListener listener) {
        final Activity activity = current.get();
        if (activity == null) {
            waiting.add(listener);
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                listener.onActivityReady(activity);
            }
        });
    }

    void cancelAll() {
        synchronized (scheduled) {
            for (Runnable task : scheduled) {
                handler.removeCallbacks(task);
            }
            scheduled.clear();
        }
    }

    // Queued tasks run in order on the main thread, or at once on trigger().
    void enqueue(Runnable task) {
        synchronized (queue) {
            queue.add(task);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                trigger();
            }
        });
    }

    void trigger() {
        checkThread();
        List<Runnable> tasks;
        synchronized (queue) {
            tasks = new ArrayList<>(queue);
            queue.clear();
        }
        for (Runnable task : tasks) {
            execute(task);
        }
    }

    // Runs the task on the main thread once the view is attached.
    void postForView(View view, Runnable task) {
        view.post(new CountersTask(this, task));
    }

    void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }

    void checkActivity(Activity activity) {
        if (activity == null) {
            throw new IllegalStateException("No activity");
        }
    }

    void attachActivity(Activity activity) {
        checkThread();
        current = new WeakReference<>(activity);
        List<ActivityReadyListener> ready = new ArrayList<>(waiting);
        waiting.clear();
        for (ActivityReadyListener listener : ready) {
            post(listener);
        }
    }

    void detachActivity(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    // Views are read and written on the main thread only.
    void prepareSnapshot() {
        checkThread();
    }

    void prepareApply() {
        checkThread();
    }

    Bitmap.CompressFormat getCompressFormat() {
        return Bitmap.CompressFormat.PNG;
    }
}
