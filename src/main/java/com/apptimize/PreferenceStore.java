/*
 * A process-wide singleton over one preferences file. The last non-null context handed to it is
 * kept, and deviceId reuses it. After register, every later open uses multiprocess mode. The
 * device id is a random UUID that is created and stored on its first read.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's preferences; in multiprocess mode every read sees the other processes' writes.
 */
final class PreferenceStore {
    private static final String FILE_NAME = "sdk_preferences";
    private static final String DEVICE_ID_KEY = "device_id";
    private static final PreferenceStore instance = new PreferenceStore();

    private Context context;
    private boolean multiprocess;

    private PreferenceStore() {
    }

    static PreferenceStore getInstance() {
        return instance;
    }

    synchronized void register(Context context) {
        // The flag is set before the call to preferences, so that opening call already uses
        // MODE_MULTI_PROCESS.
        multiprocess = true;
        preferences(context);
    }

    String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    void putString(Context context, String key, String value) {
        // commit writes synchronously and returns only after the write, unlike apply.
        preferences(context).edit().putString(key, value).commit();
    }

    boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    // Hands the device id, created and stored on first use, to the callback.
    void load(Context context, ReferenceCallback callback) {
        // Storing the context first ensures that deviceId finds one and does not return null here.
        preferences(context);
        callback.onLoaded(deviceId());
    }

    // The stored device id, or null before any context reached the store.
    synchronized String deviceId() {
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = preferences(null);
        String id = preferences.getString(DEVICE_ID_KEY, null);
        // Because this method is synchronized, two threads of this process cannot both see no id
        // and store different ones; the lock does not cover other processes.
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID_KEY, id).commit();
        }
        return id;
    }

    private synchronized SharedPreferences preferences(Context context) {
        if (context != null) {
            // The application context is kept when there is one, so the singleton does not hold a
            // shorter-lived context. Each non-null context replaces the stored one.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        // A null argument reuses the stored context, so this call needs some context to have been
        // passed before.
        return this.context.getSharedPreferences(FILE_NAME,
                multiprocess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }
}
