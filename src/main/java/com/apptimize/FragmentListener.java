/*
 * Each callback gets the fragment as a plain Object. Only attach also carries the activity, and
 * only view creation carries the view.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

// Receives the lifecycle events of fragments (from LifecycleHooks).
interface FragmentListener {
    void onFragmentAttached(Object fragment, Activity activity);

    void onFragmentResumed(Object fragment);

    void onFragmentCreated(Object fragment);

    void onFragmentDestroyed(Object fragment);

    void onFragmentViewCreated(Object fragment, View view);
}
