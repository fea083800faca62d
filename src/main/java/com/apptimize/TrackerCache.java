package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

// The trackers and the event paths of one kind of screen, by key; weak keys let screens be collected.
class TrackerCache<K> {
    private final Map<K, TrackedScreen> trackers;
    private final Map<K, List<PathSegment>> bindings;

    TrackerCache(boolean weakKeys) {
        trackers = weakKeys ? new WeakHashMap<K, TrackedScreen>() : new HashMap<K, TrackedScreen>();
        bindings = weakKeys ? new WeakHashMap<K, List<PathSegment>>() : new HashMap<K, List<PathSegment>>();
    }

    TrackedScreen getTracker(K key) {
        return trackers.get(key);
    }

    void putTracker(K key, TrackedScreen tracker) {
        trackers.put(key, tracker);
    }

    List<PathSegment> getBindings(K key) {
        return bindings.get(key);
    }

    void putBindings(K key, List<PathSegment> path) {
        bindings.put(key, path);
    }

    Collection<TrackedScreen> getTrackers() {
        return new ArrayList<>(trackers.values());
    }

    Collection<K> getKeys() {
        return new ArrayList<>(trackers.keySet());
    }

    // Stops tracking the screen; its event path stays, to be sent when the screen goes away.
    void remove(Object key) {
        TrackedScreen tracker = trackers.remove(key);
        if (tracker != null) {
            tracker.release();
        }
    }
}
