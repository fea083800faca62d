package com.apptimize;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// Downloaded resources by URI: held in memory until persisted to the cache directory.
class FileCache {
    static final String TAG = FileCache.class.getSimpleName();
    final Context context;
    private final Map<URI, byte[]> pending = new HashMap<>();

    FileCache(Context context) {
        this.context = context;
    }

    static File cacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "resources");
        dir.mkdirs();
        return dir;
    }

    String fileNameFor(URI uri) {
        return Base64.encodeToString(uri.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    synchronized boolean contains(URI uri) {
        return pending.containsKey(uri) || new File(cacheDir(context), fileNameFor(uri)).exists();
    }

    synchronized void put(URI uri, byte[] data) {
        pending.put(uri, data);
    }

    // The bytes of a resource held in memory, or null when it was never stored.
    synchronized byte[] get(URI uri) {
        return pending.get(uri);
    }

    // Writes the given resources to disk; the files of all others are deleted.
    synchronized void persistAll(Set<URI> uris) {
        for (URI uri : uris) {
            byte[] data = pending.remove(uri);
            if (data == null) {
                continue;
            }
            try (FileOutputStream out = new FileOutputStream(new File(cacheDir(context), fileNameFor(uri)))) {
                out.write(data);
            } catch (IOException e) {
                Logger.logWarning(TAG, "Could not store " + uri, e);
            }
        }
        new CleanupRunnable(this, uris).run();
    }
}
