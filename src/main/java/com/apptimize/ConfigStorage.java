/*
 * Reads config responses from files named by key in a "configs" directory under the app's files
 * dir, pairing each file's text with its last-modified time. The directory is created, if needed,
 * on every lookup. A missing or unreadable file gives null, and loadBaseline reads the same file
 * as loadConfig.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Config responses kept as files in the app's private storage, one file per key.
 */
final class ConfigStorage {
    private static final String TAG = ConfigStorage.class.getSimpleName();

    private ConfigStorage() {
    }

    static File getStorageDir(Context context) {
        File dir = new File(context.getFilesDir(), "configs");
        // The result of mkdirs is ignored; it is false when the directory already exists, and the
        // lookup proceeds either way.
        dir.mkdirs();
        return dir;
    }

    static File getStorageFile(Context context, String key) {
        return new File(getStorageDir(context), key);
    }

    static CachedConfig loadConfig(Context context, ConfigProvider provider, String key) {
        File file = getStorageFile(context, key);
        // isFile is false both for a missing path and for a directory, so either case returns
        // null.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // lastModified is in milliseconds since the epoch, and 0 when the time cannot be read.
            return new CachedConfig(new Date(file.lastModified()),
                    new String(IoUtils.readFully(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.logWarning(TAG, file.getName(), e);
            return null;
        }
    }

    static CachedConfig loadBaseline(Context context, ConfigProvider provider, String key) {
        return loadConfig(context, provider, key);
    }
}
