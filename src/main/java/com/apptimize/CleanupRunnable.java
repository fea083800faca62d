/*
 * Deletes each file in the owner's cache directory whose name does not match a name produced by
 * fileNameFor from one of the needed URIs.
 */
package com.apptimize;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CleanupRunnable implements Runnable {
    final Set neededUris;
    final FileCache owner;

    CleanupRunnable(FileCache fileCache, Set needed) {
        this.owner = fileCache;
        this.neededUris = needed;
    }

    @Override
    public void run() {
        // When RuntimeFlags.shortCircuit is set, only the first URI is mapped and only the first
        // file is examined.
        boolean shorter = RuntimeFlags.shortCircuit;
        Set<String> neededFiles = new HashSet<>();
        for (Object uri : this.neededUris) {
            // Each element is cast to URI, so a non-URI element throws ClassCastException.
            neededFiles.add(this.owner.fileNameFor((URI) uri));
            if (shorter) {
                break;
            }
        }
        for (File file : FileCache.cacheDir(this.owner.context).listFiles()) {
            if (!neededFiles.contains(file.getName())) {
                file.delete();
            }
            if (shorter) {
                return;
            }
        }
    }
}
