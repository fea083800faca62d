/*
 * A PrefWriter that puts one fixed long under a fixed key into the editor it is given, leaving the
 * commit to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class LongPrefWriter implements PrefWriter {
    LongPrefWriter(PreferenceStore store, String key, long value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void writeLong(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }

    final PreferenceStore store;
    final String key;
    final long value;
}
