package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What a Storage keeps: string values in a preferences file, whose changes are batched and written
 * on the pool, and the event records in a database, opened as an EventBuffer or EventSink.
 */
class StorageFactory extends SQLiteOpenHelper implements SessionHandle {
    static final String logTag = StorageFactory.class.getSimpleName();

    static final String EVENTS = "events";
    static final String ID = "id";
    static final String SEQUENCE = "sequence";
    static final String JSON = "json";

    private final ThreadPoolExecutor pool;
    private final Object writeLock = new Object();
    private final SharedPreferences preferences;
    // Values changed since the last write; a null value is a removal.
    private final Map<String, String> pending = new HashMap<>();
    private boolean scheduled;

    static Storage create(Context context, StorageKeys key, ThreadPoolExecutor pool) {
        return new Storage(new StorageFactory(context, key, pool));
    }

    private StorageFactory(Context context, StorageKeys key, ThreadPoolExecutor pool) {
        super(context, key.name().toLowerCase(Locale.ROOT) + ".db", null, 1);
        this.preferences = context.getSharedPreferences(key.name().toLowerCase(Locale.ROOT), Context.MODE_PRIVATE);
        this.pool = pool;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + EVENTS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SEQUENCE + " INTEGER, " + JSON + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public EventBuffer getBuffer() {
        SQLiteDatabase db = open();
        return db != null ? new EventSink(this, db) : new NoOpSession(this);
    }

    @Override
    public EventSink getSink() {
        return new EventSink(this, open());
    }

    SharedPreferences getPreferences() {
        return preferences;
    }

    synchronized String get(String key) {
        return pending.containsKey(key) ? pending.get(key) : preferences.getString(key, null);
    }

    synchronized void put(String key, String value) {
        pending.put(key, value);
        if (!scheduled) {
            scheduled = true;
            pool.execute(new DeferredDispatchTask(this));
        }
    }

    /** Writes the changed values to disk now. */
    void flush() {
        synchronized (writeLock) {
            SharedPreferences.Editor editor = preferences.edit();
            synchronized (this) {
                for (Map.Entry<String, String> entry : pending.entrySet()) {
                    if (entry.getValue() == null) {
                        editor.remove(entry.getKey());
                    } else {
                        editor.putString(entry.getKey(), entry.getValue());
                    }
                }
                pending.clear();
                scheduled = false;
            }
            // commit() off the main thread: apply() would make the main thread wait for it at activity pauses.
            editor.commit();
        }
    }

    // Null when the database cannot be opened; the SDK then runs without persistence.
    private SQLiteDatabase open() {
        try {
            return getWritableDatabase();
        } catch (SQLiteException e) {
            Logger.logError(logTag, "Storage unavailable", e);
            return null;
        }
    }
}
