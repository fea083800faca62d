/*
 * Holds the arguments of one ExperimentManager.recordEvent call so the call can run later on
 * whichever thread runs this Runnable. The final fields fix every value at construction.
 */
package com.apptimize;

class MetaDataUpdateRunnable implements Runnable {

    MetaDataUpdateRunnable(final ExperimentManager store, final ConfigEvent metaData, final String urlHash,
                           final String etag, final boolean force) {
        this.store = store;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run() {
        store.recordEvent(metaData, urlHash, etag, force);
    }

    final ExperimentManager store;
    final ConfigEvent metaData;
    final String urlHash;
    final String etag;
    final boolean force;
}
