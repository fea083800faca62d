package com.apptimize;

/**
 * The pipeline of the assignment pass (StateSyncManager.computeAssignments), for one app version.
 */
class AssignmentPipeline extends ViewChain {
    final String appVersion;

    AssignmentPipeline(String appVersion, FilterChain chain) {
        super(chain);
        this.appVersion = appVersion;
    }
}
