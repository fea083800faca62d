package com.apptimize;

import java.util.Date;

/**
 * A config response kept on disk, with the time it was stored.
 */
class CachedConfig {
    private final Date timestamp;
    private final String data;

    CachedConfig(Date timestamp, String data) {
        this.timestamp = timestamp;
        this.data = data;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getData() {
        return data;
    }
}
