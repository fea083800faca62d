/*
 * Callback interface that receives an Activity once it is ready; StyleVersionListener is one
 * implementation.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityReadyListener {
    public void onActivityReady(Activity activity);
}
