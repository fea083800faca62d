/*
 * Lets threads wait until a resource URI has finished downloading. awaitDownload blocks on a
 * CountDownLatch kept for each URI and created on first demand. completeDownload marks the URI
 * done, drops its latch and releases all waiters. Both methods change the map and set only while
 * holding this object's lock, but they wait and count down outside it, so a blocked waiter never
 * holds the lock. Completion persists, so a wait on a finished URI returns at once whichever call
 * comes first. The other methods read the loader's config to decide about caching responses and
 * persisting completed URIs.
 */
package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class ResourceLatchTracker {
    /**
     * A URI's latch stays here only while its download is pending; completeDownload removes it.
     */
    private final Map<URI, CountDownLatch> latches;
    final ResourceLoader loader;
    /**
     * Only ever added to, so a URI stays completed for the life of the tracker.
     */
    private final Set<URI> completedUris;
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] table = new String[3];
        int index = 0;
        String str = "";
        int state = -1;
        decode:
        while (true) {
            char[] chars = str.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 87;
                        break;
                    case 1:
                        key = 85;
                        break;
                    case 2:
                        key = 28;
                        break;
                    case 3:
                        key = 103;
                        break;
                    default:
                        key = 111;
                        break;
                }
                chars[pos] = (char) (((char) key) ^ chars[pos]);
            }
            str = new String(chars).intern();
            switch (state) {
                case 0:
                    table[index] = str;
                    index = 2;
                    str = "";
                    state = 1;
                    break;
                case 1:
                    table[index] = str;
                    break decode;
                default:
                    table[index] = str;
                    index = 1;
                    str = "";
                    state = 0;
                    break;
            }
        }
        strings = table;
    }

    private ResourceLatchTracker(ResourceLoader resourceLoader) {
        this.loader = resourceLoader;
        this.latches = new HashMap<>();
        this.completedUris = new HashSet<>();
    }

    /**
     * The marker argument is ignored; this simply calls the private constructor.
     */
    ResourceLatchTracker(ResourceLoader resourceLoader, ConstructorMarker accessTag) {
        this(resourceLoader);
    }

    /**
     * The uri is ignored; the result is true whenever the current config has persistence disabled.
     */
    public boolean shouldDefer(URI uri) {
        return !loader.configSource.getConfig().isPersistenceEnabled();
    }

    public void awaitDownload(URI uri) {
        boolean flag = ResourceLoader.flag;
        CountDownLatch countDownLatch;
        synchronized (this) {
            if (this.completedUris.contains(uri)) {
                return;
            }
            countDownLatch = this.latches.get(uri);
            // The first waiter for a URI creates the latch and later waiters share it, so one
            // countDown releases them all.
            if (countDownLatch == null) {
                countDownLatch = new CountDownLatch(1);
                this.latches.put(uri, countDownLatch);
            }
        }
        this.loader.debugLog.log(strings[2], uri.toString());
        // Keeps waiting through interrupts until the download is completed.
        while (countDownLatch.getCount() != 0) {
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                Logger.logWarningForced(ResourceLoader.TAG, strings[1], e);
                if (flag) {
                    break;
                }
            }
        }
    }

    public void completeDownload(URI uri) {
        boolean flag = ResourceLoader.flag;
        CountDownLatch countDownLatch;
        synchronized (this) {
            // Marking the URI completed and removing its latch in one locked step means a waiter
            // arriving later returns at the completedUris check and never creates a latch that
            // nobody would release.
            this.completedUris.add(uri);
            countDownLatch = this.latches.get(uri);
            this.latches.remove(uri);
        }
        // Null when no thread waited for this URI before it completed.
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
        this.loader.eventLog.log(strings[0], this.loader.getLogTag(), new Object[]{uri.toString()});
        if (flag) {
            Logger.strictMode = !Logger.strictMode;
        }
    }

    /**
     * Writes the data to the cache, and tells the download listener, only if the cache already
     * holds the URI or the config asks to cache everything.
     */
    void storeResponse(URI uri, byte[] data) {
        if (loader.cache.contains(uri) || loader.configSource.getConfig().shouldCacheAll()) {
            loader.cache.put(uri, data);
            loader.downloadListener.onStored(uri);
        }
    }

    private void persistCompleted() {
        // Persists every completed URI when persistence is enabled or an active session exists; a
        // null session counts as inactive.
        if (loader.configSource.getConfig().isPersistenceEnabled() || (loader.session != null && loader.session.isActive())) {
            loader.cache.persistAll(completedUris);
        }
    }

    /**
     * Static entry point to the private method for callers given only a tracker reference.
     */
    static void persistCompleted(ResourceLatchTracker tracker) {
        tracker.persistCompleted();
    }
}
