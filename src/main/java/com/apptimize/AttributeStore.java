package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The persisted attributes of every kind (user, device, properties, ...), held in a PropertyBag.
 * The event log stamps each request with a snapshot of them.
 */
class AttributeStore {
    private static final String TAG = AttributeStore.class.getSimpleName();
    private static final String KEY = "attributes";

    private final Storage storage;
    private PropertyBag attributes = new PropertyBag();

    AttributeStore(Storage storage, ConfigProvider configProvider) {
        this.storage = storage;
        String stored = storage.getString(KEY);
        if (stored != null) {
            try {
                attributes = PropertyBag.fromJson(new JSONObject(stored));
            } catch (JSONException e) {
                Logger.logWarning(TAG, "Stored attributes unreadable", e);
            }
        }
    }

    /** Merges the values into the attributes of that kind (a null value removes one); true when anything changed. */
    synchronized boolean setAttributes(PropertyKey kind, Map<String, Object> values) {
        boolean changed = attributes.merge(kind, values);
        if (changed) {
            save();
        }
        return changed;
    }

    synchronized void clearAttributes(PropertyKey kind) {
        attributes.removeQualified(kind);
        save();
    }

    /** All stored attributes, under their qualified keys. */
    synchronized Map<String, Object> getSyncedAttributes() {
        return attributes.getEntries();
    }

    synchronized Map<String, Object> getCurrentAttributes() {
        return attributes.getUnqualified(PropertyKey.USER);
    }

    synchronized Map<String, Object> getDeviceAttributes() {
        return attributes.getUnqualified(PropertyKey.DEVICE);
    }

    synchronized Map<String, Object> getAttributesOf(PropertyKey kind) {
        return attributes.getUnqualified(kind);
    }

    synchronized Map<String, Object> snapshot(EntryFilter filter) {
        return attributes.filter(filter);
    }

    private void save() {
        storage.putString(KEY, attributes.toJson().toString());
    }
}
