package com.apptimize;

import android.content.SharedPreferences;

/**
 * A key-value store over the app's storage, which also holds the queued event records.
 * Values set through putString are written to disk in the background (see StorageFactory).
 */
public class Storage {
    private final StorageFactory database;

    Storage(StorageFactory database) {
        this.database = database;
    }

    /** Opens the event records, for reading (getBuffer) or writing (getSink). */
    public SessionHandle getDatabase() {
        return database;
    }

    /** The values not yet written; flush() writes them now. */
    public StorageFactory getCache() {
        return database;
    }

    /** The preferences file that holds the values. */
    public SharedPreferences getData() {
        return database.getPreferences();
    }

    public String getString(String key) {
        return database.get(key);
    }

    /** Stores the value; null removes the key. */
    public void putString(String key, String value) {
        database.put(key, value);
    }
}
