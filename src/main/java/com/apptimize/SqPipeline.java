package com.apptimize;

/**
 * The pipeline of the assignment pass (StateSyncManager.computeAssignments), for one app version.
 */
class SqPipeline extends ViewChain {
    final String appVersion;

    SqPipeline(String appVersion, FilterChain chain) {
        super(chain);
        this.appVersion = appVersion;
    }
}
