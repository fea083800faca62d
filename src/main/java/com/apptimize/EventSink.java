/*
 * Wraps one SQLite transaction over the stored event table: the constructor begins it, writes and
 * reads run inside it, and it commits only if markSuccessful (flush) runs before close (clear)
 * ends it. With a null database every operation does nothing and reads return empty results.
 * Records are stored as JSON text beside their sequence number, and removal deletes by the
 * sequence read back from each uploaded JSON.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One transaction on the stored event records. Writers call markSuccessful() to commit and close()
 * to end it; as an EventBuffer the same steps are flush() and clear().
 */
class EventSink implements EventBuffer {
    private final StorageFactory owner;
    private final SQLiteDatabase db;

    EventSink(StorageFactory owner, SQLiteDatabase db) {
        this.owner = owner;
        this.db = db;
        // Android binds the transaction to the thread that began it, so close is expected on the
        // thread that created this sink.
        if (db != null) {
            db.beginTransaction();
        }
    }

    void addAll(List<RequestEntry> entries) {
        if (db == null) {
            return;
        }
        for (RequestEntry entry : entries) {
            try {
                ContentValues row = new ContentValues();
                row.put(StorageFactory.SEQUENCE, entry.sequence);
                row.put(StorageFactory.JSON, entry.toJson().toString());
                db.insert(StorageFactory.EVENTS, null, row);
            } catch (JSONException e) {
                // A record that cannot be serialised is logged and skipped, while the rest still
                // go into the same transaction.
                Logger.logError(StorageFactory.logTag, "Event not stored", e);
            }
        }
    }

    /** Removes the given records, which the server has received. */
    void removeAll(List<JSONObject> uploaded) {
        if (db == null) {
            return;
        }
        for (JSONObject json : uploaded) {
            try {
                // Deletes every row with that sequence; a JSON whose sequence cannot be read is
                // logged and its row kept.
                db.delete(StorageFactory.EVENTS, StorageFactory.SEQUENCE + " = ?",
                        new String[]{String.valueOf(RequestEntry.readSequence(json))});
            } catch (JSONException e) {
                Logger.logError(StorageFactory.logTag, "Event not removed", e);
            }
        }
    }

    int count() {
        if (db == null) {
            return 0;
        }
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + StorageFactory.EVENTS, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    void markSuccessful() {
        if (db != null) {
            db.setTransactionSuccessful();
        }
    }

    void close() {
        if (db != null) {
            db.endTransaction();
        }
    }

    @Override
    public List<JSONObject> getEvents() {
        return read(null);
    }

    /** The newest record, or null when there is none. */
    @Override
    public JSONObject toJson() {
        // Limit "1" with newest-first order returns just the latest row; for example, rows with
        // ids 3, 7 and 9 give the record of id 9.
        List<JSONObject> last = read("1");
        return last.isEmpty() ? null : last.get(0);
    }

    @Override
    public void clear() {
        // Ending the transaction without an earlier flush rolls back every write made through this
        // sink.
        close();
    }

    @Override
    public void flush() {
        markSuccessful();
    }

    @Override
    public int size() {
        return count();
    }

    @Override
    public String getConfigValue(String key) {
        return owner.get(key);
    }

    // Records oldest first, or only the newest ones when limited.
    private List<JSONObject> read(String limit) {
        List<JSONObject> events = new ArrayList<>();
        if (db == null) {
            return events;
        }
        Cursor cursor = db.query(StorageFactory.EVENTS, new String[]{StorageFactory.JSON}, null, null, null, null,
                StorageFactory.ID + (limit == null ? " ASC" : " DESC"), limit);
        try {
            while (cursor.moveToNext()) {
                try {
                    events.add(new JSONObject(cursor.getString(0)));
                } catch (JSONException e) {
                    // An unreadable row is skipped, so the list can be shorter than count().
                    Logger.logError(StorageFactory.logTag, "Stored event unreadable", e);
                }
            }
        } finally {
            cursor.close();
        }
        return events;
    }
}
