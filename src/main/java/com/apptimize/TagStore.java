/*
 * Holds this device's tags by group, loads them from storage at construction and serves copies of
 * them. Each state-sync item passes through the query step, which starts a background fetch once
 * per config version and then continues the chain. A fetched set replaces the stored group only
 * when it differs; the new map is then saved as JSON and the listener is handed to Counters to
 * re-run targeting.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tags of this device, by group, as fetched from the server. A new config version starts a fetch in
 * the background; when the tags change, the listener re-runs targeting on the main thread.
 */
class TagStore implements VersionProvider {
    private static final String TAG = TagStore.class.getSimpleName();
    private static final String KEY = "tags";
    private static final String PATH = "/tags";

    private final Storage storage;
    private final ConfigFetcher fetcher;
    private final Counters counters;
    private final ThreadPoolExecutor pool;
    private final String serverUrl;
    private final Map<String, Set<String>> tags = new HashMap<>();
    private TagListener listener;
    /**
     * -1 makes the first config version seen start a fetch; after that, only a different version
     * does.
     */
    private int fetchedVersion = -1;

    TagStore(Storage storage, ConfigProvider configProvider, ConfigFetcher fetcher, Counters counters, ThreadPoolExecutor pool,
             String serverUrl) {
        this.storage = storage;
        this.fetcher = fetcher;
        this.counters = counters;
        this.pool = pool;
        this.serverUrl = serverUrl;
        String stored = storage.getString(KEY);
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                Iterator<String> groups = json.keys();
                while (groups.hasNext()) {
                    String group = groups.next();
                    JSONArray values = json.getJSONArray(group);
                    Set<String> set = new HashSet<>();
                    for (int i = 0; i < values.length(); i++) {
                        set.add(values.getString(i));
                    }
                    // Each group is added as soon as it is read, so if a later group is malformed,
                    // the groups before it are kept.
                    tags.put(group, set);
                }
            } catch (JSONException e) {
                Logger.logWarning(TAG, "Stored tags unreadable", e);
            }
        }
    }

    synchronized void setListener(TagListener listener) {
        this.listener = listener;
    }

    /** The step of state sync that starts a fetch of the tags for each new config version. */
    Listener getQueryAssembler() {
        return (item, next) -> {
            if (startFetch(item.getVersion())) {
                pool.execute(() -> SdkState.runGuarded(TAG, this::fetch));
            }
            // Called whether or not a fetch started, and without waiting for it, so the sync chain
            // goes on without the tags.
            next.run();
        };
    }

    VersionProvider getTagSource() {
        return this;
    }

    @Override
    public synchronized Map<String, Set<String>> getVersionInfo() {
        return getTags();
    }

    synchronized Map<String, Set<String>> getTags() {
        Map<String, Set<String>> copy = new HashMap<>();
        for (Map.Entry<String, Set<String>> group : tags.entrySet()) {
            // Inner sets are copied and wrapped, so callers cannot change the stored tags through
            // the result.
            copy.put(group.getKey(), Collections.unmodifiableSet(new HashSet<>(group.getValue())));
        }
        return copy;
    }

    private synchronized boolean startFetch(int version) {
        // Checked and set under the lock, so two items with the same version start one fetch:
        // versions 5, 5, 6 fetch on the first 5 and on 6.
        if (version == fetchedVersion) {
            return false;
        }
        fetchedVersion = version;
        return true;
    }

    private void fetch() {
        fetcher.fetchKeys(serverUrl + PATH, new ResponseCallback<Set<String>>() {
            @Override
            public void onSkipped() {
            }

            @Override
            public void onNotModified() {
            }

            @Override
            public void onSuccess(Set<String> keys, HttpURLConnection connection) {
                if (keys != null) {
                    // Fetched keys go in the group named "tags"; a null set, a skip or a
                    // not-modified answer leaves the tags as they are.
                    update(KEY, keys);
                }
            }

            @Override
            public void onFailure() {
                Logger.logDebug(TAG, "Tags not fetched");
            }
        });
    }

    private void update(String group, Set<String> values) {
        TagListener toNotify;
        synchronized (this) {
            // An unchanged set stops here, so storage is not rewritten and targeting is not
            // re-run.
            if (values.equals(tags.get(group))) {
                return;
            }
            tags.put(group, new HashSet<>(values));
            try {
                storage.putString(KEY, JsonMapper.toJsonObject(tags).toString());
            } catch (JSONException e) {
                Logger.logWarning(TAG, "Tags not stored", e);
            }
            // The listener is read under the lock but run outside it.
            toNotify = listener;
        }
        if (toNotify != null) {
            counters.execute(toNotify);
        }
    }
}
