/*
 * Tracks activity lifecycle events to work out when the app starts, resumes or goes to the
 * background, and passes these events to registered listeners. Input arrives through an
 * ActivityCallbacks object registered on the given registry and through the package-level methods
 * trackActivity, markActivityResumed and markActivityPaused. scheduleBackground arms a timer built
 * around a BackgroundCallback for this tracker. lifecycleState is read and changed under this
 * object's monitor. visibleState and currentActivity are written outside that monitor, and
 * addListener replays them to each new listener.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements LifecycleMonitor, Marker {
    /**
     * Log tag passed to each Logger call in this class.
     */
    private static final String className = ActivityTracker.class.getSimpleName();
    /**
     * Each listener is stored with the executor in a ListenerEntry. Copy-on-write lets the
     * notification loops walk a snapshot while addListener appends.
     */
    private List<ListenerEntry> listeners = new CopyOnWriteArrayList<>();
    private final Executor executor;
    private final ConfigProvider configProvider;
    /**
     * Weak keys let finished activities be collected without an explicit remove. trackActivity
     * uses the emptiness of this set to decide whether an activity is the first one.
     */
    Set<Activity> createdActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private Set<Activity> resumedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * Created once in the constructor, and only cancelled or scheduled by scheduleBackground.
     */
    private TaskTimer timer;
    /**
     * Starts at INITIAL. scheduleBackground sets SCHEDULED, dispatchForeground moves SCHEDULED to
     * DISPATCHED, and handleActivityStarted sets ACTIVE.
     */
    private LifecycleState lifecycleState;
    /**
     * Starts at NONE, so notifyListener sends nothing to listeners added before any activity has
     * started.
     */
    private VisibleState visibleState = VisibleState.NONE;
    /**
     * Held weakly so the tracker does not keep the last started activity alive. Once it is
     * cleared, notifyListener sends nothing.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public ActivityTracker(ActivityRegistry registry, ConfigProvider configProvider, Executor executor) {
        int toggler = LifecycleHooks.instanceCount;
        this.executor = executor;
        this.configProvider = configProvider;
        this.timer = configProvider.getTimerProvider().createTimer(new BackgroundCallback(this));
        this.lifecycleState = LifecycleState.INITIAL;
        if (registry != null) {
            // With a null registry no callbacks are registered, and the tracker reacts only to
            // direct calls of its package-level methods.
            registry.addActivityListener(new ActivityCallbacks(this, null));
        }
        // The count read at the start decides whether Logger.strictMode is flipped after setup.
        if (toggler != 0) {
            Logger.strictMode = !Logger.strictMode;
        }
    }

    @Override
    public void addListener(ActivityListener listener) {
        // The newcomer is brought up to the current state before it joins the list, so it sees
        // that state once and then receives live events.
        notifyListener(listener);
        listeners.add(new ListenerEntry(executor, listener));
    }

    // Brings a newly added listener up to the current visible state.
    private void notifyListener(ActivityListener listener) {
        int hook = LifecycleHooks.instanceCount;
        Activity activity = this.currentActivity.get();
        if (activity != null) {
            resume:
            {
                // The map turns the enum ordinal into a case number. When hook is zero, case 1
                // sends onActivityStarted, case 2 sends onAppBackground, case 3 sends
                // onActivityResumed, and any other value sends nothing. When hook is nonzero, case
                // 1 also sends onAppBackground and onActivityResumed, and case 2 also sends
                // onActivityResumed.
                switch (StateSwitchMaps.visibleStateMap[this.visibleState.ordinal()]) {
                    case 1:
                        listener.onActivityStarted(activity);
                        if (hook != 0) {
                            break;
                        }
                        return;
                    case 2:
                        break;
                    case 3:
                        break resume;
                    default:
                        return;
                }
                listener.onAppBackground();
                if (hook == 0) {
                    return;
                }
            }
            listener.onActivityResumed(activity);
        }
    }

    /**
     * Only the call that finds SCHEDULED moves the state to DISPATCHED, so one scheduling notifies
     * listeners at most once. The check happens under the lock, and the listener calls happen
     * outside it. When guard is nonzero, isResumed stays false and no listener is called.
     */
    final void dispatchForeground() {
        int guard = LifecycleHooks.instanceCount;
        boolean isResumed = false;
        synchronized (this) {
            if (this.lifecycleState == LifecycleState.SCHEDULED) {
                this.lifecycleState = LifecycleState.DISPATCHED;
                isResumed = guard == 0;
            }
        }
        if (isResumed) {
            // Set before the loop, so a listener added during dispatch is replayed with the same
            // state.
            this.visibleState = VisibleState.FOREGROUND;
            for (ActivityListener listener : this.listeners) {
                listener.onAppBackground();
                if (guard != 0) {
                    return;
                }
            }
        }
    }

    /**
     * While a transition is already SCHEDULED or DISPATCHED, this only logs a forced warning.
     * Otherwise it marks SCHEDULED. With cancelOnly true and instanceCount zero the timer is only
     * cancelled. In every other case it is scheduled with 600, after a cancel when cancelOnly is
     * true.
     */
    final synchronized void scheduleBackground(boolean cancelOnly) {
        if (this.lifecycleState == LifecycleState.SCHEDULED || this.lifecycleState == LifecycleState.DISPATCHED) {
            Logger.logWarningForced(className, lookupStrings[3]);
            return;
        }
        this.lifecycleState = LifecycleState.SCHEDULED;
        if (cancelOnly) {
            this.timer.cancel();
            if (LifecycleHooks.instanceCount == 0) {
                return;
            }
        }
        this.timer.schedule(600L);
    }

    /**
     * Runs only for the first created activity, reached from trackActivity.
     */
    private void handleActivityStarted(Activity activity) {
        int hook = LifecycleHooks.instanceCount;
        boolean shouldStart = false;
        boolean shouldResume = false;
        synchronized (this) {
            done:
            {
                startOnly:
                {
                    startAndResume:
                    {
                        // When hook is zero, this case decides the outcome. Case 1 only warns.
                        // Case 2 sets ACTIVE without notifying. Case 3 sets ACTIVE and asks for
                        // both start and resume events. Case 4 sets ACTIVE and asks for the start
                        // branch only. Any other value changes nothing. When hook is nonzero, each
                        // taken case falls through into the later blocks.
                        switch (StateSwitchMaps.lifecycleStateMap[this.lifecycleState.ordinal()]) {
                            case 1:
                                Logger.logWarningForced(className, lookupStrings[0]);
                                if (hook != 0) {
                                    break;
                                }
                                break done;
                            case 2:
                                break;
                            case 3:
                                break startAndResume;
                            case 4:
                                break startOnly;
                            default:
                                break done;
                        }
                        this.lifecycleState = LifecycleState.ACTIVE;
                        if (hook == 0) {
                            break done;
                        }
                    }
                    this.lifecycleState = LifecycleState.ACTIVE;
                    shouldStart = true;
                    shouldResume = true;
                    if (hook == 0) {
                        break done;
                    }
                }
                this.lifecycleState = LifecycleState.ACTIVE;
                shouldStart = true;
            }
        }
        if (shouldStart) {
            this.visibleState = shouldResume ? VisibleState.STARTED : VisibleState.RESUMED;
            // Replaced before listeners run, so a listener added meanwhile is replayed with this
            // activity.
            this.currentActivity = new WeakReference<>(activity);
            for (ActivityListener listener : this.listeners) {
                // For each listener, shouldResume true sends onActivityStarted and shouldResume
                // false sends onActivityResumed. When hook is nonzero, the first listener gets
                // both calls and the loop stops there.
                if (shouldResume) {
                    listener.onActivityStarted(activity);
                    if (hook == 0) {
                        continue;
                    }
                }
                listener.onActivityResumed(activity);
                if (hook != 0) {
                    break;
                }
            }
        }
    }

    final boolean isInStackTrace() {
        int maker = LifecycleHooks.instanceCount;
        // A frame matches when its class name equals lookupStrings[1] and its method name equals
        // lookupStrings[2]. When maker is nonzero, only the first frame is checked.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().equals(lookupStrings[1]) && element.getMethodName().equals(lookupStrings[2])) {
                return true;
            }
            if (maker != 0) {
                break;
            }
        }
        return false;
    }

    final void trackActivity(Activity activity) {
        boolean first = false;
        synchronized (this) {
            // The emptiness test and the add happen under one lock, so two threads cannot both see
            // an empty set. Because keys are weak, the set can empty again after every activity is
            // collected, and a later activity then counts as first.
            first = this.createdActivities.isEmpty();
            this.createdActivities.add(activity);
        }
        if (first) {
            handleActivityStarted(activity);
        }
    }

    /**
     * A duplicate add, or removing an activity that is not present, leaves the set unchanged.
     */
    final synchronized void markActivityResumed(Activity activity) {
        this.resumedActivities.add(activity);
    }

    final synchronized void markActivityPaused(Activity activity) {
        this.resumedActivities.remove(activity);
    }

    /**
     * Slots 0 and 3 are warning messages. Slots 1 and 2 are the class and method names that
     * isInStackTrace compares against.
     */
    private static final String[] lookupStrings;

    static {
        String[] _lookupStringsTmp = new String[4];
        _lookupStringsTmp[0] = decode("");
        _lookupStringsTmp[1] = decode("");
        _lookupStringsTmp[2] = decode("");
        lookupStrings = _lookupStringsTmp;
        // Slot 3 is still filled after the field is assigned, because the field refers to this
        // same array. All of this finishes during class initialization.
        _lookupStringsTmp[3] = decode("");
    }

    // Decodes an obfuscated literal by XOR-ing each char with a rotating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on i % 5. For example, i = 7 gives 7 % 5 = 2, so the key is 115.
            // Positions 1 and 4 share the key 38.
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 38;
                    break;
            }
            // XOR with the same key is its own inverse, so applying this twice gives back the
            // input char.
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() makes equal results share one canonical String instance.
        return new String(chars).intern();
    }
}
