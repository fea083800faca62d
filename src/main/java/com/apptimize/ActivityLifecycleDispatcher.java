/*
 * Receives Android activity lifecycle callbacks and passes each one on to the listeners held by
 * the registry it was built with. Every callback walks owner.listeners in iteration order and
 * calls the matching listener method with the activity alone. The registry's collection is shared
 * state: listeners added to or removed from it there change who hears later events. Other classes
 * create instances through the package-private two-argument constructor, which delegates to the
 * private one.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {

    /**
     * Registry whose listeners collection is read again on every callback; this class keeps no
     * copy of it.
     */
    final ActivityLifecycleRegistry owner;

    private ActivityLifecycleDispatcher(ActivityLifecycleRegistry owner) {
        this.owner = owner;
    }

    /**
     * The restored-state Bundle is not passed on, so listeners get only the activity.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        int flag = LifecycleHooks.instanceCount;
        Iterator iterator = this.owner.listeners.iterator();
        while (iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener) iterator.next();
            listener.onActivityCreated(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    public void onActivityStarted(Activity activity) {
        int flag = LifecycleHooks.instanceCount;
        Iterator iterator = this.owner.listeners.iterator();
        while (iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener) iterator.next();
            listener.onActivityStarted(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    public void onActivityResumed(Activity activity) {
        int flag = LifecycleHooks.instanceCount;
        Iterator iterator = this.owner.listeners.iterator();
        while (iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener) iterator.next();
            listener.onActivityResumed(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    public void onActivityPaused(Activity activity) {
        int flag = LifecycleHooks.instanceCount;
        Iterator iterator = this.owner.listeners.iterator();
        while (iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener) iterator.next();
            listener.onActivityPaused(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    public void onActivityStopped(Activity activity) {
        int flag = LifecycleHooks.instanceCount;
        Iterator iterator = this.owner.listeners.iterator();
        while (iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener) iterator.next();
            listener.onActivityStopped(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Listeners receive only the activity; outState is not handed to them, so they cannot write
     * into the saved Bundle through this path.
     */
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        int flag = LifecycleHooks.instanceCount;
        Iterator iterator = this.owner.listeners.iterator();
        while (iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener) iterator.next();
            listener.onActivitySaveInstanceState(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    public void onActivityDestroyed(Activity activity) {
        int flag = LifecycleHooks.instanceCount;
        Iterator iterator = this.owner.listeners.iterator();
        while (iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener) iterator.next();
            listener.onActivityDestroyed(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Delegates to the private constructor; the marker argument is not stored.
     */
    ActivityLifecycleDispatcher(ActivityLifecycleRegistry owner, AccessMarker marker) {
        this(owner);
    }
}
