package com.apptimize;

import android.content.SharedPreferences;

/**
 * One pending write into the preferences.
 */
interface PrefWriter {
    void writeLong(SharedPreferences prefs, SharedPreferences.Editor editor);
}
