package com.apptimize;

class MetaDataUpdateRunnable implements Runnable {

    MetaDataUpdateRunnable(final ExperimentManager _store, final ConfigEvent _metaData, final String _urlHash,
                           final String _etag, final boolean _force) {
        store = _store;
        metaData = _metaData;
        urlHash = _urlHash;
        etag = _etag;
        force = _force;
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
